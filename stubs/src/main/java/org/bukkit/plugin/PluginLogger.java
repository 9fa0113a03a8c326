// Stand-in for the Bukkit API class org.bukkit.plugin.PluginLogger (Minecraft is not rebuilt): a
// plug-in's logger, its lines prefixed with "[Name] " and handed to the server's logger.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getClass().getCanonicalName(), null);
        String prefix = plugin.getDescription().getPrefix();
        this.prefix = "[" + (prefix != null ? prefix : plugin.getDescription().getName()) + "] ";
        setParent(Bukkit.getLogger());
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
