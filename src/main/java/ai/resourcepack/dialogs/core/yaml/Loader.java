/*
 * Turns a folder tree of YAML files into immutable dialog records keyed by namespace:name, and
 * records readable problem strings in the public problems list instead of throwing. loadFolder
 * walks the tree in sorted order, and each top-level section of each file goes to parse. parse
 * builds buttons, body entries, inputs, lists, defaults, command, after/pause, quick-action and
 * hide-button through small helpers, then walk hands the result to checkJson. Loose maps taken
 * from YAML lists are wrapped by section so the same ConfigurationSection getters can read them.
 * problems is never cleared, so one Loader gathers the problems of every folder it loads.
 */
package ai.resourcepack.dialogs.core.yaml;

import ai.resourcepack.dialogs.core.click.Clicks;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogHiddenButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads dialog .yml files into Defs records, collecting problems instead of throwing. */
public final class Loader {

    /**
     * Allows lowercase letters, digits, underscore, dot, hyphen and slash. walk lowercases each
     * key before parse, so a YAML key "Shop/Main" passes as "shop/main".
     */
    static final Pattern NAME = Pattern.compile("[a-z0-9_.\\-/]+");
    /**
     * One word of 1 to 32 characters. It is checked after lowercasing and removing one leading
     * slash, so "/Shop" becomes "shop".
     */
    static final Pattern COMMAND = Pattern.compile("[a-z0-9_\\-]{1,32}");
    /**
     * Each message starts with the source path. Messages build up over every load made with this
     * instance.
     */
    public final List<String> problems = new ArrayList<>();
    /**
     * Used by after() when a dialog has no after: key or one that Defs.After.parse cannot read.
     */
    private final Defs.After defaultAfter;

    public Loader(Defs.After defaultAfter) {
        this.defaultAfter = defaultAfter;
    }

    /** Loads every .yml or .yaml file directly or nested under folder.
     *  Every top-level key inside a file is a dialog named namespace:key. */
    public Map<String, Defs.DialogDef> loadFolder(String namespace, File folder) {
        // Insertion order follows the sorted walk, so dialogs come out in file order, then in key
        // order within a file.
        Map<String, Defs.DialogDef> out = new LinkedHashMap<>();
        // A missing folder, or a path that is a plain file, gives an empty map and records no
        // problem.
        if (!folder.isDirectory()) {
            return out;
        }
        walk(namespace, folder, folder, out);
        return out;
    }

    private void walk(String namespace, File root, File dir, Map<String, Defs.DialogDef> out) {
        // listFiles gives null when the directory cannot be read, and such a directory is skipped
        // without a problem.
        File[] files = dir.listFiles();
        if (files == null) return;
        // Sorting makes the load order repeatable, and with it which duplicate wins.
        Arrays.sort(files);
        for (File file : files) {
            // A subdirectory is walked fully at the point where it sorts among its siblings.
            if (file.isDirectory()) {
                walk(namespace, root, file, out);
                continue;
            }
            if (!file.getName().endsWith(".yml") && !file.getName().endsWith(".yaml")) {
                continue;
            }
            // A fresh configuration for each file, so keys from one file never carry into the
            // next.
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(file);
            } catch (Exception e) {
                // A file that fails to load adds one problem (root folder name, relative path,
                // first line of the parser message) and is skipped. Other files still load.
                problems.add(root.getName() + "/" + root.toPath().relativize(file.toPath()) + ": " + firstLine(e.getMessage()));
                continue;
            }
            // The path relative to the folder, with forward slashes even on Windows, such as
            // "shop/main.yml". It becomes the source of every problem for this file's dialogs.
            String where = root.toPath().relativize(file.toPath()).toString().replace('\\', '/');
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection section = yaml.getConfigurationSection(key);
                // A top-level scalar or list is ignored without a problem.
                if (section == null) continue;
                // Only the key is lowercased; the namespace is used as given.
                String id = namespace + ":" + key.toLowerCase(Locale.ROOT);
                // The file's own directory is the base for a relative json: path.
                Defs.DialogDef def = parse(id, namespace, where, section, file.getParentFile());
                // null means parse already recorded why this dialog was rejected.
                if (def == null) continue;
                checkJson(where, def);
                // Keys that differ only in case, or the same key in two files, map to one id. The
                // put below replaces the earlier def.
                if (out.containsKey(id)) {
                    problems.add(where + ": " + id + " is defined twice; the later one wins");
                }
                out.put(id, def);
            }
        }
    }

    // Flags text that looks like a JSON component but is not one; such text is shown as MiniMessage.
    private void checkJson(String source, Defs.DialogDef def) {
        // Gathers every shown string, including ones that may be null such as the external title
        // and tooltips. Each is passed as is to Text.jsonProblem.
        List<String> texts = new ArrayList<>();
        texts.add(def.title());
        texts.add(def.externalTitle());
        for (Defs.BodyDef b : def.body()) {
            texts.add(b.text());
            texts.add(b.name());
            texts.add(b.description());
            if (b.lore() != null) texts.addAll(b.lore());
        }
        for (Defs.InputDef in : def.inputs()) {
            texts.add(in.label());
        }
        // A copy, so the exit button can be checked without changing the def's own list.
        List<Defs.ButtonDef> buttons = new ArrayList<>(def.buttons());
        if (def.exit() != null) buttons.add(def.exit());
        for (Defs.ButtonDef b : buttons) {
            texts.add(b.label());
            texts.add(b.tooltip());
            if (b.actions() == null) continue;
            for (String line : b.actions()) {
                // Only tags that show text are checked, and group 2 is the text after the tag. For
                // example "  [Message]  hello " checks "hello".
                Matcher m = line == null ? null : TEXT_ACTION.matcher(line);
                if (m != null && m.matches()) {
                    texts.add(m.group(2).trim());
                }
            }
        }
        for (String text : texts) {
            String problem = Text.jsonProblem(text);
            if (problem != null) {
                // Text over 60 characters is cut to its first 60 plus "..." in the message.
                problems.add(source + ": " + def.id() + " has text that looks like a JSON component but is not one ("
                        + problem + "); it is shown as MiniMessage: "
                        + (text.length() > 60 ? text.substring(0, 60) + "..." : text));
            }
        }
    }

    /**
     * The match ignores case, and DOTALL lets the message text run across lines.
     */
    private static final Pattern TEXT_ACTION = Pattern.compile(
            "^\\s*\\[(message|msg|broadcast|actionbar|title)]\\s*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** s is the dialog's own section; its keys are read directly. */
    public Defs.DialogDef parse(String id, String namespace, String source, ConfigurationSection s, File baseDir) {
        // The name is everything after the first colon. An id with no colon is used whole, since
        // indexOf gives -1 and -1 + 1 is 0.
        String name = id.substring(id.indexOf(':') + 1);
        if (!NAME.matcher(name).matches()) {
            problems.add(source + ": '" + name + "' is not a usable dialog name (a-z, 0-9, _ . - only)");
            return null;
        }
        String json = null;
        // Only a string value counts. The stored value is the file's path, not its content, and a
        // missing file rejects the whole dialog.
        if (s.isString("json")) {
            File f = baseDir == null ? null : new File(baseDir, s.getString("json"));
            if (f == null || !f.isFile()) {
                problems.add(source + ": " + id + " names json file " + s.getString("json") + ", which is not there");
                return null;
            }
            json = f.getPath();
        }
        List<Defs.ButtonDef> buttons = new ArrayList<>();
        // The type is read first so that confirm/cancel below can turn AUTO into CONFIRMATION. A
        // type given explicitly is kept.
        Defs.Type type = type(s.getString("type", "auto"), source, id);
        // confirm:/cancel: (or yes:/no:) give a confirmation's two buttons.
        ConfigurationSection yes = first(s, "confirm", "yes", "true");
        ConfigurationSection no = first(s, "cancel", "no", "false");
        if (yes != null || no != null) {
            // Confirm is always added before cancel, and both come before the buttons: list. Their
            // fallback ids are "confirm" and "cancel".
            if (yes != null) buttons.add(button(yes, "confirm", source, id));
            if (no != null) buttons.add(button(no, "cancel", source, id));
            if (type == Defs.Type.AUTO) type = Defs.Type.CONFIRMATION;
        }
        int i = 0;
        // List buttons get fallback ids "0", "1" and so on, counted only among buttons: entries.
        for (Map<?, ?> raw : s.getMapList("buttons")) {
            buttons.add(button(section(raw), String.valueOf(i++), source, id));
        }
        // The exit button does not validate unless it says so.
        Defs.ButtonDef exit = s.isConfigurationSection("exit") ? button(s.getConfigurationSection("exit"), "exit", source, id) : null;
        // button() defaults validate to true, so the exit button is rebuilt with the default
        // false. Omitted gives false, validate: true stays true, and validate: false already gave
        // false and skips the rebuild.
        if (exit != null && exit.validate()) {
            exit = new Defs.ButtonDef(exit.id(), exit.label(), exit.tooltip(), exit.width(),
                    exit.permission(), exit.condition(), exit.forEach(), exit.actions(),
                    s.getConfigurationSection("exit").getBoolean("validate", false));
        }

        List<Defs.BodyDef> body = new ArrayList<>();
        // body() drops entries that are neither a string nor a map without a problem. A map
        // without text: or item: is reported.
        for (Object raw : s.getList("body", List.of())) {
            Defs.BodyDef b = body(raw, source, id);
            if (b != null) body.add(b);
        }
        List<Defs.InputDef> inputs = new ArrayList<>();
        for (Map<?, ?> raw : s.getMapList("inputs")) {
            Defs.InputDef in = input(section(raw), source, id);
            if (in != null) inputs.add(in);
        }
        // Each list entry becomes a row of strings. A map keeps its keys, with null values turned
        // into "". A scalar becomes a one-key row, so "- apple" gives {value=apple}.
        Map<String, List<Map<String, String>>> lists = new LinkedHashMap<>();
        ConfigurationSection listSection = s.getConfigurationSection("lists");
        if (listSection != null) {
            for (String list : listSection.getKeys(false)) {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Object row : listSection.getList(list, List.of())) {
                    Map<String, String> r = new LinkedHashMap<>();
                    if (row instanceof Map<?, ?> m) {
                        m.forEach((k, v) -> r.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
                    } else {
                        r.put("value", String.valueOf(row));
                    }
                    rows.add(r);
                }
                lists.put(list, rows);
            }
        }
        Map<String, String> defaults = new LinkedHashMap<>();
        ConfigurationSection defaultSection = s.getConfigurationSection("defaults");
        if (defaultSection != null) {
            // Each value is stored through String.valueOf, in key order.
            for (String k : defaultSection.getKeys(false)) {
                defaults.put(k, String.valueOf(defaultSection.get(k)));
            }
        }
        String command = s.getString("command");
        if (command != null) {
            // One leading slash is removed. A command that fails COMMAND is dropped with a
            // problem, but the dialog still loads.
            command = command.toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            if (!COMMAND.matcher(command).matches()) {
                problems.add(source + ": " + id + " command '" + command + "' must be one word of a-z, 0-9, _ and -");
                command = null;
            }
        }
        List<String> aliases = new ArrayList<>();
        // Aliases that fail COMMAND are dropped silently, unlike command.
        for (String alias : s.getStringList("aliases")) {
            String a = alias.toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            if (COMMAND.matcher(a).matches()) aliases.add(a);
        }
        Defs.After after = after(s.getString("after"), source, id);
        boolean pause = s.getBoolean("pause", false);
        // pause with after: none is turned off with a problem. The SEAMLESS case below turns it
        // off without one.
        if (pause && after == Defs.After.NONE) {
            problems.add(source + ": " + id + " cannot pause with after: none (the game refuses it); pause is off");
            pause = false;
        }
        // A seamless dialog never pauses.
        if (after == Defs.After.SEAMLESS) {
            pause = false;
        }
        String ifMissing = s.getString("if-missing");
        // A bare name gets this dialog's namespace, so "menu" in namespace "shop" becomes
        // "shop:menu".
        if (ifMissing != null && !ifMissing.contains(":")) {
            ifMissing = namespace + ":" + ifMissing;
        }

        // columns is at least 1, so 0 gives 1. escape: is read first, then can-close-with-escape:,
        // then true. Lists and defaults are wrapped unmodifiable, and the other lists are copied.
        return new Defs.DialogDef(id, namespace, source,
                s.getString("title", ""),
                s.getString("external-title"),
                type,
                Math.max(1, s.getInt("columns", 2)),
                s.getBoolean("escape", s.getBoolean("can-close-with-escape", true)),
                pause, after,
                List.copyOf(body), List.copyOf(inputs), List.copyOf(buttons), exit,
                Collections.unmodifiableMap(lists),
                command, List.copyOf(aliases), s.getString("permission"), List.copyOf(s.getStringList("args")),
                ifMissing, json, Collections.unmodifiableMap(defaults),
                quickAction(s, source, id),
                hideButton(s, type, buttons, exit, json, source, id));
    }

    /**
     * hide-button hides a notice's one bottom button. It is refused, with a problem and the buttons
     * staying, on a json: dialog, whose buttons come from the file, and on a dialog with more than
     * one button, a for-each button, or a links, confirmation or multi-action type.
     */
    private boolean hideButton(ConfigurationSection s, Defs.Type type, List<Defs.ButtonDef> buttons,
                               Defs.ButtonDef exit, String json, String source, String id) {
        // With hide-button off or absent, no checks run.
        if (!s.getBoolean("hide-button", false)) {
            return false;
        }
        if (json != null) {
            problems.add(source + ": " + id + " hide-button does nothing on a json: dialog, whose buttons are the file's; give the button an empty label and a width of "
                    + DialogHiddenButton.WIDTH + " there instead");
            return false;
        }
        // The count includes the exit button, so one list button plus an exit gives 2 and is
        // refused. A for-each button is refused even when it is the only one.
        int count = buttons.size() + (exit != null ? 1 : 0);
        // Only NOTICE or AUTO with at most one button and no for-each gets through.
        boolean stacks = type == Defs.Type.LINKS || type == Defs.Type.CONFIRMATION || type == Defs.Type.MULTI_ACTION || count > 1
                || buttons.stream().anyMatch(b -> b.forEach() != null);
        if (stacks) {
            problems.add(source + ": " + id + " hide-button hides a notice's one button at the bottom, and this dialog has more than one, so they all show. Keep one button (or none).");
            return false;
        }
        return true;
    }

    /**
     * quick-action: a boolean, a mode (direct or launcher), or a section with mode: and label:.
     * Absent or off means no quick-action.
     */
    private Defs.QuickAction quickAction(ConfigurationSection s, String source, String id) {
        String mode;
        String label = null;
        // In the section form, mode defaults to direct and label is optional.
        if (s.isConfigurationSection("quick-action")) {
            ConfigurationSection q = s.getConfigurationSection("quick-action");
            mode = q.getString("mode", "direct");
            label = q.getString("label");
        } else if (s.isBoolean("quick-action")) {
            // true gives direct with no label, and false gives no quick-action.
            return s.getBoolean("quick-action") ? new Defs.QuickAction(false, null) : null;
        } else {
            mode = s.getString("quick-action");
            if (mode == null) {
                return null;
            }
        }
        // The mode is lowercased and trimmed before matching. Only "launcher" sets the first field
        // true, and "" counts as off. Any other word falls back to direct with a problem.
        return switch (mode.toLowerCase(Locale.ROOT).trim()) {
            case "direct", "true", "yes", "on" -> new Defs.QuickAction(false, label);
            case "launcher" -> new Defs.QuickAction(true, label);
            case "false", "no", "off", "" -> null;
            default -> {
                problems.add(source + ": " + id + " quick-action '" + mode + "' is not direct or launcher; it is direct");
                yield new Defs.QuickAction(false, label);
            }
        };
    }

    /**
     * Keys are tried in order and scalars are skipped, so confirm: wins over yes: when both are
     * sections.
     */
    private static ConfigurationSection first(ConfigurationSection s, String... keys) {
        for (String k : keys) {
            if (s.isConfigurationSection(k)) return s.getConfigurationSection(k);
        }
        return null;
    }

    private Defs.Type type(String raw, String source, String id) {
        // Hyphens become underscores, so "multi-action" matches. An unknown type falls back to
        // AUTO with a problem.
        return switch (raw.toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "notice" -> Defs.Type.NOTICE;
            case "confirmation", "confirm" -> Defs.Type.CONFIRMATION;
            case "multi_action", "multi", "menu" -> Defs.Type.MULTI_ACTION;
            case "links", "server_links" -> Defs.Type.LINKS;
            case "auto" -> Defs.Type.AUTO;
            default -> {
                problems.add(source + ": " + id + " has unknown type '" + raw + "'; using auto");
                yield Defs.Type.AUTO;
            }
        };
    }

    private Defs.After after(String raw, String source, String id) {
        // A missing after: uses defaultAfter silently, while an unreadable one uses it with a
        // problem.
        if (raw == null) return defaultAfter;
        Defs.After after = Defs.After.parse(raw);
        if (after == null) {
            problems.add(source + ": " + id + " has unknown after '" + raw + "'");
            return defaultAfter;
        }
        return after;
    }

    private Defs.ButtonDef button(ConfigurationSection b, String fallbackId, String source, String id) {
        // Lines are added in a fixed order whatever the YAML key order. For example {close: true,
        // command: say hi} gives ["[player] say hi", "[close]"].
        List<String> actions = new ArrayList<>();
        // Syntax:
        //   actions: ["[player] say hi", "..."]   verbatim, the engine syntax itself
        //   action: "[close]"                     one line
        //   command: say hi                       shorthand for [player]
        //   console: stop                         shorthand for [console]
        //   open, url, copy, suggest, message     shorthand for the tag of the same name
        //   close: true                           [close]
        //   back: true                            [back]
        if (b.isList("actions")) actions.addAll(b.getStringList("actions"));
        else if (b.isString("actions")) actions.add(b.getString("actions"));
        if (b.isString("action")) actions.add(b.getString("action"));
        shorthand(b, "command", "player", actions);
        shorthand(b, "console", "console", actions);
        shorthand(b, "open", "open", actions);
        shorthand(b, "url", "url", actions);
        shorthand(b, "copy", "copy", actions);
        shorthand(b, "suggest", "suggest", actions);
        shorthand(b, "message", "message", actions);
        if (b.getBoolean("close", false)) actions.add("[close]");
        if (b.getBoolean("back", false)) actions.add("[back]");

        // Width defaults to 150. An out-of-range value is clamped with a problem, so 2000 becomes
        // 1024 and 0 becomes 1.
        int width = b.getInt("width", 150);
        if (width < 1 || width > 1024) {
            problems.add(source + ": " + id + " button width must be 1-1024");
            width = Math.max(1, Math.min(1024, width));
        }
        // The label falls back to text:, then to "Ok", and validate defaults to true.
        return new Defs.ButtonDef(b.getString("id", fallbackId),
                b.getString("label", b.getString("text", "Ok")),
                b.getString("tooltip"), width,
                b.getString("permission"), condition(b), forEach(b),
                List.copyOf(actions), b.getBoolean("validate", true));
    }

    private static void shorthand(ConfigurationSection b, String key, String tag, List<String> actions) {
        // Each list item becomes its own tagged line, with the value after one space.
        if (b.isList(key)) {
            for (String v : b.getStringList(key)) actions.add("[" + tag + "] " + v);
        } else if (b.isString(key)) {
            actions.add("[" + tag + "] " + b.getString(key));
        }
    }

    private Defs.BodyDef body(Object raw, String source, String id) {
        // A plain string becomes a 200-wide text entry with no condition or for-each.
        if (raw instanceof String text) {
            return new Defs.BodyDef(Defs.BodyKind.TEXT, text, 200, null, null, null, List.of(), null,
                    Defs.ModelData.NONE, 1, false, true, true, 16, 16, null, null, null);
        }
        if (!(raw instanceof Map<?, ?> map)) return null;
        ConfigurationSection b = section(map);
        // item: or head: makes an ITEM entry. The item defaults to player_head when head: is given
        // and to paper otherwise. amount is clamped to 1 to 99 when present and is 0 when absent.
        // Width and height are clamped to 1 to 256.
        if (b.contains("item") || b.contains("head")) {
            return new Defs.BodyDef(Defs.BodyKind.ITEM, null, 200,
                    b.getString("item", b.contains("head") ? "player_head" : "paper"),
                    b.getString("head"), b.getString("name"), b.getStringList("lore"),
                    b.getString("model"), modelData(b),
                    b.contains("amount") ? Math.max(1, Math.min(99, b.getInt("amount", 1))) : 0,
                    b.getBoolean("glow", false), b.getBoolean("tooltip", true), b.getBoolean("decorations", true),
                    clamp(b.getInt("width", 16), 1, 256), clamp(b.getInt("height", 16), 1, 256),
                    joined(b, "description"), condition(b), forEach(b));
        }
        // A list under text: is joined with newlines.
        String text = joined(b, "text");
        if (text == null) {
            problems.add(source + ": " + id + " has a body entry with neither text: nor item:");
            return null;
        }
        return new Defs.BodyDef(Defs.BodyKind.TEXT, text, clamp(b.getInt("width", 200), 1, 1024),
                null, null, null, List.of(), null, Defs.ModelData.NONE, 1, false, true, true, 16, 16, null, condition(b), forEach(b));
    }

    private Defs.InputDef input(ConfigurationSection in, String source, String id) {
        // key: is read first, then id:. Only ASCII letters, digits and underscore are accepted.
        String key = in.getString("key", in.getString("id"));
        if (key == null || !key.matches("[A-Za-z0-9_]+")) {
            problems.add(source + ": " + id + " has an input without a usable key (letters, digits and _)");
            return null;
        }
        // Compared without regard to case, so any casing of Clicks.TOKEN is rejected.
        if (key.equalsIgnoreCase(Clicks.TOKEN)) {
            problems.add(source + ": " + id + " has an input called " + key
                    + ", which Dialog Engine keeps for itself");
            return null;
        }
        // Hyphens become underscores, so "number-range" matches "number_range".
        String rawType = in.getString("type", "text").toLowerCase(Locale.ROOT).replace('-', '_');
        Defs.InputKind kind = switch (rawType) {
            case "options", "option", "dropdown", "select", "single_option", "choice" -> Defs.InputKind.OPTIONS;
            case "toggle", "boolean", "bool", "checkbox", "switch" -> Defs.InputKind.TOGGLE;
            case "text", "string", "input" -> Defs.InputKind.TEXT;
            case "number", "slider", "number_range", "range" -> Defs.InputKind.SLIDER;
            default -> {
                problems.add(source + ": " + id + " input " + key + " has unknown type '" + rawType + "'; using text");
                yield Defs.InputKind.TEXT;
            }
        };
        List<Defs.OptionDef> options = new ArrayList<>();
        Defs.ForEach optionsForEach = null;
        Defs.OptionDef template = null;
        // An options section is a template repeated by for-each, whose id and text default to
        // {row.id} and {row.text}. Without for-each a problem is added, but the input is still
        // returned.
        if (in.isConfigurationSection("options")) {
            ConfigurationSection o = in.getConfigurationSection("options");
            optionsForEach = forEach(o);
            template = new Defs.OptionDef(o.getString("id", "{row.id}"), o.getString("text", "{row.text}"), o.getString("initial"));
            if (optionsForEach == null) {
                problems.add(source + ": " + id + " input " + key + " options need for-each: or a list");
            }
        } else {
            // Three list forms are read: a map with id:, a one-entry map "id: text", and a scalar
            // used as both id and text. Maps with several keys but no id: are dropped silently.
            for (Object raw : in.getList("options", List.of())) {
                if (raw instanceof Map<?, ?> m) {
                    ConfigurationSection o = section(m);
                    if (o.contains("id")) {
                        // Text defaults to the id, and initial is stored as a string, "false" when
                        // absent.
                        options.add(new Defs.OptionDef(o.getString("id"), o.getString("text", o.getString("id")), String.valueOf(o.get("initial", "false"))));
                    } else if (m.size() == 1) {
                        Map.Entry<?, ?> e = m.entrySet().iterator().next();
                        options.add(new Defs.OptionDef(String.valueOf(e.getKey()), String.valueOf(e.getValue()), "false"));
                    }
                } else if (raw != null) {
                    options.add(new Defs.OptionDef(String.valueOf(raw), String.valueOf(raw), "false"));
                }
            }
            // Only an OPTIONS input with an empty list is rejected; other kinds keep an empty
            // options list.
            if (kind == Defs.InputKind.OPTIONS && options.isEmpty()) {
                problems.add(source + ": " + id + " input " + key + " has no options");
                return null;
            }
        }
        // Defaults are 0 and 100. For a slider with max at or below min, max becomes min + 1, so
        // min 10 with max 5 gives max 11.
        float min = (float) in.getDouble("min", 0);
        float max = (float) in.getDouble("max", 100);
        if (kind == Defs.InputKind.SLIDER && max <= min) {
            problems.add(source + ": " + id + " input " + key + " needs max above min");
            max = min + 1;
        }
        // max-length is at least 1, lines at least 0 and height 0 to 512. step stays null when
        // absent.
        return new Defs.InputDef(key, kind, in.getString("label", ""),
                in.getBoolean("label-visible", true), clamp(in.getInt("width", 200), 1, 1024),
                in.contains("initial") ? String.valueOf(in.get("initial")) : null,
                Math.max(1, in.getInt("max-length", 256)), Math.max(0, in.getInt("lines", 0)),
                clamp(in.getInt("height", 0), 0, 512), List.copyOf(options),
                optionsForEach, template,
                in.getString("on-true"), in.getString("on-false"),
                min, max, in.contains("step") ? (float) in.getDouble("step") : null,
                in.getString("format", "options.generic_value"), in.getBoolean("required", false),
                Math.max(0, in.getInt("min-length", 0)),
                in.getString("pattern"), in.getString("error"), condition(in));
    }

    private static String condition(ConfigurationSection s) {
        // if: wins over condition:, and a blank value counts as none.
        String c = s.getString("if", s.getString("condition"));
        return c == null || c.isBlank() ? null : c;
    }

    private static Defs.ForEach forEach(ConfigurationSection s) {
        // for-each: wins over foreach:. The list name is trimmed, the variable defaults to row,
        // and per-page and limit are floored at 0.
        String list = s.getString("for-each", s.getString("foreach"));
        return list == null || list.isBlank() ? null
                : new Defs.ForEach(list.trim(), s.getString("as", "row"),
                Math.max(0, s.getInt("per-page", 0)), Math.max(0, s.getInt("limit", 0)));
    }

    static Defs.ModelData modelData(ConfigurationSection b) {
        // A section fills the floats, flags, strings and colors lists and leaves the first list
        // empty. A scalar or list fills only the first list.
        String key = "custom-model-data";
        if (!b.contains(key)) return Defs.ModelData.NONE;
        if (b.isConfigurationSection(key)) {
            ConfigurationSection d = b.getConfigurationSection(key);
            return new Defs.ModelData(List.of(), texts(d, "floats"), texts(d, "flags"), texts(d, "strings"), texts(d, "colors"));
        }
        return new Defs.ModelData(texts(b, key), List.of(), List.of(), List.of(), List.of());
    }

    private static List<String> texts(ConfigurationSection s, String key) {
        // List elements are turned into strings with nulls dropped. A scalar becomes a one-item
        // list, and an absent key or a nested section gives an empty list.
        if (s.isList(key)) {
            List<?> values = s.getList(key);
            return values == null ? List.of() : values.stream().filter(Objects::nonNull).map(String::valueOf).toList();
        }
        Object v = s.get(key);
        return v == null || v instanceof ConfigurationSection ? List.of() : List.of(String.valueOf(v));
    }

    private static String joined(ConfigurationSection s, String key) {
        // A list is joined with newlines; otherwise the string is returned, or null when absent.
        if (s.isList(key)) return String.join("\n", s.getStringList(key));
        return s.getString(key);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static ConfigurationSection section(Map<?, ?> map) {
        // Nested maps become real sections, so isConfigurationSection and getConfigurationSection
        // work on maps taken from YAML lists.
        YamlConfiguration yaml = new YamlConfiguration();
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> nested) yaml.createSection(String.valueOf(k), nested);
            else yaml.set(String.valueOf(k), v);
        });
        return yaml;
    }

    private static String firstLine(String s) {
        // A null parser message becomes "unreadable", and only the first line of a message is
        // kept.
        if (s == null) return "unreadable";
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl);
    }
}
