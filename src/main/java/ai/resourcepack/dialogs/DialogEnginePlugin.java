/*
 * Starts and stops the dialog engine and connects the server to it. On enable it loads the engine
 * and logs its counts, then registers the two commands and this listener, schedules the first
 * shader scan and starts the update check. Only after all that does it publish the engine through
 * DialogEngine.set; on disable it withdraws it first. Both commands share one handler:
 * "dialogclick" forwards drawn-dialog clicks, and "de" holds the admin subcommands. Each event
 * handler passes one player event to the engine, so the engine must exist before anything is
 * registered.
 */
package ai.resourcepack.dialogs;

import ai.resourcepack.dialogs.api.DialogEngine;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.drawn.DrawnRuntime;
import ai.resourcepack.dialogs.libs.common.update.UpdateCheck;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin the server starts: sets the engine going and hands it the server's commands and events. */
public final class DialogEnginePlugin extends JavaPlugin implements Listener, TabExecutor {

    /**
     * The SpigotMC resource the update check asks about; 0 is a placeholder until the resource's
     * real id is known.
     */
    static final int SPIGOT_RESOURCE = 0;

    /** How long after the start the shader sources are first scanned, in ticks. */
    private static final long SHADER_SCAN_DELAY = 100L;

    /**
     * Offered as first-argument completions; they should match the cases in onCommand's switch.
     */
    private static final List<String> SUBCOMMANDS = List.of("open", "list", "reload", "edit");

    /**
     * Null until onEnable creates it, which is why onDisable checks before shutting it down.
     */
    private Engine engine;
    private UpdateCheck updates;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, before anything reads the
        // configuration.
        saveDefaultConfig();
        DialogHost.configure(getLogger(), "Dialog Engine", DrawnRuntime::headsSupported, null);
        engine = new Engine(this);
        engine.load();
        getLogger().info(engine.ids().size() + " dialogs loaded, " + engine.problems().size() + " problems.");
        getLogger().info("Clicks come back through " + engine.listenForClicks()
            + "'s click event; dialogs are shown through " + engine.route() + ".");
        getCommand("de").setExecutor(this);
        getCommand("dialogclick").setExecutor(this);
        // Registered after the engine exists, because every handler below calls it.
        getServer().getPluginManager().registerEvents(this, this);
        engine.drawnPack.watchLater(SHADER_SCAN_DELAY);
        // The enabledWhen supplier reads "update-check" (default true) when it is called, not once
        // here.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
            .enabledWhen(() -> getConfig().getBoolean("update-check", true))
            .permission("dialogengine.update")
            .player((p, u) -> Engine.tell(p, "<gray>Dialog Engine <white>" + u.latest()
                + "</white> is out (this server runs " + u.running() + "): <white>" + u.url()))
            .start();
        // Published last, so API users only ever see a fully started engine.
        DialogEngine.set(engine);
    }

    @Override
    public void onDisable() {
        // Cleared before shutdown, so API callers stop reaching an engine that is closing.
        DialogEngine.set(null);
        if (updates != null) updates.stop();
        if (engine != null) engine.shutdown();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("dialogclick")) {
            // A non-player sender is ignored, but true is still returned so Bukkit prints no usage
            // text.
            if (sender instanceof Player p) engine.drawnClick(p, args);
            return true;
        }
        // No arguments gives "", which falls to the default case and prints the usage line.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "open" -> {
                if (args.length < 2) return usage(sender);
                // The third argument names the player; otherwise the sender opens it for
                // themselves. From the console, "/de open shop" leaves target null and asks for a
                // player.
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2])
                    : sender instanceof Player p ? p : null;
                if (target == null) {
                    Engine.tell(sender, "<red>Name an online player: /de open " + args[1] + " <player>");
                    return true;
                }
                String id = engine.resolve(args[1], null);
                // Opened for another player, an unknown id is told to the one who typed it.
                if (sender != target && !engine.has(id)) {
                    Engine.tell(sender, engine.unknownDialog(id));
                    return true;
                }
                engine.openAsPlayer(target, id, Map.of(), Set.of(), null);
            }
            case "list" -> {
                List<String> ids = new ArrayList<>(engine.ids());
                // Sorting with null uses the ids' natural string order.
                ids.sort(null);
                Engine.tell(sender, "<gray>" + ids.size() + " dialogs: <white>" + String.join(", ", ids));
            }
            case "reload" -> {
                engine.drawn.notifyNext(sender);
                engine.reload();
                List<String> problems = engine.problems();
                Engine.tell(sender, "<gray>Reloaded " + engine.ids().size() + " dialogs"
                    + (problems.isEmpty() ? "." : ", with " + problems.size() + " problems:"));
                // Problem texts are escaped so their own angle brackets are not read as formatting
                // tags.
                for (String p : problems) Engine.tell(sender, "<red>" + engine.escape(p));
            }
            case "edit" -> {
                if (args.length < 2) return usage(sender);
                // The id is lowercased before the editor opens it.
                engine.edits().open(sender, args[1].toLowerCase(Locale.ROOT));
            }
            default -> usage(sender);
        }
        return true;
    }

    private static boolean usage(CommandSender sender) {
        Engine.tell(sender, "<gray>/de open <id> [player], /de list, /de reload, /de edit <namespace:name>");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equals("dialogclick")) return List.of();
        // The option list depends on the argument position. For example, ["open", "sh"] offers
        // dialog ids, and ["open", "shop", "A"] offers online player names.
        List<String> options = args.length == 1 ? SUBCOMMANDS
            : args.length == 2 && (args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("edit"))
                ? new ArrayList<>(engine.ids())
            : args.length == 3 && args[0].equalsIgnoreCase("open")
                ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()
            : List.of();
        // Matching is a case-insensitive prefix test, so an empty last argument keeps every
        // option.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(typed)).sorted().toList();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        engine.sendDrawnPack(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        engine.forget(event.getPlayer());
    }

    @EventHandler
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        // The status is passed as its enum constant name.
        engine.packStatus(event.getPlayer(), event.getID(), event.getStatus().name());
    }

    /**
     * MONITOR priority sees the final login result after other plugins, so only logins that stay
     * allowed are prepared.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            engine.quick.prepare(event.getUniqueId(), event.getName());
        }
    }

    /**
     * Cancelled opens are skipped; the engine is told only of inventories that really open for a
     * player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player p) engine.otherScreen(p);
    }
}
