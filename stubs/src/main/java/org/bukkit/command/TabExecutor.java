// Stand-in for the Bukkit API interface org.bukkit.command.TabExecutor (Minecraft is not rebuilt).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
