// Stand-in for the Bukkit API interface org.bukkit.command.ConsoleCommandSender (Minecraft is not
// rebuilt).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
