package ai.resourcepack.dialogs.core.quick;

import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.Session;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.core.yaml.Defs;
import ai.resourcepack.dialogs.core.yaml.Renderer;
import ai.resourcepack.dialogs.libs.common.quick.JoinCopies;
import ai.resourcepack.dialogs.libs.common.quick.QuickActionPack;
import ai.resourcepack.dialogs.libs.common.quick.StandIn;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogPackets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Puts dialogs on the Quick Actions key (G).
 *
 * <p>A datapack of launchers is written for every dialog on the key. Where the server
 * can give each player their own copy (see {@link JoinCopies}), a joining player gets
 * the dialogs themselves, drawn for them, instead of the launchers.
 */
public final class QuickActions {

    /** The name of the generated datapack. */
    private static final String PACK = "dialogengine_quick";
    private static final String NAMESPACE = "dialogengine";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}]*}");

    private final Engine engine;

    /** The dialogs that open from G, by the namespaced id that opens them. */
    private volatile Map<String, Defs.DialogDef> onKey = Map.of();

    /** Installed the first time a dialog that can go on the key directly is put on it. */
    private volatile JoinCopies copies;
    private boolean installTried;

    /**
     * What each open was drawn with: the click behaviour of the dialog the player
     * actually has.
     */
    private final Map<UUID, Map<Long, Defs.After>> sentAs = new ConcurrentHashMap<>();
    /** Drawing tokens for quick copies. They are negative and count down. */
    private final AtomicLong pins = new AtomicLong();

    public QuickActions(Engine engine) {
        this.engine = engine;
        engine.clicks().onQuick(this::launch);
    }

    public void load(Collection<Defs.DialogDef> dialogs) {
        Map<String, Defs.DialogDef> next = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        for (Defs.DialogDef d : dialogs) {
            if (d.quick() == null) {
                continue;
            }
            String path = "dialogengine:quick/" + path(d.id());
            String launcher = launcher(d).toString();
            // Leave off any dialog whose launcher the game would refuse to read.
            String refused = DialogPackets.refusal(launcher);
            if (refused != null) {
                engine.plugin().getLogger().warning(d.id()
                        + " is left off the Quick Actions key: the game will not read its "
                        + "launcher (" + refused + ")");
                continue;
            }
            next.put(path, d);
            files.put(path, launcher);
        }
        // A frozen copy is published in one write, so readers on other threads see either the old
        // map or the new one, never a map half filled.
        this.onKey = Map.copyOf(next);

        // With no world loaded there is nowhere to write the datapack, so only the in-memory map
        // changes.
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            return;
        }
        try {
            boolean changed = QuickActionPack.write(worlds.get(0), PACK,
                    "Dialog Engine quick actions. Generated; edits are overwritten.", files);
            if (changed) {
                engine.plugin().getLogger().info(files.isEmpty()
                        ? "Nothing is on the Quick Actions key any more. That takes effect "
                                + "when the server next restarts."
                        : "The Quick Actions key (G) now opens "
                                + String.join(", ", next.values().stream()
                                        .map(Defs.DialogDef::id).toList())
                                + ". That takes effect when the server next restarts.");
            }
        } catch (IOException | RuntimeException e) {
            engine.plugin().getLogger().log(Level.WARNING,
                    "Could not write the quick actions datapack", e);
        }

        // Tells the drawn pack whether any dialog it draws can go on the key directly, so it knows
        // whether quick copies will be asked of it.
        engine.drawnPack.onKey(next.values().stream()
                .anyMatch(d -> engine.drawn.has(d.id()) && directable(d)));

        boolean direct = next.values().stream().anyMatch(this::directable);
        // The install is tried once for the life of this object; a later load with direct dialogs
        // does not retry it, even if the first try returned null.
        if (!direct || installTried) {
            return;
        }
        installTried = true;
        copies = JoinCopies.install(engine.plugin());
        if (copies == null) {
            engine.plugin().getLogger().info("This server cannot give each player their own "
                    + "copy of a quick action (that needs Paper), so the Quick Actions key "
                    + "opens a launcher for every dialog on it.");
        }
    }

    /**
     * Draws a joining player's own copies of the dialogs on the key. If that fails,
     * they get the launchers.
     */
    public void prepare(UUID player, String name) {
        // Read once: a shutdown while this waits for the draw clears the field.
        JoinCopies copies = this.copies;
        // Without per-player copies, or with nothing directable, the joining player keeps the
        // launchers from the datapack.
        if (copies == null || onKey.values().stream().noneMatch(this::directable)) {
            return;
        }
        Map<String, String> drawn;
        try {
            // Draw on the global thread and wait up to five seconds for the result.
            CompletableFuture<Map<String, String>> later = new CompletableFuture<>();
            Tasks.global(engine.plugin(), () -> {
                try {
                    later.complete(draw(player, name));
                } catch (RuntimeException e) {
                    later.completeExceptionally(e);
                }
            });
            // Blocks the joining thread for at most five seconds; a timeout, an interruption or a
            // failure in draw all fall back to the launchers.
            drawn = later.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            engine.warnOnce("Could not draw a joining player's quick actions in time, so they get "
                    + "the launcher: " + e);
            return;
        }

        // A copy the game refuses falls back to the launcher.
        copies.put(player, drawn).forEach((id, why) -> {
            // A reload since the draw may have taken the dialog off the key.
            Defs.DialogDef d = onKey.get(id);
            engine.warnOnce("The Quick Actions key opens the launcher for " + (d == null ? id : d.id())
                    + ": the game will not read it as drawn (" + why + ")");
        });

        // Drop what was drawn if the player never finished joining.
        Tasks.globalLater(engine.plugin(), () -> {
            if (Bukkit.getPlayer(player) == null) {
                forget(player);
            }
        }, 1200L);
    }

    /**
     * Runs on the global thread; fills sentAs with the click behaviour of each drawn copy under
     * its token, and returns JSON by key path.
     */
    private Map<String, String> draw(UUID player, String name) {
        // Clear whatever is left from an earlier draw.
        engine.clicks().forgetPinned(player);
        engine.drawn.forgetQuick(player);
        sentAs.remove(player);

        // The player is still joining, so the dialogs are drawn for a stand-in.
        Player standIn = StandIn.of(player, name);
        Map<String, String> out = new LinkedHashMap<>();
        // Concurrent because launch and sentAs lookups may read it from other threads once it is
        // published.
        Map<Long, Defs.After> after = new ConcurrentHashMap<>();
        onKey.forEach((id, d) -> {
            if (!directable(d)) {
                return;
            }
            try {
                if (engine.drawn.has(d.id())) {
                    String json = engine.drawn.drawQuick(standIn, d.id());
                    if (json == null) {
                        return;
                    }
                    JsonObject dialog = JsonParser.parseString(json).getAsJsonObject();
                    if (d.quick().label() != null) {
                        dialog.add("external_title", label(d));
                    } else if (!dialog.has("external_title") && dialog.has("title")) {
                        dialog.add("external_title", dialog.get("title").deepCopy());
                    }
                    out.put(id, dialog.toString());
                    return;
                }
                // Tokens for quick copies count down from -1 (-1, -2, ...), so they never collide
                // with the non-negative tokens of ordinary opens.
                long token = -pins.incrementAndGet();
                Session session = new Session(player, d.id(), d.defaults(), Set.of(), null);
                Renderer.Drawn drawn = engine.renderer().draw(d, session, standIn, token);
                JsonObject dialog = drawn.dialog();
                if (d.quick().label() != null) {
                    dialog.add("external_title", label(d));
                } else if (!dialog.has("external_title")) {
                    // Without a label, the key shows the dialog's own title.
                    dialog.add("external_title", dialog.get("title").deepCopy());
                }
                after.put(token, drawn.after());
                out.put(id, dialog.toString());
            } catch (RuntimeException e) {
                engine.warnOnce("Could not draw " + d.id()
                        + " for the Quick Actions key, so it opens the launcher: " + e);
            }
        });
        // Replaced even when nothing was drawn, so a stale map from an earlier draw does not
        // survive.
        sentAs.put(player, after);
        return out;
    }

    /** What the quick copy with this drawing token was drawn with, or {@code otherwise}. */
    public Defs.After sentAs(UUID player, long drawing, Defs.After otherwise) {
        Map<Long, Defs.After> mine = sentAs.get(player);
        Defs.After after = mine == null ? null : mine.get(drawing);
        return after == null ? otherwise : after;
    }

    public void forget(UUID player) {
        sentAs.remove(player);
        engine.drawn.forgetQuick(player);
        if (copies != null) {
            copies.forget(player);
        }
    }

    public void shutdown() {
        if (copies != null) {
            copies.close();
        }
        // Cleared after close so prepare and forget do nothing afterwards; installTried stays set,
        // so load will not install again.
        copies = null;
        sentAs.clear();
    }

    /**
     * Opens the dialog a launcher stands for, on the player's own thread.
     */
    private void launch(Player player, String dialogId) {
        Tasks.on(engine.plugin(), player, () -> {
            if (!player.isOnline()) {
                return;
            }
            // Only dialogs still on the key are opened; a launcher left over from an earlier pack
            // closes instead.
            boolean onIt = onKey.values().stream().anyMatch(d -> d.id().equals(dialogId));
            if (!onIt || !engine.allowClick(player)
                    || !engine.openAsPlayer(player, dialogId, Map.of(), Set.of(), null)) {
                // The dialog could not be opened, so close the launcher.
                engine.closeDialog(player);
            }
        });
    }

    /** Whether the dialog itself, rather than a launcher, can go on the key. */
    private boolean directable(Defs.DialogDef d) {
        // A dialog needing a permission or given as raw JSON always goes through a launcher, which
        // asks the server to open it.
        return !d.quick().launcher() && d.permission() == null && d.json() == null;
    }

    /**
     * A notice whose button asks the server to open the dialog it stands for.
     */
    private JsonObject launcher(Defs.DialogDef d) {
        JsonObject additions = new JsonObject();
        additions.addProperty("dialog", d.id());

        JsonObject action = new JsonObject();
        // The custom action sends its id and additions to the server, which calls launch with the
        // dialog id.
        action.addProperty("type", "minecraft:dynamic/custom");
        action.addProperty("id", "dialogengine:quick");
        action.add("additions", additions);

        JsonObject button = new JsonObject();
        button.add("label", Text.json(Text.MM.deserialize(engine.message("quick-open", "Open"))));
        button.add("action", action);

        JsonObject dialog = new JsonObject();
        dialog.addProperty("type", "minecraft:notice");
        JsonElement label = label(d);
        dialog.add("title", label);
        // The same element serves as title and external title; it is not changed afterwards, so
        // sharing it is harmless.
        dialog.add("external_title", label);
        dialog.add("action", button);
        dialog.addProperty("after_action", "none");
        dialog.addProperty("pause", false);
        return dialog;
    }

    /**
     * The entry's label on the key: the quick label, else the external title, else
     * the title.
     */
    private static JsonElement label(Defs.DialogDef d) {
        // With all three null, source is null and the label falls back to the id.
        String source = d.quick().label() != null ? d.quick().label()
                : d.externalTitle() != null ? d.externalTitle() : d.title();
        // Placeholders cannot be filled here, so they are dropped; a label left blank
        // falls back to the dialog's id.
        if (Text.isJson(source)) {
            return Text.json(Text.parse(source));
        }
        String plain = PLACEHOLDER.matcher(source == null ? "" : source)
                .replaceAll("").replaceAll("\\s{2,}", " ").trim();
        if (Platform.plain(Text.MM.deserialize(plain)).isBlank()) {
            // The id is escaped so that any tag-like text in it shows as written rather than as
            // formatting.
            plain = Text.MM.escapeTags(d.id());
        }
        return Text.json(Text.MM.deserialize(plain));
    }

    static String path(String id) {
        // Example: "Shop:Main Menu" becomes "shop/main_menu"; ".." becomes "_" so the path cannot
        // climb out of the quick folder.
        return id.toLowerCase(Locale.ROOT).replace(':', '/')
                .replaceAll("[^a-z0-9_./-]", "_").replace("..", "_");
    }
}
