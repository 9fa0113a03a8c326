// Stand-in for the Bukkit API interface org.bukkit.Keyed (Minecraft is not rebuilt).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
