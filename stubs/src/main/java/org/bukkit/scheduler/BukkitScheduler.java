// Stand-in for the Bukkit API interface org.bukkit.scheduler.BukkitScheduler (Minecraft is not
// rebuilt): tasks on the main thread, counted in ticks (20 a second), or on other threads. A
// disabled plug-in's tasks are refused with IllegalPluginAccessException.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
