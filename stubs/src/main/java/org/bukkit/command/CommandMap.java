// Stand-in for the Bukkit API interface org.bukkit.command.CommandMap (Minecraft is not rebuilt).
package org.bukkit.command;

import java.util.List;

public interface CommandMap {
    void registerAll(String fallbackPrefix, List<Command> commands);
    boolean register(String label, String fallbackPrefix, Command command);
    boolean register(String fallbackPrefix, Command command);
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    Command getCommand(String name);
    List<String> tabComplete(CommandSender sender, String commandLine);
}
