// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitTask (Minecraft is not rebuilt).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
