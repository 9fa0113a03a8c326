// Stand-in for the Bukkit API class org.bukkit.command.PluginCommand (Minecraft is not rebuilt): a
// command declared in plugin.yml, run by its executor (the plug-in unless set).
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's PluginCommand wraps any Throwable from the executor in a CommandException, but this
 * stub catches only RuntimeException, so an Error from onCommand escapes unwrapped.
 */
public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here: the stand-in host builds these from plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.usageMessage = "";
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.", null);
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = getExecutor().onCommand(sender, this, commandLabel, args);
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel
                    + "' in plugin " + owningPlugin.getName(), e);
        }
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer
                : getExecutor() instanceof TabCompleter t ? t : null;
        // An exception thrown by the completer passes straight out here, unlike Bukkit, which
        // wraps it in a CommandException.
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor == null ? (CommandExecutor) owningPlugin : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public Plugin getPlugin() { return owningPlugin; }
}
