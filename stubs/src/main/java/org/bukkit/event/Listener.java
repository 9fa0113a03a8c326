// Stand-in for the Bukkit API interface org.bukkit.event.Listener (Minecraft is not rebuilt).
package org.bukkit.event;

public interface Listener {
}
