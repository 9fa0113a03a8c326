package ai.resourcepack.dialogs.core.command;

import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.core.yaml.Defs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Commands for dialogs that ask to be typed.
 *
 * <p>A dialog's yml can carry a {@code command:}, optional {@code aliases:}
 * and optional {@code args:}. This is what turns that into a command that
 * completes for the people who are allowed to use it, and not for the rest.</p>
 *
 * <p>Aliases that are already taken are dropped without a word. A command
 * that is already taken leaves the dialog without one, with a warning in
 * the console.</p>
 */
public final class OpenCommands {

    private final Engine engine;
    private final JavaPlugin plugin;
    private final Map<String, DialogCommand> registered = new LinkedHashMap<>();

    public OpenCommands(Engine engine, JavaPlugin plugin) {
        this.engine = engine;
        this.plugin = plugin;
    }

    public void sync(Collection<Defs.DialogDef> defs) {
        // Everything is unregistered first, so a removed or renamed dialog loses its old command.
        clear();
        CommandMap map = Platform.commandMap();
        Set<String> taken = new HashSet<>();
        for (Defs.DialogDef def : defs) {
            if (def.command() == null) {
                continue;
            }
            // Between dialogs the first in iteration order keeps the name.
            if (taken.contains(def.command())) {
                engine.warnOnce(def.id() + " wants /" + def.command()
                        + ", which another dialog already has");
                continue;
            }
            Command existing = map.getCommand(def.command());
            if (existing != null) {
                // Someone else's command; ours goes without rather than
                // shadowing theirs.
                engine.warnOnce(def.id() + " wants /" + def.command() + ", which "
                        + owner(existing) + " already has; it goes without");
                continue;
            }
            List<String> aliases = new ArrayList<>();
            for (String a : def.aliases()) {
                // A name is checked against the server map and against what this sync has already
                // taken, so no two dialogs share an alias.
                if (map.getCommand(a) == null && !taken.contains(a)) {
                    aliases.add(a);
                }
            }
            DialogCommand cmd = new DialogCommand(def.command(), aliases, def.id());
            map.register("dialogengine", cmd);
            registered.put(def.command(), cmd);
            taken.add(def.command());
            taken.addAll(aliases);
        }
        refreshClients();
    }

    public void clear() {
        if (registered.isEmpty()) {
            return;
        }
        CommandMap map = Platform.commandMap();
        for (DialogCommand cmd : registered.values()) {
            unregister(map, cmd);
        }
        registered.clear();
        refreshClients();
    }

    /** Remove a command from wherever Bukkit keeps finding it. */
    public static void unregister(CommandMap map, Command cmd) {
        cmd.unregister(map);
        // unregister() alone leaves entries in knownCommands, including namespaced and alias keys;
        // removing by identity clears all of them.
        Platform.knownCommands(map).values().removeIf(c -> c == cmd);
    }

    /** Without this the new commands never reach anyone already online. */
    private void refreshClients() {
        // The scheduler refuses tasks from a disabled plugin, so a sync during shutdown skips the
        // refresh.
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.getOnlinePlayers().forEach(p -> p.updateCommands()));
    }

    private static String owner(Command c) {
        if (c instanceof PluginIdentifiableCommand p) {
            return p.getPlugin().getName();
        }
        return "the server";
    }

    /** Looks the dialog up by id on every use, so it stores only the id. */
    final class DialogCommand extends Command {
        private final String dialogId;

        DialogCommand(String name, List<String> aliases, String dialogId) {
            super(name, "Opens a dialog", "/" + name, aliases);
            this.dialogId = dialogId;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // A proxied sender (as from /execute as) wraps the real one;
            // unwrap it so the player check looks at the callee.
            if (sender instanceof ProxiedCommandSender ps) {
                sender = ps.getCallee();
            }
            if (sender instanceof Player p) {
                Defs.DialogDef def = engine.def(dialogId);
                if (def == null) {
                    return true; // no such dialog any more
                }
                // Map what was typed onto the dialog's arguments, in order.
                // A dialog that wants the rest of the line - /msg bob hello
                // there - has its last argument end up holding all of it.
                Map<String, String> values = new LinkedHashMap<>();
                Set<String> untrusted = new HashSet<>();
                List<String> names = def.args();
                // When fewer words are typed than args are named, the later names stay unset.
                for (int i = 0; i < names.size() && i < args.length; i++) {
                    String value;
                    // For example args [to, msg] and "/m bob hi there" give to=bob and msg="hi
                    // there".
                    if (i == names.size() - 1) {
                        value = String.join(" ",
                                Arrays.copyOfRange(args, i, args.length));
                    } else {
                        value = args[i];
                    }
                    values.put(names.get(i), value);
                    // Typed values are marked untrusted.
                    untrusted.add(names.get(i));
                }
                // The fallback gets whatever values were filled, and only when the dialog names
                // one.
                if (args.length < names.size() && def.ifMissing() != null) {
                    // Too few arguments: open the fallback dialog instead.
                    engine.openAsPlayer(p, def.ifMissing(), values, untrusted, null);
                    return true;
                }
                engine.openAsPlayer(p, dialogId, values, untrusted, null);
                return true;
            }
            sender.sendMessage("Only players can open dialogs. Use /de open "
                    + dialogId + " <player>.");
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            Defs.DialogDef def = engine.def(dialogId);
            // No suggestions past the last named argument; every argument is completed with player
            // names.
            if (def == null || args.length > def.args().size()) {
                return List.of();
            }
            String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
            // Offer the names of online players the sender can see.
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (sender instanceof Player s && !s.canSee(p)) {
                    continue;
                }
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(partial)) {
                    out.add(p.getName());
                }
            }
            return out;
        }

        /** Open to everyone when the dialog sets no permission. */
        @Override
        public boolean testPermissionSilent(CommandSender target) {
            Defs.DialogDef def = engine.def(dialogId);
            // A dialog that has gone away counts as allowed; execute then does nothing for it.
            return def == null || def.permission() == null
                    || target.hasPermission(def.permission());
        }
    }
}
