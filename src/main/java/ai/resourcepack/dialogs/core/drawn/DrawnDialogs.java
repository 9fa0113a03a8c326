package ai.resourcepack.dialogs.core.drawn;

import ai.resourcepack.dialogs.api.DialogContainer;
import ai.resourcepack.dialogs.api.event.DialogClickEvent;
import ai.resourcepack.dialogs.api.event.DialogCloseEvent;
import ai.resourcepack.dialogs.api.event.DialogSettingChangeEvent;
import ai.resourcepack.dialogs.api.event.DialogSlotMoveEvent;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.Session;
import ai.resourcepack.dialogs.core.click.ClickCtx;
import ai.resourcepack.dialogs.core.command.OpenCommands;
import ai.resourcepack.dialogs.core.placeholder.Papi;
import ai.resourcepack.dialogs.core.placeholder.Scope;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.core.yaml.Defs;
import ai.resourcepack.dialogs.libs.common.quick.StandIn;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogBars;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogConditions;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogFeatures;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogItems;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogPlaceholders;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogRows;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogSlots;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogSorts;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogVariables;
import ai.resourcepack.dialogs.libs.dialogruntime.Placeholders;
import ai.resourcepack.dialogs.libs.dialogruntime.SlotContainer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Dialogs drawn in Studio, stored under {@code drawn/<namespace>/<dialog>/} as a {@code dialogs.json}
 * beside the {@code dialog.yml} that carries their actions.
 *
 * <p>Each page's clicks are rewritten to run those actions. The screen a player has up, and the one-time
 * nonce its action clicks carry, are remembered per player.</p>
 */
public final class DrawnDialogs {

    private static final Gson GSON = new Gson();

    private final Engine engine;
    private DialogVariables variables;

    // ---- parsed definitions -------------------------------------------------------------------------

    /** A drawn dialog: {@code id} {@code namespace:name}, its pages' Minecraft JSON, the commands to run. */
    public record Drawn(String id, File dir, String first, Map<String, String> pages, Map<String, Set<String>> vars,
                        String command, String permission, List<List<String>> actions,
                        /** Pages whose buttons answer, but keep the dialog open: {@code after_action:"none"}. */
                        Set<String> staysUp,
                        /** Pages that wait for a response: {@code wait_for_response}. */
                        Set<String> waits,
                        /** Pages with {@code after_action:"none"} that also close after a click. */
                        Set<String> seamless,
                        /** This dialog as the engine's own {@link Defs.DialogDef}. */
                        Defs.DialogDef def,
                        /** Click sounds read from the drawing, by page. */
                        Map<String, PageSounds> sounds,
                        /** Custom-item names to sprite numbers, from each page's {@code itemIcons}. */
                        Map<String, Integer> itemIcons,
                        /** Every row named by each page's buttons. */
                        Map<String, Set<String>> rowNames,
                        /** Each variable's fallback, from the first page that declares one. */
                        Map<String, String> defaults) {

        /** What pressing a button on the page currently up does, judged by the page that is there. */
        Defs.After answering(String page) {
            // Seamless is checked first because a seamless page was also written with after_action
            // "none", and would otherwise read as one that stays up.
            if (seamless.contains(page)) return Defs.After.SEAMLESS;
            if (waits.contains(page)) return Defs.After.WAIT_FOR_RESPONSE;
            return staysUp.contains(page) ? Defs.After.NONE : Defs.After.CLOSE;
        }
    }

    /** A click sound read from the drawing. An empty key is a deliberately silent click. */
    public record ClickSound(String key, float volume, float pitch) {}

    /**
     * Click sounds for one visual page. The dialog sound is the fallback; command sounds are matched by
     * the same normalized command the drawn dialog itself runs.
     */
    public record PageSounds(ClickSound dialog, Map<String, ClickSound> clicks) {}

    /**
     * What is on a player's screen right now, and the one click it will take. Each click takes its own
     * nonce and clears it; a late retry finds no nonce, so it spends nothing and no button answers twice.
     */
    private record Shown(String drawn, String page, Session session, String nonce, boolean permitted, long at, boolean live, String json, Rows rows) {
        /** The same screen with its click spent: on screen, answering nothing. */
        Shown used() { return new Shown(drawn, page, session, null, permitted, at, live, json, rows); }
        /** Off the screen, with no click left. */
        Shown retired() { return new Shown(drawn, page, session, null, permitted, at, false, json, rows); }
    }

    private volatile Map<String, Drawn> dialogs = Map.of();
    private final Map<UUID, Shown> lastShown = new ConcurrentHashMap<>();
    // the drawn dialogs a player opened by typing their launch command, each under its own id and its
    // own nonce. Several are held at once, so none goes dead because another was opened after it.
    // Adopted only when a click proves its own line.
    private record Copy(String page, String source, Session session, String nonce, String json, Rows rows) {}
    private final Map<UUID, Map<String, Copy>> quickCopies = new ConcurrentHashMap<>();

    /** A page's rows as drawn: what each showed, and which of them the player typed. */
    record Rows(Map<String, String> values, Set<String> typed) {
        static final Rows NONE = new Rows(Map.of(), Set.of());
    }

    private final List<Command> commands = new ArrayList<>();
    /** What went wrong reading the drawn dialogs, one line each. */
    public final List<String> problems = new ArrayList<>();
    /** Drawn dialogs whose files no longer match their definitions: {@code id -> folder}. */
    private final Map<String, File> stale = new LinkedHashMap<>();
    /** Dialogs being redrawn now, so a second reload cannot start two on one folder. */
    private final Set<String> redrawing = ConcurrentHashMap.newKeySet();
    /** The sender whose reload noted the stale dialogs, to be told how the redraw went. */
    private CommandSender notify;
    private DialogSlots<String> slots;

    public DrawnDialogs(Engine engine) {
        this.engine = engine;
    }

    private synchronized DialogSlots<String> slots() {
        if (slots == null) {
            slots = new DialogSlots<>(engine.plugin());
            // A listener may cancel a slot move; with no listener every move goes ahead.
            slots.gate((player, dialog, from, to, moving, onto) -> {
                // Without listeners no event is built, and no item stacks are cloned for every
                // move.
                if (DialogSlotMoveEvent.getHandlerList()
                        .getRegisteredListeners().length == 0) return true;
                var event = new DialogSlotMoveEvent(player, dialog,
                        from, to, moving == null ? null : moving.clone(), onto == null ? null : onto.clone());
                Bukkit.getPluginManager().callEvent(event);
                return !event.isCancelled();
            });
        }
        return slots;
    }
    /** A dialog's slot key: its id in lower case. */
    private static String slotKey(String id) { return id.toLowerCase(Locale.ROOT); }

    /** The players' stored settings, made on first use. */
    private synchronized DialogVariables variables() {
        if (variables == null) variables = new DialogVariables(engine.plugin());
        return variables;
    }

    /** The value of a setting, for any dialog to read. */
    public Optional<String> setting(Player player, String name) {
        return variables().get(player, name);
    }

    /** Write a setting from a modifier. A null value clears it. */
    public boolean setSetting(Player player, String name, String value) {
        if (player == null || name == null) return false;
        if (value == null) {
            variables().clear(player, name);
            return true;
        }
        return variables().set(player, name, value);
    }

    /** Register an API container under {@code name} for the dialogs' slots. */
    public boolean container(String name, DialogContainer container) {
        return slots().register(name, container == null ? null : new SlotContainer() {
            @Override public Inventory inventory(Player viewer) { return container.inventory(viewer); }
            @Override public boolean mayTake(Player viewer, int slot, ItemStack stack) { return container.mayTake(viewer, slot, stack); }
            @Override public boolean mayPlace(Player viewer, int slot, ItemStack stack) { return container.mayPlace(viewer, slot, stack); }
            @Override public void changed(Player viewer) { container.changed(viewer); }
        });
    }

    /** The value of a setting, falling back to the default any drawn dialog declares for it. */
    public Optional<String> settingOrDefault(Player player, String name) {
        Optional<String> own = setting(player, name);
        return own.isPresent() ? own : defaultOf(name);
    }

    /** Every setting a dialog declares, exactly as a click carries them: its own value first, else the default. */
    public Map<String, String> settings(Player player, String id) {
        Drawn d = id == null ? null : dialogs.get(id.toLowerCase(Locale.ROOT));
        if (d == null || d.vars().isEmpty()) return Map.of();
        Map<String, String> out = new LinkedHashMap<>();
        for (String name : d.vars().keySet()) {
            Optional<String> value = setting(player, name);
            if (value.isEmpty()) value = Optional.ofNullable(d.defaults().get(name));
            if (value.isEmpty()) value = defaultOf(name);
            value.ifPresent(v -> out.put(name, v));
        }
        return Collections.unmodifiableMap(out);
    }

    /** The first default any drawn dialog declares for {@code name}. */
    public Optional<String> defaultOf(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (Drawn d : dialogs.values()) {
            String value = d.defaults().get(key);
            if (value != null) return Optional.of(value);
        }
        return Optional.empty();
    }

    /** Whether any drawn dialog names this as a setting, so a tag for it is never reported as missing. */
    public boolean declares(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        for (Drawn d : dialogs.values()) if (d.vars().containsKey(key)) return true;
        return false;
    }

    public File folder() { return new File(engine.plugin().getDataFolder(), "drawn"); }

    public void load() {
        Map<String, Drawn> next = new LinkedHashMap<>();
        problems.clear();
        stale.clear();
        // Each dialog's moved sprites, read once for all.
        var moves = DrawnGlyphs.moves(folder());
        File[] namespaces = folder().listFiles(File::isDirectory);
        if (namespaces != null) for (File ns : namespaces) {
            File[] names = ns.listFiles(File::isDirectory);
            if (names == null) continue;
            for (File dir : names) {
                String id = ns.getName().toLowerCase(Locale.ROOT) + ":" + dir.getName().toLowerCase(Locale.ROOT);
                try {
                    DrawnFiles.read(dir.toPath());
                    // A folder whose dialog.yml no longer matches its definitions: redraw it.
                    if (DrawnFiles.stale(dir.toPath())) stale.put(id, dir);
                    // Drawn in the default font where the namespace ships none: redraw it too.
                    else if (!DrawnInstall.shipped(ns.toPath()) && DrawnFiles.inDefaultFont(dir.toPath()))
                        stale.put(id, dir);
                    // Moved sprites are keyed by the folder names as written, not the lower-cased
                    // id.
                    Drawn d = read(id, dir, moves.get(ns.getName() + "/" + dir.getName()));
                    if (d != null) next.put(id, d);
                } catch (Exception e) {
                    // One bad folder is recorded and skipped, so the others still load.
                    problems.add("drawn/" + ns.getName() + "/" + dir.getName() + ": " + e.getMessage());
                }
            }
        }
        // The whole map is swapped in at once, so readers of the volatile field see either the old
        // set or the new one, never a half-read one.
        dialogs = Collections.unmodifiableMap(next);
        unknownOpens();
        registerCommands();
    }

    /** The actions that open a dialog, short or written out ({@code [open]} and {@code [dialog]}). */
    private static final Pattern OPEN_ACTION = Pattern.compile(
            "^\\[(?:open|dialog)]\\s+(\\S+).*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Features a drawn page may require that Dialog Engine can show. Anything else is warned about. */
    @SuppressWarnings("serial")
    static final Set<String> FEATURES = Set.copyOf(new HashSet<String>(DialogFeatures.DRAWING) {{
        // These names are added to the drawing features, so pages requiring them are not warned
        // about.
        addAll(List.of(DialogFeatures.PAGES, DialogFeatures.CONSOLE, DialogFeatures.RUN, DialogFeatures.SETTINGS,
            DialogFeatures.CLOSE_AFTER_CLICK, DialogFeatures.QUICK_ACTION));
    }});

    /** A sound event name, with or without its namespace. */
    private static final Pattern SOUND_EVENT = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]{1,200}");

    /** A dialog id, with or without its namespace. */
    private static final Pattern DIALOG_ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /**
     * Report every click that opens a dialog Dialog Engine does not have, once per target and dialog.
     *
     * <p>Targets with placeholders are left to the click, which names the dialog once it has filled
     * them in.</p>
     */
    private void unknownOpens() {
        for (Drawn d : dialogs.values()) {
            Set<String> said = new LinkedHashSet<>();
            for (List<String> list : d.actions) {
                for (String action : list) {
                    Matcher m = OPEN_ACTION.matcher(action.trim());
                    if (!m.matches()) continue;
                    String target = m.group(1);
                    // A target with a placeholder is named only once a click fills it in, so it
                    // cannot be checked at load.
                    if (target.contains("{") || target.contains("%") || target.contains("$(")) continue;
                    if (engine.has(engine.resolve(target, d.def.namespace()))) continue;
                    // Each target is reported once per dialog, however many clicks open it.
                    if (!said.add(target)) continue;
                    problems.add("drawn/" + d.id.replace(':', '/') + ": a click opens \"" + target
                            + "\", which is none of Dialog Engine's dialogs (see /de list); pressing it says so");
                }
            }
        }
    }

    /** The quick action in {@code spec}, whichever key Studio wrote it under. */
    static Defs.QuickAction quickAction(Map<String, Object> spec, String id) {
        if (spec == null) return null;
        Object q = spec.containsKey("quickAction") ? spec.get("quickAction") : spec.get("quick-action");
        if (q == null || Boolean.FALSE.equals(q) || "false".equals(q)) return null;
        // A launcher, named as the value itself or by a map's launcher flag or mode.
        boolean launcher = "launcher".equals(q) || q instanceof Map<?, ?> m
                && (Boolean.TRUE.equals(m.get("launcher")) || "launcher".equals(m.get("mode")));
        // A map may name the label straight; otherwise it is the dialog's own title.
        String label = q instanceof Map<?, ?> m && m.get("label") instanceof String l ? l
                : spec.get("title") instanceof String t ? t : null;
        return new Defs.QuickAction(launcher, label);
    }

    private Drawn read(String id, File dir, Map<Integer, Integer> move) throws Exception {
        File built = new File(dir, "dialogs.json");
        if (!built.isFile()) return null;
        JsonArray list = JsonParser.parseString(Files.readString(built.toPath(),
                StandardCharsets.UTF_8)).getAsJsonArray();
        // The dialog.yml names every command the dialog may send. A click that names another is refused:
        // it runs nothing.
        var spec = DrawnFiles.read(dir.toPath());
        Set<String> allowed = DrawnFiles.commands(spec);
        // Console and run commands, by their key.
        Map<String, String> consoles = DrawnFiles.consoleCommands(spec);
        Map<String, String> pages = new LinkedHashMap<>();
        Map<String, Set<String>> vars = new LinkedHashMap<>();
        Map<String, String> defaults = new LinkedHashMap<>();
        Set<String> staysUp = new LinkedHashSet<>();
        Set<String> waits = new LinkedHashSet<>();
        Set<String> seamless = new LinkedHashSet<>();
        List<List<String>> actions = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        Map<String, JsonObject> written = new LinkedHashMap<>();
        Map<String, Set<String>> rowNames = new LinkedHashMap<>();
        Map<String, Integer> itemIcons = new HashMap<>();
        String first = null;
        // The namespace is everything before the first colon of the id.
        String ns = id.substring(0, id.indexOf(':'));
        // Named once, here, whatever the page something lives on: one complaint per dialog says it.
        Set<String> lacking = new TreeSet<>();
        for (JsonElement e : list) {
            JsonObject page = e.getAsJsonObject();
            String studioId = "studio:" + page.get("id").getAsString().toLowerCase(Locale.ROOT);
            if (first == null) first = studioId;
            // What this page needs that Dialog Engine cannot show.
            if (page.get("requires") instanceof JsonArray requires) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : requires) if (name.isJsonPrimitive()) names.add(name.getAsString());
                lacking.addAll(DialogFeatures.missing(names, FEATURES));
            }
            JsonElement json = page.get("json");
            // after_action "none" keeps the page up, or is seamless with closeAfterClick;
            // "wait_for_response" waits for an answer.
            if (json instanceof JsonObject o && o.get("after_action") instanceof JsonElement a && a.isJsonPrimitive()) {
                boolean closes = page.get("closeAfterClick") instanceof JsonElement c
                        && (c.isJsonPrimitive() && c.getAsBoolean());
                // after_action "none" goes to seamless when closeAfterClick is true, else to
                // staysUp; other values leave the page closing on click.
                if ("none".equals(a.getAsString())) (closes ? seamless : staysUp).add(studioId);
                else if ("wait_for_response".equals(a.getAsString())) waits.add(studioId);
            }
            // The rewrite happens before sprites are moved and before the JSON is stored, so the
            // stored page and its row names already hold the dialogclick commands.
            json = rewrite(json, actions, allowed, consoles, refused, link -> opensHere(link, ns));
            // Move the page's sprites to their new places.
            if (move != null) json = DrawnGlyphs.movePage(json, move);
            pages.put(studioId, GSON.toJson(json));
            // Row names are read from the rewritten page, since they are found through its
            // "dialogclick act N" commands.
            rowNames.put(studioId, rowNames(pages.get(studioId), actions));
            written.put(studioId, page);
            // The sprite number each named item stands for.
            if (page.get("itemIcons") instanceof JsonObject icons) {
                for (var icon : icons.entrySet()) if (icon.getValue().isJsonPrimitive()
                        && icon.getValue().getAsJsonPrimitive().isNumber())
                    itemIcons.put(icon.getKey(), icon.getValue().getAsInt());
            }
            if (page.has("vars")) for (JsonElement v : page.getAsJsonArray("vars")) {
                String name = v.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT);
                Set<String> values = vars.computeIfAbsent(name, k -> new LinkedHashSet<>());
                for (JsonElement value : v.getAsJsonObject().getAsJsonArray("values")) values.add(value.getAsString());
                // The first fallback read for a variable is its default.
                if (v.getAsJsonObject().get("fallback") instanceof JsonElement f && f.isJsonPrimitive())
                    defaults.putIfAbsent(name, f.getAsString());
            }
        }
        // A dialogs.json with no pages gives no dialog at all.
        if (first == null) return null;
        if (!lacking.isEmpty())
            engine.plugin().getLogger().warning("The drawn dialog " + id + " needs what this Dialog Engine cannot do ("
                    + String.join(", ", lacking) + "). It opens without it: update Dialog Engine to show it as it was made.");
        for (String r : refused)
            problems.add("drawn/" + id.replace(':', '/') + ": a click runs \"" + r
                    + "\", which its dialog.yml does not have; that click does nothing");
        // A drawn dialog's command, opened simply by typing it.
        String command = null;
        String permission = null;
        if (spec != null) {
            if (spec.get("command") instanceof String c && !c.isBlank())
                command = c.replaceFirst("^/", "").toLowerCase(Locale.ROOT);
            if (spec.get("commandPermission") instanceof String c && !c.isBlank()) permission = c;
        }
        Defs.DialogDef def = new Defs.DialogDef(id, ns, "drawn/" + id.replace(':', '/') + "/dialog.yml", id,
                null, Defs.Type.MULTI_ACTION, 1, true, false, Defs.After.NONE,
                List.of(), List.of(), List.of(), null, Map.of(), command, List.of(), permission,
                List.of(), null, null, Map.of(), quickAction(spec, id), false);
        Map<String, PageSounds> sounds = new LinkedHashMap<>();
        written.forEach((studioId, page) -> {
            PageSounds s = pageSounds(page, actions, consoles);
            if (s != null) sounds.put(studioId, s);
        });
        return new Drawn(id, dir, first, pages, vars, command, permission, List.copyOf(actions),
                Set.copyOf(staysUp), Set.copyOf(waits), Set.copyOf(seamless), def,
                Collections.unmodifiableMap(sounds), Map.copyOf(itemIcons), Map.copyOf(rowNames),
                Map.copyOf(defaults));
    }

    /** A row's name: a key, an underscore and up to three digits, then optionally an underscore and more. */
    private static final Pattern ROW_NAME = Pattern.compile("^([A-Za-z0-9_]+?)_(\\d{1,3})(?:_([A-Za-z0-9_]+))?$");

    /** The row names this page's buttons' actions carry. */
    static Set<String> rowNames(String page, List<List<String>> actions) {
        Set<String> out = new LinkedHashSet<>();
        Matcher click = ACT_INDEX.matcher(page);
        while (click.find()) {
            int n;
            try { n = Integer.parseInt(click.group(1)); }
            catch (NumberFormatException e) { continue; }
            // An index outside the action list is ignored rather than failing the load.
            if (n < 0 || n >= actions.size()) continue;
            for (String action : actions.get(n)) {
                Matcher name = ACTION_NAME.matcher(action);
                while (name.find()) if (ROW_NAME.matcher(name.group(1)).matches()) out.add(name.group(1));
            }
        }
        return Set.copyOf(out);
    }

    /** Whether {@code rowName} is a row of one of the untrusted keys. */
    static boolean fromTyped(String rowName, Set<String> untrusted) {
        Matcher m = ROW_NAME.matcher(rowName);
        if (!m.matches()) return false;
        for (String key : untrusted) if (key.equalsIgnoreCase(m.group(1))) return true;
        return false;
    }

    /** Parse a page's click sounds, or {@code null} when it sets none. */
    static PageSounds pageSounds(JsonObject page, List<List<String>> actions) {
        return pageSounds(page, actions, Map.of());
    }

    static PageSounds pageSounds(JsonObject page, List<List<String>> actions,
                                 Map<String, String> consoles) {
        ClickSound dialog = page.get("clickSound") instanceof JsonObject o ? clickSound(o) : null;
        Map<String, ClickSound> clicks = new LinkedHashMap<>();
        if (page.get("clickSounds") instanceof JsonArray list) for (JsonElement e : list) {
            if (!(e instanceof JsonObject o) || !(o.get("command") instanceof JsonPrimitive c) || !c.isString()) continue;
            ClickSound sound = clickSound(o);
            String key = rewritten(c.getAsString(), actions, consoles);
            if (sound != null && key != null) clicks.putIfAbsent(key, sound);
        }
        return dialog == null && clicks.isEmpty() ? null : new PageSounds(dialog, Collections.unmodifiableMap(clicks));
    }

    static ClickSound clickSound(JsonObject o) {
        // A missing or non-text sound becomes an empty key, which means a silent click, not the
        // configured default.
        String key = o.get("sound") instanceof JsonPrimitive s && s.isString() ? s.getAsString().trim().toLowerCase(Locale.ROOT) : "";
        // A blank sound is a silent click; anything that is not a sound name is dropped.
        if (!key.isEmpty() && !SOUND_EVENT.matcher(key).matches()) return null;
        float volume = o.get("volume") instanceof JsonPrimitive v && v.isNumber() ? v.getAsFloat() : 0.25F;
        float pitch = o.get("pitch") instanceof JsonPrimitive p && p.isNumber() ? p.getAsFloat() : 1F;
        if (!Float.isFinite(volume)) volume = 0.25F;
        if (!Float.isFinite(pitch)) pitch = 1F;
        // Volume is clamped to 0 to 1 and pitch to 0.5 to 2; a volume of 3 plays at 1, a pitch of
        // 0.1 at 0.5, and NaN falls back to 0.25 and 1.
        return new ClickSound(key, Math.max(0, Math.min(1, volume)), Math.max(0.5F, Math.min(2, pitch)));
    }

    /** The key {@link #rewrite} gives {@code command}, or {@code null} when the dialog never sends it. */
    static String rewritten(String command, List<List<String>> actions) {
        return rewritten(command, actions, Map.of());
    }

    static String rewritten(String command, List<List<String>> actions, Map<String, String> consoles) {
        String bare = command.startsWith("/") ? command.substring(1) : command;
        Matcher m = ENGINE_CLICK.matcher(bare);
        // Page, var and slot clicks keep their arguments, so their key is the same text rewrite
        // gives them, without a slash.
        if (m.matches()) return "dialogclick " + m.group(2) + " " + m.group(3);
        Matcher console = CONSOLE_CLICK.matcher(bare);
        Matcher run = RUN_CLICK.matcher(bare);
        if (console.matches() || run.matches()) {
            List<String> list = console.matches() ? keyed(consoles, console.group(1), "console") : keyed(consoles, run.group(1), "player");
            // A console or run key the dialog.yml lacks yields an empty list, which is reported as
            // never sent rather than matched against the empty refused list.
            int n = list.isEmpty() ? -1 : actions.indexOf(list);
            return n < 0 ? null : "dialogclick act " + n;
        }
        // Any other command maps to the index of its parsed actions; a command the dialog refused
        // found no match, since its button points at the empty list instead.
        int n = actions.indexOf(actions(bare));
        return n < 0 ? null : "dialogclick act " + n;
    }

    /** Whether a click was written with {@code command}, whose placeholders stand for anything. */
    static boolean sameCommand(String held, String command) {
        String bare = command.startsWith("/") ? command.substring(1) : command;
        StringBuilder pattern = new StringBuilder();
        Matcher p = PLACEHOLDER.matcher(held);
        int at = 0;
        while (p.find()) {
            // Each {placeholder} in the held command matches any text lazily; everything else is
            // quoted literally, so "give {player} 1" matches "give Steve 1".
            pattern.append(Pattern.quote(held.substring(at, p.start()))).append(".*?");
            at = p.end();
        }
        pattern.append(Pattern.quote(held.substring(at)));
        return Pattern.compile(pattern.toString(), Pattern.DOTALL).matcher(bare).matches();
    }

    /** A {@code {placeholder}} inside a held command. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}]+}");

    /** Whether {@code link} is a Studio page, a dialog of this Dialog Engine, or a drawn one on disk. */
    private boolean opensHere(String link, String namespace) {
        // Studio's own page id.
        if (link.startsWith("studio:")) return true;
        String id = link.contains(":") ? link : namespace + ":" + link;
        if (engine.has(id)) return true;
        // A drawn dialog on disk whose definitions have not been read yet.
        int colon = id.indexOf(':');
        return new File(new File(new File(folder(), id.substring(0, colon)),
                id.substring(colon + 1)), "dialogs.json").isFile();
    }

    /**
     * Replace every command button's command with a click that runs its written actions, remembering
     * each action list in {@code actions} by its index. A {@code show_dialog} to a dialog of ours becomes
     * a click that opens it.
     */
    static JsonElement rewrite(JsonElement e, List<List<String>> actions, Set<String> allowed, List<String> refused) {
        return rewrite(e, actions, allowed, Map.of(), refused, link -> false);
    }

    /** As {@link #rewrite(JsonElement, List, Set, List)}, telling it which dialogs Dialog Engine owns. */
    static JsonElement rewrite(JsonElement e, List<List<String>> actions, Set<String> allowed,
                               List<String> refused, Predicate<String> ours) {
        return rewrite(e, actions, allowed, Map.of(), refused, ours);
    }

    static JsonElement rewrite(JsonElement e, List<List<String>> actions, Set<String> allowed,
                               Map<String, String> consoles, List<String> refused,
                               Predicate<String> ours) {
        if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++) a.set(i, rewrite(a.get(i), actions, allowed, consoles, refused, ours));
        } else if (e instanceof JsonObject o) {
            // A show_dialog, on a body or a button, to one of our dialogs becomes a click that opens it.
            boolean bodyOpens = o.get("action") instanceof JsonPrimitive act && "show_dialog".equals(act.getAsString());
            boolean buttonOpens = o.get("type") instanceof JsonPrimitive type
                    && ("minecraft:show_dialog".equals(type.getAsString()) || "show_dialog".equals(type.getAsString()));
            if ((bodyOpens || buttonOpens)
                    && o.get("dialog") instanceof JsonPrimitive target && target.isString()) {
                String link = target.getAsString().trim().toLowerCase(Locale.ROOT);
                if (DIALOG_ID.matcher(link).matches() && ours.test(link)) {
                    List<String> list = List.of("[open] " + link);
                    int n = actions.indexOf(list);
                    // Identical action lists share one index, so N in "dialogclick act N" names
                    // the list, not the button.
                    if (n < 0) { n = actions.size(); actions.add(list); }
                    if (bodyOpens) o.addProperty("action", "run_command");
                    else o.addProperty("type", "minecraft:run_command");
                    o.remove("dialog");
                    o.addProperty("command", "dialogclick act " + n);
                    // The rewritten opener returns at once; its object has no run_command left for
                    // the code below to rewrite.
                    return e;
                }
            }
            boolean runs = (o.has("action") && o.get("action").isJsonPrimitive()
                    && "run_command".equals(o.get("action").getAsString()))
                    || (o.has("type") && o.get("type").isJsonPrimitive()
                    && "minecraft:run_command".equals(o.get("type").getAsString()));
            if (runs && o.has("command") && o.get("command").isJsonPrimitive()) {
                String command = o.get("command").getAsString();
                Matcher m = ENGINE_CLICK.matcher(command);
                Matcher c = CONSOLE_CLICK.matcher(command);
                Matcher r = RUN_CLICK.matcher(command);
                if (m.matches()) {
                    o.addProperty("command", m.group(1) + "dialogclick " + m.group(2) + " " + m.group(3));
                } else if (c.matches() || r.matches()) {
                    List<String> list = c.matches() ? keyed(consoles, c.group(1), "console")
                            : keyed(consoles, r.group(1), "player");
                    // An unknown key runs nothing and is reported.
                    if (list.isEmpty() && !refused.contains(command)) refused.add(command);
                    int n = actions.indexOf(list);
                    if (n < 0) { n = actions.size(); actions.add(list); }
                    o.addProperty("command", (command.startsWith("/") ? "/" : "") + "dialogclick act " + n);
                } else {
                    String slash = command.startsWith("/") ? "/" : "";
                    List<String> list = actions(command.substring(slash.length()));
                    // Nothing runs unless the dialog.yml names it; a refused command is reported.
                    if (!allowed.contains(DrawnFiles.commandText(command))) {
                        if (!refused.contains(command)) refused.add(command);
                        list = List.of();
                    }
                    int n = actions.indexOf(list);
                    if (n < 0) { n = actions.size(); actions.add(list); }
                    o.addProperty("command", slash + "dialogclick act " + n);
                }
            }
            // Keys are copied first because the object is written during the walk; every child is
            // rewritten, nested buttons included.
            for (String key : List.copyOf(o.keySet())) o.add(key, rewrite(o.get(key), actions, allowed, consoles, refused, ours));
        }
        return e;
    }

    /** A written command as its actions: brackets split a whole, any other text is one action. */
    static List<String> actions(String command) {
        String trimmed = command.trim();
        if (!trimmed.startsWith("[")) return List.of(trimmed);
        List<String> out = new ArrayList<>();
        for (String part : NEXT_ACTION.split(trimmed)) if (!part.isBlank()) out.add(part.trim());
        return List.copyOf(out);
    }

    /** Actions are separated by a {@code ;} before the next {@code [}. */
    private static final Pattern NEXT_ACTION = Pattern.compile(";\\s*(?=\\[)");

    /** An action-button's click command in a page's JSON, with or without its leading slash. */
    private static final Pattern ACT_INDEX = Pattern.compile("\"command\":\"/?dialogclick act (\\d+)\"");

    /** A {@code {name}} in an action, with an optional {@code |} or {@code ?} tail. */
    private static final Pattern ACTION_NAME = Pattern.compile("\\{([A-Za-z0-9_.:-]{1,64})(?:[|?][^{}]*)?}");

    /** An action click's command, to which a screen's nonce is appended. */
    private static final Pattern ACT_CLICK = Pattern.compile("(\"command\":\"/?dialogclick act \\d+)\"");

    /**
     * Studio's own click commands: a page, var or slot click, and console or run clicks by their
     * eight-hex key.
     */
    static final Pattern ENGINE_CLICK = Pattern.compile(
            "^(/?)(?:rp|rpe|rpengine) (page|var|slot) (.*)$");
    static final Pattern CONSOLE_CLICK = Pattern.compile("^/?(?:rp|rpe|rpengine) click ([0-9a-f]{8})$");

    static final Pattern RUN_CLICK = Pattern.compile("^/?(?:rp|rpe|rpengine) run ([0-9a-f]{8})$");

    /** The console or run command under {@code key}, one tagged action per line. */
    static List<String> keyed(Map<String, String> consoles, String key, String tag) {
        String run = consoles.get(key);
        if (run == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String line : run.split("\n")) if (!line.isBlank()) out.add("[" + tag + "] " + line);
        return List.copyOf(out);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The command every drawn dialog's click runs. */
    static final String CLICK = "dialogclick";

    /** Whether a drawn dialog has this id. */
    public boolean has(String id) {
        return dialogs.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /** The ids of every drawn dialog. */
    public Set<String> ids() { return dialogs.keySet(); }

    /** A drawn dialog by its own id. */
    public Optional<Drawn> get(String id) {
        return Optional.ofNullable(dialogs.get(id.toLowerCase(Locale.ROOT)));
    }

    /** The drawn dialog whose first page Studio calls {@code studioId}, or nothing. */
    public Optional<String> byStudioId(String studioId) {
        for (Drawn d : dialogs.values()) if (d.first.equals(studioId)) return Optional.of(d.id);
        return Optional.empty();
    }

    /**
     * Open a drawn dialog with {@code values}. {@code untrusted} names the ones that arrived with the
     * player's own words.
     */
    public boolean open(Player player, String id, Map<String, String> values, Set<String> untrusted) {
        Drawn d = dialogs.get(id.toLowerCase(Locale.ROOT));
        if (d == null) return false;
        return engine.show(player, new Session(player.getUniqueId(), d.id, values == null ? Map.of() : values,
                untrusted == null ? Set.of() : untrusted, null), false);
    }

    /**
     * Show a drawn dialog. {@code reopened} returns to the page of it last shown, when there is one.
     */
    public boolean show(Player player, Session session, boolean reopened) {
        Drawn d = dialogs.get(session.dialogId);
        if (d == null) return false;
        Shown before = lastShown.get(player.getUniqueId());
        String page = reopened && before != null && before.drawn.equals(d.id)
                && d.pages.containsKey(before.page) ? before.page : d.first;
        return showPage(player, d, page, session);
    }

    /** Draw one page for the player and remember it as the screen that takes the next click. */
    private boolean showPage(Player player, Drawn d, String page, Session session) {
        String json = d.pages.get(page);
        if (json == null) return false;
        // Each draw gets a new nonce, so clicks left from any earlier screen of this player stop
        // matching.
        String nonce = nonce();
        // Bind every action click on this screen to its nonce.
        json = ACT_CLICK.matcher(json).replaceAll("$1 " + nonce + "\"");
        Shown before = lastShown.get(player.getUniqueId());
        // Ask each name once.
        Function<String, Optional<String>> lookup = once(lookup(player, d, session.values));
        Filled drawn = filled(player, json, lookup);
        json = drawn.json();
        // The rows as this page shows them.
        Rows rows = rowValues(d.rowNames.getOrDefault(page, Set.of()), session.untrusted, drawn.lookup());
        json = DialogBars.fill(json);
        // Only a drawing that reads the player's own slots is filled with them.
        if (DialogItems.perPlayer(json)) {
            String key = slotKey(d.id);
            slots().shown(player, key, before != null && before.drawn.equals(d.id));
            json = DialogItems.fill(json, slots().reader(player), slots().held(player, key).orElse(null),
                    d.itemIcons, engine.drawnPack.pictures());
        }
        boolean permitted = d.permission == null || player.hasPermission(d.permission);
        lastShown.put(player.getUniqueId(),
                new Shown(d.id, page, session, nonce, permitted, System.currentTimeMillis(), true, json, rows));
        if (Platform.showJson(player, json, engine.plugin().getLogger())) {
            engine.replacedScreen(player);
            return true;
        }
        engine.plugin().getLogger().warning("Could not show drawn dialog " + d.id + ".");
        return false;
    }

    /** A random 72-bit nonce for one screen's action clicks. */
    private static String nonce() {
        // Nine bytes give 72 bits and encode to exactly 12 URL-safe Base64 characters with no
        // padding, so the nonce is one word of a command.
        byte[] bytes = new byte[9];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Draw a drawn dialog's first page for a stand-in, keeping a copy its clicks can be matched against.
     * {@code null} when the dialog is missing or its page reads the player's own slots.
     */
    public String drawQuick(Player standIn, String id) {
        Drawn d = dialogs.get(id.toLowerCase(Locale.ROOT));
        String source = d == null ? null : d.pages.get(d.first);
        if (source == null || DialogItems.perPlayer(source)) return null;
        String nonce = nonce();
        Session session = new Session(standIn.getUniqueId(), d.id, Map.of(), Set.of(), null);
        String json = ACT_CLICK.matcher(source).replaceAll("$1 " + nonce + "\"");
        Function<String, Optional<String>> lookup = once(lookup(standIn, d, session.values));
        Filled drawn = filled(standIn, json, lookup);
        json = DialogBars.fill(drawn.json());
        // Kept beside what was last shown; a click adopts it only when it holds what was sent.
        quickCopies.computeIfAbsent(standIn.getUniqueId(), k -> new ConcurrentHashMap<>())
                .put(d.id, new Copy(d.first, source, session, nonce, json, rowValues(d.rowNames.getOrDefault(d.first, Set.of()), session.untrusted, drawn.lookup())));
        return json;
    }

    /** Drop a player's copies, when their session ends. */
    public void forgetQuick(UUID player) {
        quickCopies.remove(player);
    }

    /** The screen a click answers: what was last shown, or a held copy that holds the sent click. */
    private Shown adopt(Player player, String[] args, Shown shown) {
        Map<String, Copy> mine = quickCopies.get(player.getUniqueId());
        if (mine == null || mine.isEmpty()) return shown;
        String sent = CLICK + " " + String.join(" ", args);
        // The screen last shown wins when it is live and holds the exact click sent, so a held
        // copy never displaces a live screen that could answer.
        if (shown != null && shown.live && holds(shown.json, sent)) return shown;
        for (Map.Entry<String, Copy> e : mine.entrySet()) {
            Copy copy = e.getValue();
            Drawn d = dialogs.get(e.getKey());
            // A copy is adopted only while its source page is still the dialog's current page and
            // its drawn JSON holds the sent click; a reload that changed the page leaves the copy
            // unused.
            if (d == null || !copy.source.equals(d.pages.get(copy.page)) || !holds(copy.json, sent)) continue;
            Shown adopted = new Shown(d.id, copy.page, copy.session, copy.nonce, true,
                    System.currentTimeMillis(), true, copy.json, copy.rows);
            lastShown.put(player.getUniqueId(), adopted);
            return adopted;
        }
        return shown;
    }

    private Filled filled(Player player, String json, Function<String, Optional<String>> lookup) {
        if (DialogSorts.any(json)) {
            var sorted = DialogSorts.apply(json, lookup, player::hasPermission);
            json = sorted.json();
            lookup = sorted.over(lookup);
        }
        boolean conditions = DialogConditions.any(json);
        boolean rows = DialogRows.any(json);
        if (!(conditions || rows || DialogPlaceholders.any(json))) return new Filled(json, lookup);
        String out = conditions ? DialogConditions.strip(json, lookup, player::hasPermission) : json;
        out = DialogPlaceholders.any(out) ? DialogPlaceholders.fill(out, lookup) : out;
        return new Filled(rows ? DialogRows.strip(out, lookup) : out, lookup);
    }

    /** A drawn page after sorts, conditions, placeholders and rows, with the lookup that filled it. */
    private record Filled(String json, Function<String, Optional<String>> lookup) {}

    /** A lookup that asks each name once: the page fills a name in many places. */
    private static Function<String, Optional<String>> once(Function<String, Optional<String>> lookup) {
        Map<String, Optional<String>> asked = new HashMap<>();
        // The cache lives only for one drawing, so each page draw reads fresh values.
        return name -> asked.computeIfAbsent(name, lookup);
    }

    /** A page's rows as the press arrived: what each showed, and which of them come from the player. */
    static Rows rowValues(Set<String> names, Set<String> untrusted,
                          Function<String, Optional<String>> lookup) {
        if (names.isEmpty()) return Rows.NONE;
        Map<String, String> values = new HashMap<>();
        Set<String> typed = new HashSet<>();
        for (String name : names) {
            // A blank answer is treated as no answer, and such a row is neither recorded nor
            // marked typed.
            Optional<String> shown = lookup.apply(name).filter(v -> !v.isBlank());
            if (shown.isEmpty()) continue;
            values.put(name, shown.get());
            // A row counts as typed when its key matches one of the session's untrusted names,
            // ignoring case.
            if (fromTyped(name, untrusted)) typed.add(name);
        }
        return new Rows(Map.copyOf(values), Set.copyOf(typed));
    }

    /**
     * The answers a press arrived with: its rows first, then the built-in placeholders, then
     * PlaceholderAPI. {@code displayname} is left unanswered here.
     */
    static Function<String, String> pressAnswers(Player player, Map<String, String> rows) {
        return name -> {
            String row = rows.get(name);
            if (row != null) return row;
            // displayname is left unanswered, so a row or built-in with that name is never taken
            // from here.
            if (name.equalsIgnoreCase("displayname")) return null;
            Optional<String> builtIn = Placeholders.lookup(player, name, null);
            return builtIn.isPresent() ? builtIn.get() : Papi.lookup(player, name);
        };
    }

    /** The page JSON with its sorts and conditions applied for {@code player}, as a click is checked against. */
    private String visible(Player player, Drawn d, String json, Map<String, String> values) {
        // Without conditions the page is returned as stored; sorts are reapplied only together
        // with conditions.
        if (!DialogConditions.any(json)) return json;
        Function<String, Optional<String>> lookup = lookup(player, d, values);
        String sortedJson = json;
        if (DialogSorts.any(json)) {
            var sorted = DialogSorts.apply(json, lookup, player::hasPermission);
            sortedJson = sorted.json();
            lookup = sorted.over(lookup);
        }
        // Re-parsing and re-serializing gives the compact Gson form that holds and shows search
        // for.
        return GSON.toJson(JsonParser.parseString(
                DialogConditions.strip(sortedJson, lookup, player::hasPermission)));
    }

    /**
     * The answers a dialog's tags can read for {@code player}: the session's values, then the built-in
     * placeholders, the player's stored settings (never a stand-in's), the engine's scope, the declared
     * defaults and PlaceholderAPI; a name none of them answers may still be a row item.
     */
    private Function<String, Optional<String>> lookup(Player player, Drawn d, Map<String, String> values) {
        Map<String, String> given = new HashMap<>();
        values.forEach((k, v) -> given.put(k.toLowerCase(Locale.ROOT), v));
        var scope = new Scope(engine, player, d.id, given, Set.of(), null, null);
        Function<String, Optional<String>> direct = name -> {
            String mine = given.get(name.toLowerCase(Locale.ROOT));
            if (mine != null) return Optional.of(mine);
            Optional<String> builtIn = Placeholders.lookup(player, name, null);
            if (builtIn.isPresent()) return builtIn;
            Optional<String> stored = player instanceof StandIn ? Optional.empty() : variables().get(player, name);
            if (stored.isPresent()) return stored;
            String own = scope.lookup(name);
            if (own != null) return Optional.of(own);
            Optional<String> fallback = defaultOf(name);
            if (fallback.isPresent()) return fallback;
            return Optional.ofNullable(Papi.lookup(player, name));
        };
        return name -> {
            Optional<String> found = direct.apply(name);
            // A name no source answers is tried last as a row item, built from the same sources.
            return found.isPresent() ? found : DialogRows.item(name, given, direct);
        };
    }

    /**
     * A player pressed a button; {@code args} is the command after {@code /dialogclick}. A click the
     * screen does not hold is not run, because the dialog is the whole of what it may do.
     */
    public void click(Player player, String[] args) {
        if (args.length == 0 || !engine.allowClick(player)) return;
        UUID uuid = player.getUniqueId();
        // A held quick copy may be the screen this click came from.
        Shown shown = adopt(player, args, lastShown.get(uuid));
        // A press on nothing, or on a screen no longer up, can only close.
        Drawn d = shown != null && shown.live ? dialogs.get(shown.drawn) : null;
        // An act click carries its nonce as a third word, checked apart from the command.
        boolean act = args[0].equalsIgnoreCase("act");
        // The nonce is cut off before matching because the stored page JSON carries it after the
        // index; comparing "dialogclick act 3" against both the visible page and the shown JSON
        // keeps the check on the command alone.
        String command = CLICK + " " + String.join(" ", act && args.length == 3 ? Arrays.copyOf(args, 2) : args);
        // The click must be one the page holds with its conditions applied, or one the screen showed.
        String json = d == null ? null : visible(player, d, d.pages.get(shown.page), shown.session.values);
        String seen = d == null ? null : shown.json;
        // A click on a waiting page answers the wait.
        if (d != null && d.waits.contains(shown.page)) engine.clickedWaiting(player);
        // Closing needs no live screen.
        if (args[0].equalsIgnoreCase("page") && args.length >= 2 && args[1].equalsIgnoreCase("close")) {
            // Closing runs even when no screen is live or the click is not on the page; only the
            // sound needs the click to be shown.
            if (shows(json, command) || shows(seen, command)) {
                    clickSound(player, d, shown, command);
            }
            engine.closeDialog(player, DialogCloseEvent.Reason.EXIT, "exit");
            return;
        }
        boolean accepted = d != null && (holds(json, command) || holds(seen, command));
        if (!accepted) return;
        // A click older than the engine's click lifetime is refused even though it matches, which
        // closes or retires the screen so it cannot answer later.
        if (System.currentTimeMillis() - shown.at > engine.clickLifetime().toMillis()) {
            refuse(player, d, shown);
            return;
        }
        // A player who has lost the dialog's permission since it was drawn may not press it.
        if (shown.permitted && d.permission != null && !player.hasPermission(d.permission)) {
            Platform.send(player, Text.MM.deserialize(engine.message("no-permission", "<red>You can't do that.")));
            refuse(player, d, shown);
            return;
        }
        // An act click is run only when its third word equals this screen's nonce, compared in
        // constant time, and the screen is swapped for its spent copy in one atomic replace. Two
        // presses racing on the same nonce cannot both win the replace, so at most one of them
        // runs its actions.
        if (act && (args.length != 3 || shown.nonce == null || !MessageDigest.isEqual(
                shown.nonce.getBytes(StandardCharsets.UTF_8), args[2].getBytes(StandardCharsets.UTF_8))
                || !lastShown.replace(uuid, shown, shown.used()))) return;
        // A click sound for a button the page shows.
        if (shows(json, command) || shows(seen, command)) {
                clickSound(player, d, shown, command);
        }
        if (args[0].equalsIgnoreCase("page") && args.length == 2) {
            // Another page of the same dialog.
            String page = args[1].toLowerCase(Locale.ROOT);
            Tasks.on(engine.plugin(), player, () -> showPage(player, d, page, shown.session));
        } else if (args[0].equalsIgnoreCase("var") && args.length >= 3) {
            String name = args[1].toLowerCase(Locale.ROOT);
            String value = args[2];
            // Only a value the dialog wrote may be set; a fourth word names the page to show next.
            if (!d.vars.getOrDefault(name, Set.of()).contains(value)) return;
            String page = args.length >= 4 ? args[3].toLowerCase(Locale.ROOT) : shown.page;
            Tasks.on(engine.plugin(), player, () -> {
                // What it held before — the declared default when nothing was saved — so the event
                // reports a real change rather than the first write telling a plugin it changed.
                Optional<String> was = setting(player, name);
                if (was.isEmpty()) was = Optional.ofNullable(d.defaults().get(name));
                String old = was.orElse(null);
                // The event fires only for a real change; without the default taken as the old
                // value, the first save of a value equal to the default would be reported as a
                // change.
                boolean change = !value.equals(old);
                if (change && DialogSettingChangeEvent.getHandlerList()
                        .getRegisteredListeners().length > 0) {
                    var evt = new DialogSettingChangeEvent(
                            player, d.id, name, old, value);
                    Bukkit.getPluginManager().callEvent(evt);
                    change = !evt.isCancelled();
                }
                if (change) variables().set(player, name, value);
                showPage(player, d, page, shown.session);
            });
        } else if (args[0].equalsIgnoreCase("slot") && args.length == 2) {
            // A click on a slot: move its stack, then draw the page again.
            Optional<DialogSlots.Key> key = DialogSlots.Key.parse(args[1]);
            if (key.isEmpty()) return;
            Tasks.on(engine.plugin(), player, () -> {
                slots().click(player, slotKey(d.id), key.get());
                showPage(player, d, shown.page, shown.session);
            });
        } else if (act) {
            int n;
            try { n = Integer.parseInt(args[1]); }
            catch (NumberFormatException ex) { return; }
            if (n < 0 || n >= d.actions.size()) return;
            Tasks.on(engine.plugin(), player, () -> {
                // The session's values plus the player's settings for this dialog's variables; rows the
                // player typed stay untrusted.
                Map<String, String> values = new LinkedHashMap<>(shown.session.values);
                // The settings, as a click carries them (stored, else the default), fill only names
                // the session lacks, so the session's own values win.
                settings(player, d.id).forEach(values::putIfAbsent);
                Set<String> untrusted = new HashSet<>(shown.session.untrusted);
                // Rows the player typed are added to the untrusted names, so actions treat them as
                // the player's own words.
                untrusted.addAll(shown.rows.typed());
                Session session = shown.session.with(values, untrusted);
                ClickCtx ctx = new ClickCtx(engine, player, d.def, session, "act_" + n, Map.of(), null, null);
                ctx.alsoFrom(pressAnswers(player, shown.rows.values()));
                ctx.answering(d.answering(shown.page));
                List<String> list = new ArrayList<>(d.actions.get(n));
                ctx.named(list);
                var event = new DialogClickEvent(ctx, list, settings(player, d.id), true);
                Bukkit.getPluginManager().callEvent(event);
                // A cancelled click still finishes its context rather than leaving it open.
                if (event.isCancelled()) ctx.finish();
                else engine.run(ctx, list);
                // When nothing answered the click, a page that stays up is drawn again; any other is retired.
                if (!ctx.responded && player.isOnline() && lastShown.get(uuid) != null && lastShown.get(uuid).nonce == null)
                    if (d.staysUp.contains(shown.page)) showPage(player, d, shown.page, shown.session);
                    else retire(player);
            });
        }
    }

    /** A refused click leaves no screen that could answer again. */
    private void refuse(Player player, Drawn d, Shown shown) {
        // A page that awaits an answer is closed outright; any other is only retired, so no click
        // answers it again.
        if (d.answering(shown.page).awaitsAnswer()) engine.closeDialog(player);
        else retire(player);
    }

    /** Whether the page shows {@code command} as a {@code run_command} click. */
    private static boolean shows(String json, String command) {
        if (json == null) return false;
        // This matches the exact compact Gson layout, action before command with no spaces, with
        // or without a slash.
        return json.contains("\"action\":\"run_command\",\"command\":" + GSON.toJson(command))
                    || json.contains("\"action\":\"run_command\",\"command\":" + GSON.toJson("/" + command));
    }

    private void clickSound(Player player, Drawn d, Shown shown, String command) {
        PageSounds sounds = d != null && shown != null ? d.sounds().get(shown.page) : null;
        ClickSound sound = null;
        if (sounds != null) {
            for (var click : sounds.clicks().entrySet())
                if (sameCommand(click.getKey(), command)) { sound = click.getValue(); break; }
            if (sound == null) sound = sounds.dialog();
        }
        if (sound == null) clickSound(player);
        else if (!sound.key().isEmpty() && sound.volume() > 0)
            try { Platform.sound(player, sound.key(), sound.volume(), sound.pitch()); }
            catch (RuntimeException ignored) {}
    }

    /** The configured click sound, quiet and at normal pitch. */
    private void clickSound(Player player) {
        String sound = engine.plugin().getConfig().getString("click-sound", "ui.button.click");
        if (sound == null || sound.isBlank()) return;
        try {
            Platform.sound(player, sound.toLowerCase(Locale.ROOT), 0.25F, 1F);
        } catch (RuntimeException ignored) {
            // A broken sound ID must never affect button execution.
        }
    }

    /** Whether {@code json} holds a click running {@code command}, with or without a leading slash. */
    private static boolean holds(String json, String command) {
        if (json == null) return false;
        String quoted = GSON.toJson(command);
        String slashed = GSON.toJson("/" + command);
        return json.contains("\"command\":" + quoted) || json.contains("\"command\":" + slashed);
    }

    /** Forget what was last shown, when a player's session ends. */
    public void forget(Player player) {
        lastShown.remove(player.getUniqueId());
        if (slots != null) slots.forget(player);
    }

    /** Retire the current screen, as when a module owns the next one. */
    public void retire(Player player) {
        // A retired screen stays recorded so a reopen can return to its page, but it takes no more
        // clicks.
        lastShown.computeIfPresent(player.getUniqueId(), (k, s) -> s.live ? s.retired() : s);
        if (slots != null) slots.forget(player);
    }

    /**
     * Register every drawn dialog that declared a {@code command}: typing it opens the dialog, no
     * menu to navigate.
     */
    private void registerCommands() {
        CommandMap map = Platform.commandMap();
        // Earlier commands are removed first, so a reload never leaves a command opening a dialog
        // since deleted.
        for (Command c : commands) OpenCommands.unregister(map, c);
        commands.clear();
        for (Drawn d : dialogs.values()) {
            // Only a command of lower-case letters, digits, underscore and dash is registered.
            if (d.command == null || !d.command.matches("[a-z0-9_\\-]+")) continue;
            Command cmd = new Command(d.command) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    if (sender instanceof Player p) {
                        if (d.permission != null && !p.hasPermission(d.permission)) {
                            Platform.send(p, Text.MM.deserialize("<red>You cannot open that."));
                            return true;
                        }
                        // The first argument is the target, and counts as typed; else it is the player.
                        Map<String, String> values = new LinkedHashMap<>();
                        // A typed target is marked untrusted because the player wrote it; their
                        // own name is not.
                        values.put("target", args.length > 0 ? args[0] : p.getName());
                        DrawnDialogs.this.open(p, d.id, values, args.length > 0 ? values.keySet() : Set.of());
                        return true;
                    }
                    sender.sendMessage("Only a player can open a dialog.");
                    return true;
                }
            };
            map.register("dialogengine", cmd);
            commands.add(cmd);
        }
        // Each online player's command list is refreshed so the new commands complete and the
        // removed ones vanish.
        for (Player p : Bukkit.getOnlinePlayers()) Tasks.now(engine.plugin(), p, p::updateCommands);
    }

    /** How many drawn dialogs no longer match their definitions. */
    public int staleCount() { return stale.size(); }

    /** The next redraw reports here too, to whoever asked. */
    public void notifyNext(CommandSender sender) { notify = sender; }

    /**
     * Redraw every stale drawn dialog from its {@code dialog.yml}, then reload and resend the pack once,
     * if any was redrawn.
     */
    public void redrawStale() {
        var tell = notify != null ? notify : Bukkit.getConsoleSender();
        notify = null;
        var todo = new LinkedHashMap<>(stale);
        // A dialog already being redrawn is not this reload's to start again.
        todo.keySet().removeIf(redrawing::contains);
        if (todo.isEmpty()) return;
        // Reload and resend once, after the last one.
        final int[] left = {todo.size()};
        final boolean[] any = {false};
        todo.forEach((id, dir) -> {
            redrawing.add(id);
            engine.edits().redraw(id, dir, error -> {
                redrawing.remove(id);
                if (error == null) {
                    any[0] = true;
                    say(tell, "Redrew <white>" + id + "</white> from its dialog.yml.");
                } else say(tell, "<red>Could not redraw " + id + ": "
                        + Text.MM.escapeTags(error) + ".</red> The old drawing stays until it can.");
                if (--left[0] == 0 && any[0]) {
                    engine.reload();
                    engine.drawnPack.sendAll();
                }
            });
        });
    }

    /** Log a message, and tell it to {@code to} too when that is a player online. */
    private void say(CommandSender to, String mini) {
        engine.plugin().getLogger().info(Platform.plain(Text.MM.deserialize(mini)));
        if (to instanceof Player p && p.isOnline())
            Platform.send(p, Text.MM.deserialize("<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>" + mini));
    }

    public void shutdown() {
        CommandMap map = Platform.commandMap();
        for (Command c : commands) OpenCommands.unregister(map, c);
        commands.clear();
    }
}
