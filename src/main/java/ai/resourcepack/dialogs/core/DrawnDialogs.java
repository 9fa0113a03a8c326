package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.drawn.DialogBars;
import ai.resourcepack.dialogs.drawn.DialogConditions;
import ai.resourcepack.dialogs.drawn.DialogPlaceholders;
import ai.resourcepack.dialogs.drawn.DialogRows;
import ai.resourcepack.dialogs.drawn.DialogVariables;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The dialogs drawn in drawn/. Each is one folder: dialogs.json holds the drawn pages, and
 * dialog.yml the command that opens them and the commands their clicks may run. Every click is
 * rewritten to a dialogclick, so it comes back here and is checked against the page the player
 * was last shown: a click that page does not hold does nothing.
 */
final class DrawnDialogs {

    /** The command a click on a drawn page is rewritten to. */
    static final String CLICK = "dialogclick";

    private static final Gson GSON = new Gson();

    /** A clicked run_command already going through the engine. */
    static final Pattern ENGINE_CLICK = Pattern.compile("^(/?)(?:rp|rpe|rpengine) (page|var|slot) (.*)$");

    /** Splits a chain of actions at a ";" that is followed by the next "[". */
    private static final Pattern NEXT_ACTION = Pattern.compile(";\\s*(?=\\[)");

    /** A rewritten act click, so the page's nonce can be set in after its number. */
    private static final Pattern ACT_CLICK = Pattern.compile("(\"command\":\"/?dialogclick act \\d+)\"");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Engine engine;

    /** The per-player variables that var clicks set; made on first use. */
    private DialogVariables variables;

    /**
     * One dialog already read, kept whole: its pages as drawn, its variables and the exact choices
     * each may hold, each click's actions in full, which pages stay up once their actions are
     * through, and its own rules.
     *
     * @param dir the folder it was drawn from
     */
    record Drawn(String id, File dir, String first, Map<String, String> pages, Map<String, Set<String>> vars, String command, String permission, List<List<String>> actions, Set<String> staysUp, Defs.DialogDef def) {}

    /**
     * What a player was last shown: which page it was, the session sent with it, its nonce with the
     * time it was drawn, and whether it is still live.
     */
    private record Shown(String drawn, String page, Session session, String nonce, boolean permitted, long at, boolean live, String json) {
        Shown used() {
            return new Shown(drawn, page, session, null, permitted, at, live, json);
        }

        Shown retired() {
            return new Shown(drawn, page, session, null, permitted, at, false, json);
        }
    }

    private final Map<String, Drawn> dialogs = new LinkedHashMap<>();
    /** The last drawn page each player was shown; a click is checked against it. */
    private final Map<UUID, Shown> lastShown = new ConcurrentHashMap<>();
    private final List<Command> commands = new ArrayList<>();

    /** What is wrong in drawn/, gathered so that one bad drawing is one complaint beside the rest of them, not a missing set. */
    final List<String> problems = new ArrayList<>();

    /** The drawn dialogs that are out of date with their dialog.yml, and the folders to redraw them from. */
    private final Map<String, File> stale = new LinkedHashMap<>();

    /** Those being redrawn now, so the same one is never sent down twice at once. */
    private final Set<String> redrawing = ConcurrentHashMap.newKeySet();

    /** Who is told how the next redraw went; the console when nobody is set. */
    private CommandSender notify;

    DrawnDialogs(Engine engine) {
        this.engine = engine;
    }

    private DialogVariables variables() {
        if (variables == null) variables = new DialogVariables(engine.plugin());
        return variables;
    }

    File folder() {
        return new File(engine.plugin().getDataFolder(), "drawn");
    }

    /**
     * Read every drawing in drawn/, noting the stale ones and whatever is wrong, then register the
     * commands that open them.
     */
    void load() {
        dialogs.clear();
        problems.clear();
        stale.clear();
        Map<String, Map<Integer, Integer>> moves = DrawnGlyphs.moves(folder());
        File[] namespaces = folder().listFiles(File::isDirectory);
        if (namespaces != null) for (File ns : namespaces) {
            File[] names = ns.listFiles(File::isDirectory);
            if (names == null) continue;
            for (File dir : names) {
                // Ids are lowercased, so two folders differing only in case map to the same id and
                // the later one replaces the earlier.
                String id = ns.getName().toLowerCase(Locale.ROOT) + ":" + dir.getName().toLowerCase(Locale.ROOT);
                try {
                    // This read is made for its failure alone: a dialog.yml that cannot be read
                    // lands in problems instead of stopping the other folders.
                    DrawnFiles.read(dir.toPath());
                    if (DrawnFiles.stale(dir.toPath())) stale.put(id, dir);
                    Drawn d = read(id, dir, moves.get(ns.getName() + "/" + dir.getName()));
                    if (d != null) dialogs.put(id, d);
                } catch (Exception e) {
                    problems.add("drawn/" + ns.getName() + "/" + dir.getName() + ": " + e.getMessage());
                }
            }
        }
        registerCommands();
    }

    /** One drawing, as it stands on the disk, or null when it has no pages. */
    private Drawn read(String id, File dir, Map<Integer, Integer> move) throws Exception {
        File built = new File(dir, "dialogs.json");
        if (!built.isFile()) return null;
        JsonArray list = JsonParser.parseString(Files.readString(built.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
        Map<String, Object> spec = DrawnFiles.read(dir.toPath());
        Set<String> allowed = DrawnFiles.commands(spec);
        Map<String, String> pages = new LinkedHashMap<>();
        Map<String, Set<String>> vars = new LinkedHashMap<>();
        Set<String> staysUp = new LinkedHashSet<>();
        List<List<String>> actions = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        String first = null;
        for (JsonElement e : list) {
            JsonObject page = e.getAsJsonObject();
            // Pages are keyed with a "studio:" prefix; the first page in dialogs.json is where a
            // fresh opening starts.
            String studioId = "studio:" + page.get("id").getAsString().toLowerCase(Locale.ROOT);
            if (first == null) first = studioId;
            // A page whose after_action is none stays up once its click's actions are through.
            JsonElement json = page.get("json");
            // after_action is read from the raw page before rewriting, and only the exact
            // primitive "none" counts.
            if (json instanceof JsonObject o && o.get("after_action") instanceof JsonElement a
                && a.isJsonPrimitive() && "none".equals(a.getAsString())) staysUp.add(studioId);
            JsonElement rewritten = rewrite(json, actions, allowed, refused);
            if (move != null) rewritten = DrawnGlyphs.movePage(rewritten, move);
            pages.put(studioId, GSON.toJson(rewritten));
            if (page.has("vars")) for (JsonElement v : page.getAsJsonArray("vars")) {
                Set<String> values = vars.computeIfAbsent(v.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>());
                for (JsonElement value : v.getAsJsonObject().getAsJsonArray("values")) values.add(value.getAsString());
            }
        }
        // A dialogs.json with no pages gives no dialog at all, as though it were missing.
        if (first == null) return null;
        // A click whose command dialog.yml does not list was rewritten to do nothing; each one is named.
        for (String r : refused) problems.add("drawn/" + id.replace(':', '/') + ": a click runs \"" + r + "\", which its dialog.yml does not have; that click does nothing");
        String command = null;
        String permission = null;
        if (spec != null) {
            // A leading slash is dropped and the name lowercased; registerCommands still skips any
            // name outside a-z, 0-9, "_" and "-".
            if (spec.get("command") instanceof String c && !c.isBlank()) command = c.replaceFirst("^/", "").toLowerCase(Locale.ROOT);
            if (spec.get("commandPermission") instanceof String c && !c.isBlank()) permission = c;
        }
        String ns = id.substring(0, id.indexOf(':'));
        Defs.DialogDef def = new Defs.DialogDef(id, ns, "drawn/" + id.replace(':', '/') + "/dialog.yml", id, null, Defs.Type.MULTI_ACTION, 1,
            true, false, Defs.After.NONE, List.of(), List.of(), List.of(), null, Map.of(), command, List.of(), permission, List.of(), null, null, Map.of());
        return new Drawn(id, dir, first, pages, vars, command, permission, List.copyOf(actions), Set.copyOf(staysUp), def);
    }

    /**
     * Walk through a drawn page's json and reseat every run_command click: an engine page, var or
     * slot click becomes the same dialogclick, and any other command becomes
     * {@code dialogclick act <number>}, the number naming its actions. A command dialog.yml does not
     * allow gets no actions at all.
     *
     * @param refused collects each command the drawing runs that dialog.yml does not have
     */
    static JsonElement rewrite(JsonElement e, List<List<String>> actions, Set<String> allowed, List<String> refused) {
        if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++) a.set(i, rewrite(a.get(i), actions, allowed, refused));
        } else if (e instanceof JsonObject o) {
            boolean runs = o.has("action") && o.get("action").isJsonPrimitive() && "run_command".equals(o.get("action").getAsString())
                || o.has("type") && o.get("type").isJsonPrimitive() && "minecraft:run_command".equals(o.get("type").getAsString());
            if (runs && o.has("command") && o.get("command").isJsonPrimitive()) {
                String command = o.get("command").getAsString();
                Matcher m = ENGINE_CLICK.matcher(command);
                if (m.matches()) {
                    o.addProperty("command", m.group(1) + CLICK + " " + m.group(2) + " " + m.group(3));
                } else {
                    String slash = command.startsWith("/") ? "/" : "";
                    List<String> list = actions(command.substring(slash.length()));
                    // A refused command still gets an action number, for an empty list, so the
                    // click stays on the page but runs nothing.
                    if (!allowed.contains(DrawnFiles.commandText(command))) {
                        if (!refused.contains(command)) refused.add(command);
                        list = List.of();
                    }
                    // The same actions share one number.
                    int n = actions.indexOf(list);
                    if (n < 0) {
                        n = actions.size();
                        actions.add(list);
                    }
                    o.addProperty("command", slash + CLICK + " act " + n);
                }
            }
            // The keys are copied before the walk because each key is set again while iterating.
            for (String key : List.copyOf(o.keySet())) o.add(key, rewrite(o.get(key), actions, allowed, refused));
        }
        return e;
    }

    /**
     * The actions a click's command is made of: a chain starting with "[" is split at each ";" before
     * the next "[", anything else is the one command.
     */
    static List<String> actions(String command) {
        String trimmed = command.trim();
        if (!trimmed.startsWith("[")) return List.of(trimmed);
        List<String> out = new ArrayList<>();
        // The split only breaks before a "[", so a ";" inside one action stays in it; blank pieces
        // from a trailing ";" are dropped.
        for (String part : NEXT_ACTION.split(trimmed)) if (!part.isBlank()) out.add(part.trim());
        return List.copyOf(out);
    }

    boolean has(String id) {
        return dialogs.containsKey(id.toLowerCase(Locale.ROOT));
    }

    Set<String> ids() {
        return dialogs.keySet();
    }

    Optional<Drawn> get(String id) {
        return Optional.ofNullable(dialogs.get(id.toLowerCase(Locale.ROOT)));
    }

    /** Open a drawn dialog for a player with the given values. */
    boolean open(Player player, String id, Map<String, String> values, Set<String> untrusted) {
        Drawn d = dialogs.get(id.toLowerCase(Locale.ROOT));
        if (d == null) return false;
        return engine.show(player, new Session(player.getUniqueId(), d.id, values == null ? Map.of() : values, untrusted == null ? Set.of() : untrusted, null), false);
    }

    /**
     * Show a drawn dialog from its first page, or, when it is reopened, from the page of it the
     * player was last shown.
     */
    boolean show(Player player, Session session, boolean reopened) {
        Drawn d = dialogs.get(session.dialogId);
        if (d == null) return false;
        Shown before = lastShown.get(player.getUniqueId());
        // A reopen goes back to the last page only when it belongs to this same dialog and that
        // page still exists after a reload; otherwise it starts on the first page.
        String page = reopened && before != null && before.drawn.equals(d.id) && d.pages.containsKey(before.page)
            ? before.page : d.first;
        return showPage(player, d, page, session);
    }

    /**
     * Show one page with a fresh nonce on its act clicks, filled for this player, and remember it as
     * the page the player's clicks belong to.
     */
    private boolean showPage(Player player, Drawn d, String page, Session session) {
        String json = d.pages.get(page);
        if (json == null) return false;
        // Nine random bytes make exactly twelve Base64 characters, so no padding is ever needed
        // and the nonce is one word that the click splits cleanly on.
        byte[] bytes = new byte[9];
        RANDOM.nextBytes(bytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Every act click on the page gets the same nonce, so spending it on one click spends it
        // for all of them until the page is shown again.
        json = ACT_CLICK.matcher(json).replaceAll("$1 " + nonce + "\"");
        json = filled(player, d, json, session.values);
        json = DialogBars.fill(json);
        boolean permitted = d.permission == null || player.hasPermission(d.permission);
        // The page is recorded before it is sent, so a click arriving straight after showing finds
        // it.
        lastShown.put(player.getUniqueId(), new Shown(d.id, page, session, nonce, permitted, System.currentTimeMillis(), true, json));
        if (Platform.showJson(player, json, engine.plugin().getLogger())) return true;
        engine.plugin().getLogger().warning("Could not show drawn dialog " + d.id + ".");
        return false;
    }

    /** A page with its conditions, placeholders and rows worked out for this player. */
    private String filled(Player player, Drawn d, String json, Map<String, String> values) {
        boolean conditions = DialogConditions.any(json);
        boolean rows = DialogRows.any(json);
        // The page is parsed only when it holds conditions, rows or placeholders; a plain page is
        // sent as stored.
        if (!conditions && !rows && !DialogPlaceholders.any(json)) return json;
        Function<String, Optional<String>> lookup = lookup(player, d, values);
        String out = conditions ? DialogConditions.strip(json, lookup, player::hasPermission) : json;
        // Placeholders are looked for again after conditions are stripped, since the stripped
        // parts may have held all of them.
        out = DialogPlaceholders.any(out) ? DialogPlaceholders.fill(out, lookup) : out;
        return rows ? DialogRows.strip(out, lookup) : out;
    }

    /** A page with only its conditions worked out for this player. */
    private String visible(Player player, Drawn d, String json, Map<String, String> values) {
        if (!DialogConditions.any(json)) return json;
        return GSON.toJson(JsonParser.parseString(DialogConditions.strip(json, lookup(player, d, values), player::hasPermission)));
    }

    /**
     * What a placeholder is filled with: what was sent off with the opening, then the player's
     * stored variables, then what this server knows of them, and last a row item.
     */
    private Function<String, Optional<String>> lookup(Player player, Drawn d, Map<String, String> values) {
        Map<String, String> given = new HashMap<>();
        values.forEach((k, v) -> given.put(k.toLowerCase(Locale.ROOT), v));
        Scope scope = new Scope(engine, player, d.id, given, Set.of(), null, null);
        Function<String, Optional<String>> direct = name -> {
            String mine = given.get(name.toLowerCase(Locale.ROOT));
            if (mine != null) return Optional.of(mine);
            Optional<String> stored = variables().get(player, name);
            if (stored.isPresent()) return stored;
            return Optional.ofNullable(scope.lookup(name));
        };
        return name -> {
            Optional<String> found = direct.apply(name);
            // Row items are only tried once no direct value is found, and they resolve their own
            // names through the direct lookup.
            return found.isPresent() ? found : DialogRows.item(name, given, direct);
        };
    }

    /**
     * Answer a click on a drawn page: close, put up a page, set a variable and put up a page, or
     * run a click's actions. Only a click the player's last shown page holds counts, and an act
     * click must also carry that page's nonce, which it spends.
     */
    void click(Player player, String[] args) {
        if (args.length == 0 || !engine.allowClick(player)) return;
        UUID uuid = player.getUniqueId();
        Shown shown = lastShown.get(uuid);
        Drawn d = shown == null || !shown.live ? null : dialogs.get(shown.drawn);
        boolean act = args[0].equalsIgnoreCase("act");
        // An act click is looked for in the page without its nonce.
        String command = CLICK + " " + String.join(" ", act && args.length == 3 ? Arrays.copyOf(args, 2) : args);
        String json = d == null ? null : visible(player, d, d.pages.get(shown.page), shown.session.values);
        String seen = d == null ? null : shown.json;
        // Closing is answered even for a dead or unknown page, so a player is never stuck in a
        // dialog; only the sound depends on the page holding the click.
        if (args[0].equalsIgnoreCase("page") && args.length >= 2 && args[1].equalsIgnoreCase("close")) {
            if (picture(json, command) || picture(seen, command)) clickSound(player);
            engine.closeDialog(player);
            return;
        }
        // A click is checked against the page with its conditions worked out now and against the
        // exact json sent, so a click hidden by a condition since then still counts if it was
        // shown.
        if (d == null || !(holds(json, command) || holds(seen, command))) return;
        // A page older than the click lifetime is retired, not just refused, so none of its later
        // clicks count either.
        if (System.currentTimeMillis() - shown.at > engine.clickLifetime().toMillis()) {
            retire(player);
            return;
        }
        // The permission was there when the page went up, and has been taken away since.
        if (shown.permitted && d.permission != null && !player.hasPermission(d.permission)) {
            Platform.send(player, Text.MM.deserialize(engine.message("no-permission", "<red>You can't do that.")));
            retire(player);
            return;
        }
        // The nonce is compared in constant time, and replace only succeeds against the exact
        // Shown read above, so two racing act clicks with the same nonce cannot both spend it: the
        // second sees used() with a null nonce and returns.
        if (act) {
            if (args.length != 3 || shown.nonce == null || !MessageDigest.isEqual(shown.nonce.getBytes(StandardCharsets.UTF_8),
                args[2].getBytes(StandardCharsets.UTF_8)) || !lastShown.replace(uuid, shown, shown.used())) return;
        }
        if (picture(json, command) || picture(seen, command)) clickSound(player);
        if (args[0].equalsIgnoreCase("page") && args.length == 2) {
            String page = args[1].toLowerCase(Locale.ROOT);
            // Pages are put up on the next tick on the main thread; the click itself may be
            // answered from elsewhere.
            Bukkit.getScheduler().runTask(engine.plugin(), () -> showPage(player, d, page, shown.session));
        } else if (args[0].equalsIgnoreCase("var") && args.length >= 3) {
            // A variable may hold only a choice the drawing named for it.
            String name = args[1].toLowerCase(Locale.ROOT);
            String value = args[2];
            // Any value the drawing did not list for this variable is dropped, so a forged var
            // click cannot store arbitrary text.
            if (!d.vars.getOrDefault(name, Set.of()).contains(value)) return;
            variables().set(player, name, value);
            String page = args.length >= 4 ? args[3].toLowerCase(Locale.ROOT) : shown.page;
            Bukkit.getScheduler().runTask(engine.plugin(), () -> showPage(player, d, page, shown.session));
        } else if (act) {
            int n;
            try {
                n = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                return;
            }
            // The number comes from the click text, so it is bounds-checked against the actions
            // read for this dialog before use.
            if (n < 0 || n >= d.actions.size()) return;
            Bukkit.getScheduler().runTask(engine.plugin(), () -> {
                // The opening's values come first, then the player's stored variables.
                Map<String, String> values = new LinkedHashMap<>(shown.session.values);
                // putIfAbsent keeps the opening's own values above stored variables, matching the
                // order lookup uses.
                for (String var : d.vars.keySet()) variables().get(player, var).ifPresent(v -> values.putIfAbsent(var, v));
                Session session = shown.session.with(values, shown.session.untrusted);
                ClickCtx ctx = new ClickCtx(engine, player, d.def, session, "act_" + n, Map.of(), null, null);
                engine.run(ctx, d.actions.get(n));
                // When the actions showed nothing of their own, the page goes back up if it stays up, or is retired.
                if (!ctx.responded && player.isOnline() && lastShown.get(uuid) != null && lastShown.get(uuid).nonce == null) {
                    if (d.staysUp.contains(shown.page)) showPage(player, d, shown.page, shown.session);
                    else retire(player);
                }
            });
        }
    }

    /** Whether the page has a run_command action for this command, which gets a click sound. */
    private static boolean picture(String json, String command) {
        if (json == null) return false;
        return json.contains("\"action\":\"run_command\",\"command\":" + GSON.toJson(command))
            || json.contains("\"action\":\"run_command\",\"command\":" + GSON.toJson("/" + command));
    }

    /** Play the configured click sound, if there is one. */
    private void clickSound(Player player) {
        String sound = engine.plugin().getConfig().getString("click-sound", "ui.button.click");
        if (sound == null || sound.isBlank()) return;
        try {
            Platform.sound(player, sound.toLowerCase(Locale.ROOT), 0.25f, 1f);
        } catch (RuntimeException ignored) {
        }
    }

    /** Whether the page holds a click running this command, with or without a slash. */
    private static boolean holds(String json, String command) {
        if (json == null) return false;
        String quoted = GSON.toJson(command);
        String slashed = GSON.toJson("/" + command);
        return json.contains("\"command\":" + quoted) || json.contains("\"command\":" + slashed);
    }

    void forget(Player player) {
        lastShown.remove(player.getUniqueId());
    }

    /** Mark the player's last shown page as no longer live, so its clicks stop counting. */
    void retire(Player player) {
        // Retiring keeps the record, so a reopen can still find the page; only its clicks stop
        // counting.
        lastShown.computeIfPresent(player.getUniqueId(), (k, s) -> s.live ? s.retired() : s);
    }

    private void registerCommands() {
        CommandMap map = Platform.commandMap();
        // Earlier commands are taken off first, so a reload leaves no stale command behind for a
        // dialog now gone.
        for (Command c : commands) OpenCommands.unregister(map, c);
        commands.clear();
        for (Drawn d : dialogs.values()) {
            if (d.command == null || !d.command.matches("[a-z0-9_\\-]+")) continue;
            Command cmd = new Command(d.command) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage("Only a player can open a dialog.");
                        return true;
                    }
                    if (d.permission != null && !p.hasPermission(d.permission)) {
                        Platform.send(p, Text.MM.deserialize("<red>You cannot open that."));
                        return true;
                    }
                    Map<String, String> values = new LinkedHashMap<>();
                    // A given argument is marked untrusted through the key set, while the player's
                    // own name is not.
                    values.put("target", args.length > 0 ? args[0] : p.getName());
                    open(p, d.id, values, args.length > 0 ? values.keySet() : Set.of());
                    return true;
                }
            };
            map.register("dialogengine", cmd);
            commands.add(cmd);
        }
        // Resend the command lists so the new commands show up.
        for (Player p : Bukkit.getOnlinePlayers()) p.updateCommands();
    }

    /** How many drawn dialogs are stale. */
    int staleCount() {
        return stale.size();
    }

    /** Who the next redraw's outcome is told to. */
    void notifyNext(CommandSender sender) {
        this.notify = sender;
    }

    /**
     * Redraw every stale dialog that is not already being redrawn; once all are through, reload and
     * resend the pack if any of them succeeded.
     */
    void redrawStale() {
        CommandSender tell = notify != null ? notify : Bukkit.getConsoleSender();
        notify = null;
        Map<String, File> todo = new LinkedHashMap<>(stale);
        // A dialog already being redrawn is skipped, so one still under way is not sent down
        // again.
        todo.keySet().removeIf(redrawing::contains);
        if (todo.isEmpty()) return;
        // One-element arrays let the callbacks count down and record success; the reload runs
        // once, after the last callback, and only if at least one redraw worked.
        int[] left = {todo.size()};
        boolean[] any = {false};
        todo.forEach((id, dir) -> {
            redrawing.add(id);
            engine.edits().redraw(id, dir, error -> {
                redrawing.remove(id);
                if (error == null) {
                    any[0] = true;
                    say(tell, "Redrew <white>" + id + "</white> from its dialog.yml.");
                } else say(tell, "<red>Could not redraw " + id + ": " + Text.MM.escapeTags(error) + ".</red> The old drawing stays until it can.");
                if (--left[0] == 0 && any[0]) {
                    engine.reload();
                    engine.drawnPack.sendAll();
                }
            });
        });
    }

    /** Log a message, and also tell it to the player when one is to be told and online. */
    private void say(CommandSender to, String mini) {
        engine.plugin().getLogger().info(Platform.plain(Text.MM.deserialize(mini)));
        if (to instanceof Player p && p.isOnline()) Platform.send(p, Text.MM.deserialize("<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>" + mini));
    }

    void shutdown() {
        CommandMap map = Platform.commandMap();
        for (Command c : commands) OpenCommands.unregister(map, c);
        commands.clear();
    }
}
