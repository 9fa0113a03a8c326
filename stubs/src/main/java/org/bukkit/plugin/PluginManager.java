// Stand-in for the Bukkit API interface org.bukkit.plugin.PluginManager (Minecraft is not rebuilt);
// the host's is ai.resourcepack.standin.StandInPluginManager.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/**
 * Bukkit's interface also has loadPlugin, isPluginEnabled, clearPlugins and more, not declared
 * here.
 */
public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    Permission getPermission(String name);
    void addPermission(Permission perm);
}
