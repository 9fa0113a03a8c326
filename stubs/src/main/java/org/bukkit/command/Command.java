// Stand-in for the Bukkit API class org.bukkit.command.Command (Minecraft is not rebuilt): a named
// command with aliases and an optional permission, registered in a CommandMap.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    protected String description;
    protected String usageMessage;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default, the names of the online players that start with the last word. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        return out;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }
    public String getDescription() { return description; }
    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }
    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender may run it, telling them when not. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("\u00a7cYou do not have permission to use /" + label + ".");
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    /** Binds it to a map; false when another map holds it. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) return false;
        commandMap = map;
        return true;
    }

    /** Releases it from its map; the map's entries stay (as the real API leaves them). */
    public boolean unregister(CommandMap map) {
        if (commandMap != map) return false;
        commandMap = null;
        return true;
    }

    public boolean isRegistered() { return commandMap != null; }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
