// Stand-in for the Bukkit API interface org.bukkit.command.PluginIdentifiableCommand (Minecraft is
// not rebuilt).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
