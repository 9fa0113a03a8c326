// Stand-in for the Bukkit API class org.bukkit.plugin.IllegalPluginAccessException (Minecraft is not
// rebuilt): a disabled plug-in asked for something only an enabled one may.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
