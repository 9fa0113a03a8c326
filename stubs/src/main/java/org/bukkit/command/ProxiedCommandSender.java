// Stand-in for the Bukkit API interface org.bukkit.command.ProxiedCommandSender (Minecraft is not
// rebuilt): the sender of "/execute as <who> run ...": the caller runs it, the callee is "@s".
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCaller();
    CommandSender getCallee();
}
