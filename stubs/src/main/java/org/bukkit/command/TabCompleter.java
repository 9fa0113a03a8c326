// Stand-in for the Bukkit API interface org.bukkit.command.TabCompleter (Minecraft is not rebuilt).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
