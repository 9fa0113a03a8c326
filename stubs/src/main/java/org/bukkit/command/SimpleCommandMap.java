// Stand-in for the Bukkit API class org.bukkit.command.SimpleCommandMap (Minecraft is not rebuilt):
// the live registry, keyed by label, alias and "prefix:label".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    public Map<String, Command> getKnownCommands() { return knownCommands; }

    @Override
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) register(fallbackPrefix, c);
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    /** The prefixed label always; the plain label and aliases only where free. False when the
     *  plain label was taken and the command answers to its prefixed label only. */
    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        // The plain label is never taken over here, unlike Bukkit, which replaces an entry held
        // only as another command's alias. An alias that is already taken also stays in the
        // command's alias list, where Bukkit removes it.
        boolean registered = knownCommands.putIfAbsent(label, command) == null;
        if (!registered) command.setLabel(prefix + ":" + label);
        for (String alias : command.getAliases()) {
            alias = alias.toLowerCase(Locale.ROOT);
            knownCommands.putIfAbsent(prefix + ":" + alias, command);
            knownCommands.putIfAbsent(alias, command);
        }
        command.register(this);
        return registered;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command target = getCommand(words[0]);
        if (target == null) return false;
        try {
            target.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (CommandException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, e);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Labels for a line without a space; otherwise what the command completes. */
    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> out = new ArrayList<>();
            String typed = commandLine.toLowerCase(Locale.ROOT);
            knownCommands.forEach((label, c) -> {
                // Every suggestion gets a leading "/" here, whereas Bukkit adds the slash only
                // when the sender is a Player.
                if (label.startsWith(typed) && c.testPermissionSilent(sender)) out.add("/" + label);
            });
            out.sort(null);
            return out;
        }
        Command target = getCommand(commandLine.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
