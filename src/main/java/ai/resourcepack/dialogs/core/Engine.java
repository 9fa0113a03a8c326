package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.api.ActionHandler;
import ai.resourcepack.dialogs.api.DialogContainer;
import ai.resourcepack.dialogs.api.DialogContext;
import ai.resourcepack.dialogs.api.DialogEngineAPI;
import ai.resourcepack.dialogs.api.DialogInfo;
import ai.resourcepack.dialogs.api.ItemProvider;
import ai.resourcepack.dialogs.api.ListProvider;
import ai.resourcepack.dialogs.api.PlaceholderResolver;
import ai.resourcepack.dialogs.api.event.DialogClickEvent;
import ai.resourcepack.dialogs.api.event.DialogCloseEvent;
import ai.resourcepack.dialogs.api.event.DialogEngineReloadEvent;
import ai.resourcepack.dialogs.api.event.DialogInputErrorEvent;
import ai.resourcepack.dialogs.api.event.DialogOpenEvent;
import ai.resourcepack.dialogs.core.click.Actions;
import ai.resourcepack.dialogs.core.click.ClickCtx;
import ai.resourcepack.dialogs.core.click.Clicks;
import ai.resourcepack.dialogs.core.command.OpenCommands;
import ai.resourcepack.dialogs.core.drawn.DrawnDialogs;
import ai.resourcepack.dialogs.core.drawn.DrawnInstall;
import ai.resourcepack.dialogs.core.drawn.DrawnPack;
import ai.resourcepack.dialogs.core.edit.EditSessions;
import ai.resourcepack.dialogs.core.placeholder.BuiltInLists;
import ai.resourcepack.dialogs.core.placeholder.Conditions;
import ai.resourcepack.dialogs.core.placeholder.Papi;
import ai.resourcepack.dialogs.core.placeholder.Scope;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.core.quick.QuickActions;
import ai.resourcepack.dialogs.core.yaml.Defs;
import ai.resourcepack.dialogs.core.yaml.Loader;
import ai.resourcepack.dialogs.core.yaml.Renderer;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import ai.resourcepack.dialogs.libs.common.shader.SiblingPacks;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Where everything meets: the {@link DialogEngineAPI} implementation, holding the
 * loaded dialogs, the players' sessions and everything plugins registered.
 */
public final class Engine implements DialogEngineAPI {

    /** A folder contributed by a plugin. Namespace null is the main folder. */
    private record Folder(Plugin owner, String namespace, File folder) { }

    /** A dialog declared in Java, loaded through the same path as the files. */
    private record CodeDialog(Plugin owner, String id, ConfigurationSection section) { }

    private record Owned<T>(Plugin owner, T value) { }

    private final JavaPlugin plugin;
    private final Renderer renderer = new Renderer(this);
    private final Actions actions = new Actions(this);
    private final Clicks clicks = new Clicks();
    private final OpenCommands commands;

    private final List<Folder> folders = new ArrayList<>();
    private final Map<String, CodeDialog> codeDialogs = new LinkedHashMap<>();
    private final Map<String, Owned<ActionHandler>> customActions = new ConcurrentHashMap<>();
    private final List<Owned<Map.Entry<String, PlaceholderResolver>>> resolvers = new ArrayList<>();
    private final Map<String, Owned<ListProvider>> lists = new ConcurrentHashMap<>();
    private final Map<String, Owned<ItemProvider>> items = new ConcurrentHashMap<>();
    private final Map<String, Plugin> containerOwners = new ConcurrentHashMap<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private final Map<String, String> jsonCache = new ConcurrentHashMap<>();

    /**
     * How many screens each player has been shown. A click carrying an older count
     * is for a screen no longer showing.
     */
    private final Map<UUID, Long> shown = new ConcurrentHashMap<>();

    /** How each player's current screen was sent, which decides how a click on it is answered. */
    private final Map<UUID, Defs.After> shownAfter = new ConcurrentHashMap<>();

    /** Players whose last click was on a screen that waits for a response. */
    private final Set<UUID> onWaitingScreen = ConcurrentHashMap.newKeySet();
    /** What each player currently has showing, to fire a close event when it goes. */
    private final Map<UUID, Session> onScreen = new ConcurrentHashMap<>();

    /** Each player's current second and the clicks counted in it. */
    private final Map<UUID, long[]> clickRate = new ConcurrentHashMap<>();

    /** The ceiling on dialog clicks per player per second. */
    private static final int CLICKS_PER_SECOND = 10;

    /** How many ticks a waiting dialog stays open after a click before it is closed. */
    private long closeDelay = 10L;
    private volatile Map<String, Defs.DialogDef> dialogs = Map.of();
    private List<String> problems = List.of();

    private Duration clickLifetime = Duration.ofMinutes(30L);
    private String validationFormat = "<red>{error}";
    private Defs.After defaultAfter = Defs.After.SEAMLESS;

    public Engine(JavaPlugin plugin) {
        this.plugin = plugin;
        this.commands = new OpenCommands(this, plugin);
        folders.add(new Folder(plugin, null, new File(plugin.getDataFolder(), "dialogs")));
    }

    /**
     * (Re)loads every definition from every folder, then registers their commands.
     *
     * @return the problems found
     */
    public List<String> load() {
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();
        clickLifetime = Duration.ofMinutes(Math.max(1, cfg.getLong("click-lifetime-minutes", 30)));
        validationFormat = cfg.getString("validation-format", "<red>{error}");
        closeDelay = Math.max(0, cfg.getLong("close-delay-ticks", 10));
        Defs.After configured = Defs.After.parse(cfg.getString("default-after", "seamless"));
        defaultAfter = configured == null ? Defs.After.SEAMLESS : configured;
        Papi.reset();
        jsonCache.clear();
        warned.clear();

        Loader loader = new Loader(defaultAfter);
        Map<String, Defs.DialogDef> next = new LinkedHashMap<>();
        // Copies the folder list so a load started from a registration reads a fixed list while
        // the live one may change.
        for (Folder f : List.copyOf(folders)) {
            if (f.namespace() == null) {
                // In the main folder every subfolder is a namespace, and the files
                // at its top level load under the `server` namespace.
                File[] children = f.folder().listFiles();
                // listFiles is null when the main folder does not exist or cannot be read, and
                // then nothing loads from it.
                if (children == null) continue;
                // Sorted so namespaces load in name order, and when two folders define the same id
                // the later name wins.
                Arrays.sort(children);
                for (File child : children) {
                    if (child.isDirectory()) {
                        String ns = child.getName().toLowerCase(Locale.ROOT);
                        // The name is lower-cased before this check, so "Shop" loads as the
                        // namespace "shop".
                        if (!ns.matches("[a-z0-9_.\\-]+")) {
                            loader.problems.add("dialogs/" + child.getName()
                                + ": a folder name is a namespace (a-z, 0-9, _ . -)");
                            continue;
                        }
                        next.putAll(loader.loadFolder(ns, child));
                    }
                }
                // Top-level files are merged after every subfolder, so a server: dialog here
                // replaces one of the same id from a folder called server.
                next.putAll(loadTopLevel(loader, f.folder()));
                continue;
            }
            next.putAll(loader.loadFolder(f.namespace(), f.folder()));
        }

        for (CodeDialog c : codeDialogs.values()) {
            // registerDialog takes only ids with a colon, so indexOf never returns -1 here;
            // "shop:main" gives the namespace "shop".
            String ns = c.id().substring(0, c.id().indexOf(':'));
            Defs.DialogDef def = loader.parse(c.id(), ns, c.owner().getName(),
                c.section(), c.owner().getDataFolder());
            // Code dialogs are put in last, so one replaces a file dialog with the same id.
            if (def != null) next.put(c.id(), def);
        }

        // Swapped in with one write to the volatile field, so a reader sees either the old map or
        // the new one and never a half-filled map.
        this.dialogs = Collections.unmodifiableMap(next);
        this.problems = List.copyOf(loader.problems);

        // Operator facing, so it goes to the console and never to a player.
        for (String p : problems) plugin.getLogger().warning(p);

        commands.sync(dialogs.values());
        // Drawn dialogs load after the commands sync, so the pack build and the quick wheels below
        // use the drawings just loaded.
        drawn.load();
        for (String p : drawn.problems) plugin.getLogger().warning(p);
        // Built from the drawn dialogs' folder, and told whether any dialog hides its button.
        drawnPack.build(drawn.folder(),
            dialogs.values().stream().anyMatch(Defs.DialogDef::hideButton));
        drawn.redrawStale();
        // The quick wheels see every definition there is, file dialogs and drawn ones
        // alike, and are rebuilt on every reload.
        List<Defs.DialogDef> all = new ArrayList<>(dialogs.values());
        for (String id : drawn.ids()) {
            drawn.get(id).ifPresent(d -> all.add(d.def()));
        }
        quick.load(all);
        return problems;
    }

    /** The picture dialogs: the drawings, their pack, and the quick wheels. */
    public final DrawnDialogs drawn = new DrawnDialogs(this);
    public final DrawnPack    drawnPack = new DrawnPack(this);
    public final QuickActions quick     = new QuickActions(this);

    /**
     * How long, in ticks, a joining player's pack is held for another plugin's
     * pack to report, while {@link DrawnPack#merged()}.
     */
    private static final long OTHERS_WAIT_TICKS = 60L;

    /** Passes a click inside a drawn dialog on to the drawn dialogs. */
    public void drawnClick(Player player, String[] args) {
        drawn.click(player, args);
    }

    /**
     * Players whose arrival pack is held until another plugin's pack reports.
     * Only ever occupied while {@link DrawnPack#merged()}.
     */
    private final Set<UUID> awaitingOthers = ConcurrentHashMap.newKeySet();

    /** The other plugins' packs each player's client accepted, so each is answered only once. */
    private final Map<UUID, Set<UUID>> raisedOver = new ConcurrentHashMap<>();

    /** Players who accepted a sibling pack after ours was sent, so ours may lie under it. */
    private final Set<UUID> buried = ConcurrentHashMap.newKeySet();

    /** Players whose open is waiting on our pack to be raised over another one. */
    private final Set<UUID> raising = ConcurrentHashMap.newKeySet();

    /** Sends the drawn dialog pack on join, if it is to be sent then. */
    public void sendDrawnPack(Player player) {
        drawnPack.tellOnJoin(player);
        if (!drawnPack.onJoin()) return;
        if (drawnPack.merged()) {
            // Give another plugin's pack the chance to report first; ours is sent
            // when it does, or when the wait runs out.
            awaitingOthers.add(player.getUniqueId());
            Tasks.onLater(plugin, player, () -> {
                // The wait may outlast a rejoin, and then the lookup returns a different Player
                // object, so the old task does nothing.
                if (plugin.getServer().getPlayer(player.getUniqueId()) != player) return;
                // The remove decides who sends. Whichever of this task and otherPack removes the
                // player first sends the pack, so it is sent once.
                if (awaitingOthers.remove(player.getUniqueId())) drawnPack.send(player);
            }, OTHERS_WAIT_TICKS);
            return;
        }
        drawnPack.send(player);
    }

    /**
     * Reacts to another pack being accepted: a sibling pack may bury ours, and any
     * other pack either ends the join wait or has ours sent again on top of it.
     */
    private void otherPack(Player player, UUID pack, String status) {
        // Only an acceptance matters here. The other statuses of other packs are ignored.
        if (!status.equals("ACCEPTED") || pack == null) return;
        if (SiblingPacks.fromSibling(plugin, pack)) {
            // Marked only when ours has already been sent, since only then can a sibling pack be
            // loaded on top of it.
            if (drawnPack.sentTo(player)) buried.add(player.getUniqueId());
            return;
        }
        // add returns false for a pack this player has already accepted, so one pack never causes
        // our pack to be sent twice.
        if (!raisedOver.computeIfAbsent(player.getUniqueId(), k -> ConcurrentHashMap.newKeySet()).add(pack)) {
            return;
        }
        if (awaitingOthers.remove(player.getUniqueId())) {
            drawnPack.send(player);
            return;
        }
        if (drawnPack.sentTo(player)) {
            // Runs as a task, so the resend follows the other plugin's pack instead of being
            // handled inside its status callback.
            Tasks.on(plugin, player, () -> {
                if (player.isOnline() && drawnPack.resend(player)) {
                    plugin.getLogger().info("Another plugin sent " + player.getName()
                        + " a resource pack after the drawn dialog pack, so it was sent again,"
                        + " on top of it.");
                }
            });
        }
    }

    /** Players whose drawn dialog is waiting on our pack to load, run once it has. */
    private final Map<UUID, Runnable> waitingForPack = new ConcurrentHashMap<>();

    /** Handles a resource pack status reported by a player's client. */
    public void packStatus(Player player, UUID pack, String status) {
        if (!DrawnPack.isPack(pack)) {
            otherPack(player, pack, status);
            return;
        }
        switch (status) {
            case "SUCCESSFULLY_LOADED" -> {
                // Loading ends any raise in progress, so a later DISCARDED is handled as a normal
                // failure.
                raising.remove(player.getUniqueId());
                Runnable open = waitingForPack.remove(player.getUniqueId());
                if (open != null) open.run();
            }
            // Our pack is accepted again, so it is back on top and the player no longer needs a
            // raise.
            case "ACCEPTED" -> buried.remove(player.getUniqueId());
            case "DOWNLOADED" -> { }
            case "DECLINED" -> {
                drawnPack.refused(player);
                if (waitingForPack.remove(player.getUniqueId()) != null) {
                    tell(player, message("pack-declined",
                        "<red>This menu is drawn with a resource pack, and you declined it."));
                }
            }
            default -> {
                // When we resend our pack to raise it, the client first reports DISCARDED for the
                // running copy. That is expected and is not a failure.
                if (status.equals("DISCARDED") && raising.remove(player.getUniqueId())) {
                    // Raising ours over another pack discards the running one first.
                    return;
                }
                // Any other status, such as a failed download or a DISCARDED with no raise under
                // way, counts as a refusal.
                raising.remove(player.getUniqueId());
                drawnPack.refused(player);
                // The player is told only when an open was waiting on the pack. A failure in the
                // background shows no message.
                if (waitingForPack.remove(player.getUniqueId()) != null) {
                    tell(player, message("pack-failed",
                        "<red>This menu's resource pack could not be loaded."));
                    if (player.hasPermission("dialogengine.pack.notify")) {
                        tell(player, "<gray>Players download it from <white>"
                            + Text.MM.escapeTags(drawnPack.url())
                            + "</white>. If that is not this server's address, set"
                            + " <white>pack.public-host</white> in Dialog Engine's config.yml.");
                    }
                }
            }
        }
    }

    /**
     * Loads the files at the top of the main folder, each holding several dialogs
     * keyed by id, under the <code>server</code> namespace.
     */
    private Map<String, Defs.DialogDef> loadTopLevel(Loader loader, File folder) {
        Map<String, Defs.DialogDef> out = new LinkedHashMap<>();
        // Only files ending in .yml or .yaml at this level are read. Subfolders were handled as
        // namespaces by the caller.
        File[] files = folder.listFiles(f -> f.isFile()
            && (f.getName().endsWith(".yml") || f.getName().endsWith(".yaml")));
        if (files == null) return out;
        Arrays.sort(files);
        for (File file : files) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (Exception e) {
                // valueOf turns a null message into "null", and only the first line of the parser
                // message is kept, so the problem list stays one line per file.
                loader.problems.add("dialogs/" + file.getName() + ": "
                    + String.valueOf(e.getMessage()).split("\n")[0]);
                continue;
            }
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection s = yaml.getConfigurationSection(key);
                // A top-level key whose value is not a section is skipped without a problem being
                // reported.
                if (s == null) continue;
                // Each top-level key becomes one dialog: the key "Shop" in any file loads as
                // server:shop.
                Defs.DialogDef def = loader.parse("server:" + key.toLowerCase(Locale.ROOT),
                    "server", "dialogs/" + file.getName(), s, folder);
                if (def != null) out.put(def.id(), def);
            }
        }
        return out;
    }

    public List<String> problems() { return problems; }

    public JavaPlugin plugin() { return plugin; }
    public Renderer renderer() { return renderer; }
    public Clicks clicks() { return clicks; }

    /**
     * Starts listening for clicks, closing the dialog of a player whose click fails.
     *
     * @return what the click listener reports
     */
    public String listenForClicks() {
        // Registered before listening starts, so a failure on the very first click still closes
        // the dialog.
        clicks.onFailure(this::closeDialog);
        return clicks.listen(plugin);
    }

    /** Describes what stands between Dialog Engine and a screen. */
    public String route() {
        return Platform.describe();
    }

    /** Deserialize and send. */
    public static void tell(CommandSender to, String miniMessage) {
        Platform.send(to, Text.MM.deserialize(miniMessage));
    }
    public Duration clickLifetime() { return clickLifetime; }
    public String validationFormat() { return validationFormat; }

    public String message(String key, String fallback) {
        return plugin.getConfig().getString("messages." + key, fallback);
    }

    /** The message that no dialog has this id. */
    public String unknownDialog(String id) {
        return message("unknown-dialog", "<red>There is no dialog called {id}.")
            .replace("{id}", Text.MM.escapeTags(id));
    }

    public void warnOnce(String message) {
        // Set.add returns false for a repeat, so each distinct text is logged once until the next
        // load clears the set.
        if (warned.add(message)) plugin.getLogger().warning(message);
    }

    public Defs.DialogDef def(String id) { return dialogs.get(id); }

    /** Whether a file, code or drawn dialog has this id. */
    public boolean has(String id) {
        return dialogs.containsKey(id.toLowerCase(Locale.ROOT)) || drawn.has(id);
    }

    /** A reference that left its namespace out means the given namespace. */
    public String qualify(String id, String namespace) {
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        // An id that already has a namespace is kept as written, after trimming and lower-casing.
        // With a null namespace the id is returned unqualified.
        if (trimmed.contains(":") || namespace == null) return trimmed;
        return namespace + ":" + trimmed;
    }

    /**
     * Qualifies an id. A <code>studio:</code> id that names nothing is looked up
     * among the drawn dialogs, then under the same name in the given namespace.
     */
    public String resolve(String id, String namespace) {
        String qualified = qualify(id, namespace);
        // A studio: id that names a loaded dialog is used as it is. The fallbacks below apply only
        // when nothing has that name.
        if (has(qualified) || !qualified.startsWith("studio:")) return qualified;

        final String rest = qualified.substring("studio:".length());

        Optional<String> drawnId = drawn.byStudioId(qualified);
        if (drawnId.isPresent()) return drawnId.get();

        // For example studio:menu, opened from namespace shop, becomes shop:menu when that dialog
        // exists.
        if (namespace != null && has(namespace + ":" + rest)) return namespace + ":" + rest;

        // When nothing matches, the qualified id is returned, and the caller reports it as
        // unknown.
        return qualified;
    }

    /** The edit sessions, created on first use. */
    private EditSessions edits;

    /**
     * Synchronized so two first callers cannot create two EditSessions.
     */
    public synchronized EditSessions edits() {
        if (edits == null) edits = new EditSessions(this);
        return edits;
    }

    /** Stops everything the engine runs and clears what it holds. */
    public void shutdown() {
        if (edits != null) edits.shutdown();
        quick.shutdown();
        drawn.shutdown();
        drawnPack.stop();
        commands.clear();
        sessions.clear();
        onScreen.clear();
        clicks.clear();
    }

    /** Forget everything about a player who has left. */
    public void forget(Player player) {
        // The close event fires before the sessions are cleared, while the dialog id and values
        // are still there to report.
        closed(player, DialogCloseEvent.Reason.QUIT, null);
        drawn.forget(player);
        drawnPack.forget(player);
        awaitingOthers.remove(player.getUniqueId());
        raisedOver.remove(player.getUniqueId());
        buried.remove(player.getUniqueId());
        raising.remove(player.getUniqueId());
        waitingForPack.remove(player.getUniqueId());
        sessions.remove(player.getUniqueId());
        shown.remove(player.getUniqueId());
        shownAfter.remove(player.getUniqueId());
        onWaitingScreen.remove(player.getUniqueId());
        clickRate.remove(player.getUniqueId());
        clicks.forget(player.getUniqueId());
        quick.forget(player.getUniqueId());
    }

    /** Closes whatever dialog the player has open, as a button would. */
    public void closeDialog(Player player) {
        closeDialog(player, DialogCloseEvent.Reason.BUTTON, null);
    }

    /** As {@link #closeDialog(Player)}, naming why and which button, for the close event. */
    public void closeDialog(Player player, DialogCloseEvent.Reason reason, String buttonId) {
        Platform.closeDialog(player);
        // A screen waiting for a response is closed as well.
        if (onWaitingScreen.remove(player.getUniqueId())) {
            Platform.closeScreen(player);
        }
        clicks.forgetScreen(player.getUniqueId());
        drawn.retire(player);
        closed(player, reason, buttonId);
    }

    /** Whether this player is within the per second rate, counting this click. */
    public boolean allowClick(Player player) {
        // This is a fixed one-second window, not a sliding one. With a ceiling of 10, the 11th
        // click in the same second is refused.
        long second = System.currentTimeMillis() / 1000L;
        // compute runs atomically per key, so clicks that arrive at the same moment are all
        // counted.
        long[] rate = clickRate.compute(player.getUniqueId(), (k, r) -> {
            if (r == null || r[0] != second) return new long[] { second, 1 };
            r[1]++;
            return r;
        });
        return rate[1] <= CLICKS_PER_SECOND;
    }

    /** As {@link #closeUnlessShown}, with the delay and reason named by the caller. */
    private void closeUnlessShown(Player player, long delay,
            DialogCloseEvent.Reason reason, String buttonId) {
        // Counts the screens shown at the time of the click. If any screen is shown before the
        // close runs, the count changes and the close is skipped.
        final long before = shown.getOrDefault(player.getUniqueId(), 0L);
        Runnable close = () -> {
            if (!player.isOnline()) return;
            if (shown.getOrDefault(player.getUniqueId(), 0L) != before) return;
            closeDialog(player, reason, buttonId);
        };
        // A delay of zero closes at once. close-delay-ticks can be set to 0, because it is only
        // floored at 0.
        if (delay == 0) close.run();
        else Tasks.onLater(plugin, player, close, delay);
    }

    /** Hold for the delay, then close only if nothing was shown on top of us. */
    public void closeUnlessShown(Player player) {
        closeUnlessShown(player, closeDelay, DialogCloseEvent.Reason.BUTTON, null);
    }

    /** Answer a click according to how the screen asked to be answered. */
    public void answer(Player player, Defs.After after) {
        answer(player, after, DialogCloseEvent.Reason.BUTTON, null);
    }

    /** As {@link #answer(Player, Defs.After)}, naming why and which button, for the event. */
    public void answer(Player player, Defs.After after,
            DialogCloseEvent.Reason reason, String buttonId) {
        // Answers for other modes, such as CLOSE, do nothing here, because the client closes the
        // screen itself.
        if (after == Defs.After.WAIT_FOR_RESPONSE) {
            closeUnlessShown(player, closeDelay, reason, buttonId);
        } else if (after == Defs.After.SEAMLESS) {
            // Closed a tick later, unless something else was shown by then.
            closeUnlessShown(player, 1, reason, buttonId);
        }
    }

    /**
     * Record that a screen is now open for this player, firing a close for the
     * dialog it replaced. Showing the same dialog again is not a replacement.
     */
    public void onScreen(Player player, Session session) {
        Session before = onScreen.put(player.getUniqueId(), session);
        // Ids are compared, not objects, so a refresh or a re-shown copy of the same dialog fires
        // no REPLACED event.
        if (before != null && !before.dialogId.equals(session.dialogId)) {
            fireClose(player, before, DialogCloseEvent.Reason.REPLACED, null, session.dialogId);
        }
    }

    /** A JSON dialog replaced what was on screen; fire its close unless it was the same dialog. */
    private void replacedBy(Player player, String next) {
        // Removed rather than replaced, because the JSON dialog's session is not recorded as on
        // screen. A later close then has nothing to fire for.
        Session before = onScreen.remove(player.getUniqueId());
        if (before != null && !before.dialogId.equals(next)) {
            fireClose(player, before, DialogCloseEvent.Reason.REPLACED, null, next);
        }
    }

    /** A screen came down. Fired once per dialog, whichever way it left. */
    public void closed(Player player, DialogCloseEvent.Reason reason, String buttonId) {
        // The remove is the single claim on the session, so competing close paths fire the event
        // at most once.
        Session gone = onScreen.remove(player.getUniqueId());
        if (gone != null) fireClose(player, gone, reason, buttonId, null);
    }

    /** Another screen took the dialog's place. */
    public void otherScreen(Player player) {
        closed(player, DialogCloseEvent.Reason.SCREEN, null);
    }

    /** Fire the close, on the player's own thread like every other dialog event. */
    private void fireClose(Player player, Session gone, DialogCloseEvent.Reason reason,
            String buttonId, String next) {
        // Without a listener there is nothing to deliver.
        if (DialogCloseEvent.getHandlerList().getRegisteredListeners().length == 0) return;
        // A copy, so a listener cannot write back into the session.
        Map<String, String> values = Collections.unmodifiableMap(new LinkedHashMap<>(gone.values));
        Runnable fire = () -> Bukkit.getPluginManager().callEvent(
            new DialogCloseEvent(player, gone.dialogId, values,
                settings(player, gone.dialogId), reason, buttonId, next));
        // The event is fired directly on the player's thread and scheduled otherwise, so listeners
        // always run on the player's thread.
        if (Tasks.owns(player)) fire.run();
        else Tasks.on(plugin, player, fire);
    }

    /** The player's drawn dialog settings for this dialog. */
    public Map<String, String> settings(Player player, String dialogId) {
        return drawn.settings(player, dialogId);
    }

    /** Something replaced the screen, so clicks on the old one are stale. */
    public void replacedScreen(Player player) {
        // Raising the count makes clicks still in flight for the replaced screen fail the check in
        // onClick.
        shown.merge(player.getUniqueId(), 1L, Long::sum);
        onWaitingScreen.remove(player.getUniqueId());
    }

    /** Marks the player as on a screen that waits for a response. */
    public void clickedWaiting(Player player) {
        onWaitingScreen.add(player.getUniqueId());
    }

    /**
     * Show a session to its viewer.
     *
     * @return whether it was shown, or is waiting for the pack to be shown
     */
    public boolean show(Player player, Session session, boolean reopened) {
        // A session is only shown to its own viewer, so one player's session cannot be put on
        // another's screen.
        if (!player.getUniqueId().equals(session.viewer)) return false;
        if (drawn.has(session.dialogId)) {
            if (!player.isOnline()) return false;
            // A drawn dialog needs the pack first. The open is held and shown again once the pack
            // has loaded.
            if (awaitPack(player, session, reopened)) return true;
            DialogOpenEvent drawnOpen = new DialogOpenEvent(
                player, session.dialogId, session.values, reopened);
            Bukkit.getPluginManager().callEvent(drawnOpen);
            if (drawnOpen.isCancelled()) return false;
            if (!drawn.show(player, session, reopened)) return false;
            sessions.put(player.getUniqueId(), session);
            onScreen(player, session);
            // A drawn screen only raises the count and clears shownAfter, so its clicks fall back
            // to the dialog's own mode.
            shown.merge(player.getUniqueId(), 1L, Long::sum);
            shownAfter.remove(player.getUniqueId());
            onWaitingScreen.remove(player.getUniqueId());
            clicks.forgetScreen(player.getUniqueId());
            return true;
        }

        // This is a file or code dialog. The drawn case returned above.
        Defs.DialogDef def = dialogs.get(session.dialogId);
        if (def == null || !player.isOnline()) return false;
        // Only a dialog that hides its button depends on the pack. Other dialogs show without it.
        if (def.hideButton() && awaitPack(player, session, reopened)) return true;
        // Presets, merged under whatever arrived.
        def.defaults().forEach(session.values::putIfAbsent);

        DialogOpenEvent event = new DialogOpenEvent(player, def.id(), session.values, reopened);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        // Nothing is recorded until the screen has been sent.
        try {
            // The count this screen's clicks are checked against.
            long drawing = shown.getOrDefault(player.getUniqueId(), 0L) + 1;
            final Defs.After sentAs;
            if (def.json() != null) {
                showJson(player, def, session);
                // A JSON screen is recorded as CLOSE, so its clicks ask for no close from here.
                sentAs = Defs.After.CLOSE;
            } else {
                Renderer.Drawn rendered = renderer.draw(def, session, player, drawing);
                if (!Platform.showOwn(player, rendered.dialog())) {
                    // An exception here goes to the catch below, where it is logged and the player
                    // is told, and no state is recorded.
                    throw new IllegalStateException("no route to the screen");
                }
                sentAs = rendered.after();
            }
            sessions.put(player.getUniqueId(), session);
            shown.put(player.getUniqueId(), drawing);
            shownAfter.put(player.getUniqueId(), sentAs);
            if (def.json() == null) onScreen(player, session);
            else replacedBy(player, def.id());
            onWaitingScreen.remove(player.getUniqueId());
            // Click payloads from older drawings are retired, so only this screen's count is
            // accepted.
            clicks.retire(player.getUniqueId(), drawing);
            drawn.retire(player);
            return true;
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                "Could not show " + def.id() + " to " + player.getName() + ": " + e.getMessage(), e);
            tell(player, message("broken", "<red>That dialog could not be shown. The console says why."));
            return false;
        }
    }

    /**
     * Holds the open until the drawn pack has loaded, sending the pack first, when
     * the player needs it or ours may be buried under another pack.
     *
     * @return true when the open was consumed here
     */
    private boolean awaitPack(Player player, Session session, boolean reopened) {
        // A raise is needed only when the player already has the pack but it may lie under a
        // sibling pack. Removing the mark uses it up.
        boolean raise = !drawnPack.needs(player) && buried.remove(player.getUniqueId());
        if (!raise && !drawnPack.needs(player)) return false;
        // The open is stored before the pack is sent, so a load status that arrives quickly still
        // finds it.
        waitingForPack.put(player.getUniqueId(), () -> {
            if (player.isOnline()) show(player, session, reopened);
        });
        if (raise) raising.add(player.getUniqueId());
        if (drawnPack.send(player)) {
            tell(player, message("pack-loading", "<gray>Loading this menu's resource pack..."));
            return true;
        }
        // The pack could not be sent, so the hold is undone and the caller shows the dialog
        // without waiting.
        raising.remove(player.getUniqueId());
        waitingForPack.remove(player.getUniqueId());
        return false;
    }

    /** Show a definition already in Mojang's own format. */
    private void showJson(Player player, Defs.DialogDef def, Session session) {
        // The file is cached by path and read once per load, since load clears the cache. A read
        // failure caches nothing and is thrown to show, which handles it.
        String raw = jsonCache.computeIfAbsent(def.json(), path -> {
            try {
                return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + path, e);
            }
        });
        Scope scope = new Scope(this, player, def.id(), session.values, session.untrusted, null, null);
        // Placeholders are filled before the JSON is parsed.
        String filled = Text.fill(raw, scope, Text.Mode.JSON);
        // Parsing and writing the JSON again rejects text the placeholders left broken before it
        // reaches the client, and makes the output compact.
        String json = new Gson().toJson(JsonParser.parseString(filled));
        Platform.showJson(player, json, null);
    }

    /** Open a dialog in the player's own name, applying its permission. */
    public boolean openAsPlayer(Player player, String id,
            Map<String, String> values, Set<String> untrusted, Session previous) {
        Defs.DialogDef def = dialogs.get(id);
        // File dialogs are checked before drawn ones, so a file dialog with the same id is the one
        // opened.
        if (def == null && drawn.has(id)) {
            def = drawn.get(id).map(DrawnDialogs.Drawn::def).orElse(null);
        }
        if (def == null) {
            tell(player, unknownDialog(id));
            return false;
        }
        if (def.permission() != null && !player.hasPermission(def.permission())) {
            tell(player, message("no-permission", "<red>You can't open that."));
            return false;
        }
        // When a previous session exists, the new one is built from it with next, so it is linked
        // to the previous one.
        Session s = previous == null
            ? new Session(player.getUniqueId(), id, values, untrusted, null)
            : previous.next(id, values, untrusted);
        return show(player, s, false);
    }

    /** Handle a click back from the player's client. Runs on the player's thread. */
    public void onClick(Player player, long drawing, Defs.DialogDef def, Defs.ButtonDef button,
            Session session, String alias, Map<String, String> row,
            List<Defs.InputDef> inputs,
            Map<String, Map<String, String>> optionLabels,
            Clicks.Payload view) {
        // A click can arrive on any thread. It is handled again on the player's thread so the
        // state below is read there.
        if (!Tasks.owns(player)) {
            Tasks.on(plugin, player, () -> onClick(player, drawing, def, button, session,
                alias, row, inputs, optionLabels, view));
            return;
        }
        if (!player.isOnline() || !player.getUniqueId().equals(session.viewer)) return;
        // A negative drawing means a quick wheel click, which skips the screen-count check.
        if (drawing >= 0) {
            long current = shown.getOrDefault(player.getUniqueId(), 0L);
            // A click for a screen no longer showing is ignored.
            if (current != drawing) return;
        }
        // The rate is checked after the stale check, so clicks on old screens do not use up the
        // player's allowance.
        if (!allowClick(player)) return;
        // The mode comes from the screen being answered.
        final Defs.After sentAs = drawing < 0
            ? quick.sentAs(player.getUniqueId(), drawing, def.after())
            : shownAfter.getOrDefault(player.getUniqueId(), def.after());
        if (sentAs == Defs.After.WAIT_FOR_RESPONSE) {
            clickedWaiting(player);
        }
        if (sentAs == Defs.After.SEAMLESS) {
            clicks.forgetScreen(player.getUniqueId());
        }

        Scope scope = new Scope(this, player, def.id(), session.values, session.untrusted, null, null);
        if (alias != null && !row.isEmpty()) scope = scope.withRow(alias, row);

        // && binds tighter than ||, so this refuses when the player lacks the permission or when
        // the condition fails.
        if (button.permission() != null && !player.hasPermission(button.permission())
                || !Conditions.test(button.condition(), scope)) {
            tell(player, message("no-permission", "<red>You can't do that."));
            // Even a refused click is answered, so the screen closes the way its mode says.
            answer(player, sentAs, DialogCloseEvent.Reason.BUTTON, button.id());
            return;
        }

        // Only what the client returned for a field is taken as input from it.
        Map<String, String> typed = new LinkedHashMap<>();
        Set<String> untrusted = new HashSet<>(session.untrusted);
        Map<String, String> values = new LinkedHashMap<>(session.values);
        for (Defs.InputDef in : inputs) {
            String key = in.key();
            String v = null;
            if (view != null) {
                switch (in.kind()) {
                    case TEXT -> {
                        v = view.text(key);
                        // Text longer than the field allows is cut to maxLength rather than
                        // refused.
                        if (v != null && v.length() > in.maxLength()) v = v.substring(0, in.maxLength());
                    }
                    case OPTIONS -> {
                        v = view.text(key);
                        var labels = optionLabels.getOrDefault(key, Map.of());
                        // An option the client sends back must be one of the offered keys, or it
                        // is dropped.
                        if (v != null && !labels.containsKey(v)) v = null;
                        if (v != null) values.put(key + ".label", labels.get(v));
                    }
                    case TOGGLE -> {
                        Boolean b = view.bool(key);
                        if (b != null) {
                            v = b.toString();
                            String text = b ? in.onTrue() : in.onFalse();
                            if (text != null) values.put(key + ".text", text);
                        }
                    }
                    case SLIDER -> {
                        Float f = view.number(key);
                        if (f != null && !f.isNaN()) {
                            // The slider value is clamped into range. For min 0 and max 10, a
                            // returned 15 becomes 10. NaN is dropped.
                            v = Text.number(Math.max(in.min(), Math.min(in.max(), f)));
                        }
                    }
                }
            }
            // A field the client did not return leaves the value as it was.
            if (v == null) continue;
            typed.put(key, v);
            values.put(key, v);
            // Text is the player's own words, so it is marked untrusted.
            if (in.kind() == Defs.InputKind.TEXT) untrusted.add(key);
            else untrusted.remove(key);
        }
        // The previous validation error does not carry over.
        values.remove("error");

        if (button.validate()) {
            for (Defs.InputDef in : inputs) {
                // Fields the client did not return are checked as empty, so a required field that
                // is missing fails.
                String failure = validate(in, typed.get(in.key()), player, values, untrusted, def);
                if (failure == null) continue;
                // A plugin can replace the message.
                DialogInputErrorEvent event = new DialogInputErrorEvent(
                    player, def.id(), in.key(), Map.copyOf(typed), failure);
                Bukkit.getPluginManager().callEvent(event);
                values.put("error", event.getMessage());
                // The error text comes from the definition or a plugin, so it is trusted even when
                // a key of that name was untrusted before.
                untrusted.remove("error");
                // The dialog is shown again with the error and the typed values. No actions run.
                show(player, session.with(values, untrusted), true);
                // Only the first failing field is reported on each click.
                return;
            }
        }

        List<String> list = new ArrayList<>(button.actions());
        ClickCtx ctx = new ClickCtx(this, player, def, session.with(values, untrusted), button.id(),
            typed, alias, row);
        ctx.answering(sentAs);
        ctx.named(list);
        // The exit button, or a confirmation's second button, leaves the dialog.
        ctx.exit(button == def.exit() || def.type() == Defs.Type.CONFIRMATION
            && def.buttons().size() > 1 && button == def.buttons().get(1));
        DialogClickEvent event = new DialogClickEvent(ctx, list);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A cancelled click still finishes its context, so the screen is answered without
            // running the actions.
            ctx.finish();
            return;
        }
        actions.run(ctx, list, 0);
    }

    /** Checks a text input against its rules, returning the error or null. */
    private String validate(Defs.InputDef in, String value, Player player,
            Map<String, String> values, Set<String> untrusted, Defs.DialogDef def) {
        if (in.kind() != Defs.InputKind.TEXT) return null;

        String v = value == null ? "" : value;
        Scope scope = new Scope(this, player, def.id(), values, untrusted, null, null);
        String label = Text.plain(in.label(), scope);
        if (label.isBlank()) label = in.key();

        // A message written for the field replaces the general ones.
        String custom = in.error();
        if (in.required() && v.isBlank()) {
            return custom != null ? custom : message("required", "{label} can't be empty.")
                .replace("{label}", label);
        }
        if (!v.isBlank() && in.minLength() > 0 && v.length() < in.minLength()) {
            return custom != null ? custom : message("too-short", "{label} needs at least {min} characters.")
                .replace("{label}", label).replace("{min}", String.valueOf(in.minLength()));
        }
        if (!v.isBlank() && in.pattern() != null) {
            try {
                Pattern pattern = Pattern.compile(in.pattern());
                if (!pattern.matcher(v).matches()) {
                    return custom != null ? custom : message("invalid", "{label} isn't valid.")
                        .replace("{label}", label);
                }
            } catch (PatternSyntaxException e) {
                // A broken pattern is the definition's fault, so the input passes.
                warnOnce(def.id() + " input " + in.key() + " has a bad pattern: " + e.getDescription());
                return null;
            }
        }
        return null;
    }

    /**
     * Resolve a placeholder registered by some host plugin, if any.
     *
     * @return the replacement, or null meaning nobody claimed the key
     */
    public String resolvePlaceholder(Player viewer, DialogContext context, String key) {
        List<Owned<Map.Entry<String, PlaceholderResolver>>> snapshot;
        synchronized (resolvers) {
            snapshot = List.copyOf(resolvers);
        }
        // Longest prefix first, already sorted at registration.
        for (Owned<Map.Entry<String, PlaceholderResolver>> r : snapshot) {
            String prefix = r.value().getKey();
            if (key.length() <= prefix.length()
                    || !key.regionMatches(true, 0, prefix, 0, prefix.length())) continue;
            try {
                String v = r.value().getValue().resolve(viewer, context, key.substring(prefix.length()));
                // A prefix is not an exclusive claim: let the next one answer.
                if (v == null) continue;
                return v;
            } catch (RuntimeException e) {
                warnOnce("Placeholder " + key + " from " + r.owner().getName() + " threw " + e);
            }
        }
        return null;
    }

    /**
     * The rows a dialog repeats over: the dialog's own list of that name, then a
     * registered provider's, then a built-in one.
     */
    public List<Map<String, String>> rows(String list, Scope scope) {
        Defs.DialogDef def = dialogs.get(scope.dialogId);
        if (def != null && def.lists().containsKey(list)) {
            return def.lists().get(list);
        }
        Owned<ListProvider> provider = lists.get(list.toLowerCase(Locale.ROOT));
        if (provider != null) {
            try {
                List<Map<String, String>> rows =
                    provider.value().rows(scope.viewer, scope);
                return rows == null ? List.of() : rows;
            } catch (RuntimeException e) {
                warnOnce("List " + list + " from " + provider.owner().getName() + " threw " + e);
                return List.of();
            }
        }
        // Built in last, so nothing a plugin registered is shadowed by them.
        List<Map<String, String>> builtIn = BuiltInLists.rows(list, scope);
        if (builtIn != null) return builtIn;
        warnOnce(scope.dialogId + " repeats over a list called " + list
            + ", which nothing provides");
        return List.of();
    }

    /** Whether the host has offered an item under this name. */
    public boolean hasItem(String name) {
        return items.containsKey(name);
    }

    /** A copy of the item a host offered under this name, or null. */
    public ItemStack providedItem(String name, String argument, Scope scope) {
        Owned<ItemProvider> provider = items.get(name);
        if (provider == null) return null;
        try {
            ItemStack stack = provider.value().item(scope.viewer, scope, argument);
            return stack == null || stack.getType().isAir() ? null : stack.clone();
        } catch (RuntimeException e) {
            warnOnce("Item " + name + " from " + provider.owner().getName() + " threw " + e);
            return null;
        }
    }

    /** The handler registered for a custom action tag, or null. */
    public ActionHandler customAction(String tag) {
        Owned<ActionHandler> h = customActions.get(tag);
        return h == null ? null : h.value();
    }

    /** Run actions against a context, reusing the engine's own pipeline. */
    public void run(ClickCtx ctx, List<String> list) {
        actions.run(ctx, list, 0);
    }

    /** Record a session for a player as the one on screen. */
    public void remember(Player player, Session session) {
        sessions.put(player.getUniqueId(), session);
        onScreen(player, session);
    }

    /** Look up the active session for a player, for the API. */
    Session session(Player player) {
        return sessions.get(player.getUniqueId());
    }

    @Override
    public boolean open(Player player, String dialogId, Map<String, String> values) {
        if (player == null || !player.isOnline()) return false;
        // On Folia the open is moved onto the player's own thread.
        if (Tasks.folia() && !Tasks.owns(player)) {
            // Before the hop, the id is checked against what is loaded, so the return value still
            // says whether the dialog exists.
            String known = dialogId.toLowerCase(Locale.ROOT);
            if (!drawn.has(known) && !dialogs.containsKey(known)) return false;
            Tasks.on(plugin, player, () -> open(player, dialogId, values));
            return true;
        }
        String id = dialogId.toLowerCase(Locale.ROOT);
        // Drawn dialogs open through their own path, with nothing marked untrusted.
        if (drawn.has(id)) return drawn.open(player, id, values, Set.of());
        if (!dialogs.containsKey(id)) return false;
        return show(player, new Session(player.getUniqueId(), id,
            values == null ? Map.of() : values, Set.of(), null), false);
    }

    @Override
    public void close(Player player) {
        // The session is dropped before the close, so refresh and current see nothing once the
        // close event fires.
        sessions.remove(player.getUniqueId());
        closeDialog(player, DialogCloseEvent.Reason.PLUGIN, null);
    }

    @Override
    public boolean refresh(Player player) {
        Session s = sessions.get(player.getUniqueId());
        if (s == null) return false;
        // Shows a copy of the session as a reopen, keeping its values and their trust.
        return show(player, s.with(s.values, s.untrusted), true);
    }

    @Override
    public Optional<String> current(Player player) {
        Session s = sessions.get(player.getUniqueId());
        return s == null ? Optional.empty() : Optional.of(s.dialogId);
    }

    @Override
    public Map<String, String> values(Player player) {
        Session s = sessions.get(player.getUniqueId());
        return s == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(s.values));
    }

    @Override
    public Set<String> ids() {
        // With no drawn dialogs, the loaded map's key set is returned as a read-only view instead
        // of being copied.
        if (drawn.ids().isEmpty()) return Collections.unmodifiableSet(dialogs.keySet());
        Set<String> all = new LinkedHashSet<>(dialogs.keySet());
        all.addAll(drawn.ids());
        return Collections.unmodifiableSet(all);
    }

    @Override
    public Optional<DialogInfo> info(String dialogId) {
        Defs.DialogDef d = dialogs.get(dialogId.toLowerCase(Locale.ROOT));
        if (d == null) return Optional.empty();
        return Optional.of(new DialogInfo(d.id(), d.source(), Optional.ofNullable(d.command()),
            Optional.ofNullable(d.permission()),
            d.args(),
            d.inputs().stream().map(Defs.InputDef::key).toList()));
    }

    @Override
    public boolean canOpen(Player player, String dialogId) {
        // Both the drawn lookup and the file lookup below lower-case the id.
        if (drawn.has(dialogId)) {
            return drawn.get(dialogId).map(d ->
                d.permission() == null || player.hasPermission(d.permission())).orElse(false);
        }
        Defs.DialogDef d = dialogs.get(dialogId.toLowerCase(Locale.ROOT));
        return d != null && (d.permission() == null || player.hasPermission(d.permission()));
    }

    // ---- folders, registries, actions --------------------------------------

    @Override
    public void registerFolder(Plugin owner, String namespace, File folder) {
        String ns = namespace.toLowerCase(Locale.ROOT);
        if (!ns.matches("[a-z0-9_.\\-]+")) {
            throw new IllegalArgumentException("namespace must be a-z, 0-9, _ . -");
        }
        // A namespace has one folder. Registering it again replaces the earlier folder, whichever
        // plugin owned it.
        folders.removeIf(f -> ns.equals(f.namespace()));
        folders.add(new Folder(owner, ns, folder));
        // Each registration reloads everything at once, so the new dialogs are live when this
        // returns.
        load();
    }

    @Override
    public boolean installDrawn(Plugin owner, String namespace) {
        String ns = namespace.toLowerCase(Locale.ROOT);
        // The namespace becomes a folder name, so it is checked first.
        if (!ns.matches("[a-z0-9_.\\-]+") || ns.equals("samples")) {
            throw new IllegalArgumentException("namespace must be a-z, 0-9, _ . - and not samples");
        }
        final boolean changed;
        try {
            changed = DrawnInstall.install(owner, ns,
                new File(drawn.folder(), ns).toPath());
        } catch (IOException e) {
            plugin.getLogger().warning(owner.getName()
                + "'s drawn dialogs could not be installed: " + e.getMessage());
            return false;
        }
        if (changed) {
            plugin.getLogger().info("Installed " + owner.getName() + " "
                + owner.getDescription().getVersion()
                + "'s drawn dialogs into drawn/" + ns + "/.");
            // The reload happens only when the install changed something. An up-to-date install
            // costs no reload.
            reload();
        }
        return changed;
    }

    // ---- field state and pictures ------------------------------------------

    @Override
    public Optional<String> setting(Player player, String name) {
        return drawn.setting(player, name);
    }

    @Override
    public boolean setSetting(Player player, String name, String value) {
        return drawn.setSetting(player, name, value);
    }

    @Override
    public boolean registerContainer(Plugin owner, String name, DialogContainer container) {
        if (owner == null || name == null || container == null) return false;
        // The name is recorded as owned only if the drawn side accepted the container, so
        // unregister frees only containers it actually holds.
        if (!drawn.container(name, container)) return false;
        containerOwners.put(name, owner);
        return true;
    }

    @Override
    public boolean registerItem(Plugin owner, String name, ItemProvider provider) {
        if (owner == null || provider == null || !Renderer.isItemName(name)) return false;
        items.put(name, new Owned<>(owner, provider));
        return true;
    }

    @Override
    public boolean set(Player player, String key, String value) {
        Session s = player == null || key == null ? null : sessions.get(player.getUniqueId());
        if (s == null) return false;
        if (value == null) s.values.remove(key);
        else s.values.put(key, value);
        // A value a plugin set is trusted.
        s.untrusted.remove(key);
        return true;
    }

    @Override
    public void registerDialog(Plugin owner, String dialogId, ConfigurationSection definition) {
        String id = dialogId.toLowerCase(Locale.ROOT);
        // The colon is checked here, which load relies on when it splits off the namespace.
        if (!id.contains(":"))
            throw new IllegalArgumentException("a dialog id is namespace:name");
        codeDialogs.put(id, new CodeDialog(owner, id, definition));
        load();
    }

    @Override
    public void registerAction(Plugin owner, String tag, ActionHandler handler) {
        // A tag is stored lower-cased with its brackets removed, so "[Give]" and "give" name the
        // same handler.
        customActions.put(tag.toLowerCase(Locale.ROOT).replace("[", "").replace("]", ""),
            new Owned<>(owner, handler));
    }

    @Override
    public void registerPlaceholders(Plugin owner, String prefix, PlaceholderResolver resolver) {
        synchronized (resolvers) {
            // Prefixes that differ only in case replace each other, which matches the case-blind
            // matching in resolvePlaceholder.
            resolvers.removeIf(r -> r.value().getKey().equalsIgnoreCase(prefix));
            resolvers.add(new Owned<>(owner, Map.entry(prefix, resolver)));
            // Longest first, so a longer prefix is tried before a shorter one it starts with.
            resolvers.sort((a, b) -> b.value().getKey().length() - a.value().getKey().length());
        }
    }

    @Override
    public void registerList(Plugin owner, String name, ListProvider provider) {
        lists.put(name.toLowerCase(Locale.ROOT), new Owned<>(owner, provider));
    }

    @Override
    public void unregister(Plugin owner) {
        // The main folder has a null namespace, so it is never removed, even for its own plugin.
        boolean dialogsChanged = folders.removeIf(f -> f.owner() == owner && f.namespace() != null);
        dialogsChanged |= codeDialogs.values().removeIf(c -> c.owner() == owner);
        customActions.values().removeIf(o -> o.owner() == owner);
        lists.values().removeIf(o -> o.owner() == owner);
        items.values().removeIf(o -> o.owner() == owner);
        // Each container is cleared on the drawn side before its entry is removed.
        containerOwners.entrySet().removeIf(owned -> {
            if (owned.getValue() != owner) return false;
            drawn.container(owned.getKey(), null);
            return true;
        });
        synchronized (resolvers) {
            resolvers.removeIf(o -> o.owner() == owner);
        }
        // Reload so the owner's dialogs are gone.
        if (dialogsChanged && plugin.isEnabled()) load();
    }

    @Override
    public String escape(String untrusted) {
        return untrusted == null ? "" : Text.MM.escapeTags(untrusted);
    }

    @Override
    public String textJson(Player viewer, String miniMessage, Map<String, String> values) {
        Scope scope = new Scope(this, viewer, "", new LinkedHashMap<>(values == null ? Map.of() : values),
            Set.of(), null, null);
        return Text.json(miniMessage, scope).toString();
    }

    @Override
    public void reload() {
        load();
        // After the reload, so a listener sees the dialogs just loaded.
        Bukkit.getPluginManager().callEvent(new DialogEngineReloadEvent(dialogs.size()));
    }

    OpenCommands commands() { return commands; }

    /** All loaded dialogs. */
    public Map<String, Defs.DialogDef> all() { return dialogs; }
}
