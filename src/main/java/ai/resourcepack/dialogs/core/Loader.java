/*
 * Loader reads a folder tree of YAML files and turns each top-level section into a dialog
 * definition, with `loadFolder` → `walk` → `parse` → the `button`, `body` and `input` helpers as
 * the path each section takes. Nothing is thrown for bad content: each fault becomes a line in
 * `problems`, which collects across every call on one loader, and the faulty entry is dropped,
 * clamped or defaulted. `section` rewraps the raw maps found in lists so the helpers can use the
 * usual section accessors on them. `defaultAfter` fills in for dialogs whose `after` is missing or
 * unrecognised.
 */
package ai.resourcepack.dialogs.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the YAML files and turns them into definitions.
 *
 * <p>A file that does not load is reported and skipped. A body entry that is
 * neither text nor an item, or an input without a usable key, costs that one
 * entry. A dialog with no usable name or a missing json file costs that
 * dialog and not the folder.</p>
 */
final class Loader {

    /** Dialog names: lowercase, digits, and the few separators that read cleanly. */
    static final Pattern NAME = Pattern.compile("[a-z0-9_.\\-/]+");

    /** Command and alias names must survive being typed, so stricter than an id. */
    static final Pattern COMMAND = Pattern.compile("[a-z0-9_\\-]{1,32}");

    /** Problems found while loading, one line each, for the console to print. */
    final List<String> problems = new ArrayList<>();

    /**
     * Used by `after()` both when a dialog has no `after` key and when its value is not
     * recognised.
     */
    private final Defs.After defaultAfter;

    Loader(Defs.After defaultAfter) {
        this.defaultAfter = defaultAfter;
    }

    /** Every .yml and .yaml file under one folder, subfolders included, keyed namespace:name. */
    Map<String, Defs.DialogDef> loadFolder(String namespace, File folder) {
        // Insertion order follows the sorted traversal, so callers see dialogs in file-path order.
        Map<String, Defs.DialogDef> out = new LinkedHashMap<>();
        // A missing folder, or a path naming a plain file, yields an empty map and no problem
        // line.
        if (!folder.isDirectory()) {
            return out;
        }
        // The root is passed twice so that every file, however deep, is reported relative to the
        // top folder.
        walk(namespace, folder, folder, out);
        return out;
    }

    private void walk(String namespace, File root, File dir, Map<String, Defs.DialogDef> out) {
        // `listFiles` returns null on an I/O error, which ends this branch quietly.
        File[] files = dir.listFiles();
        if (files == null) {
            // The folder cannot be read.
            return;
        }
        // `File` sorts by pathname, so load order, and which duplicate wins, is the same on every
        // run; subfolders are walked where their names fall among the files.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                walk(namespace, root, f, out);
            } else if (f.getName().endsWith(".yml") || f.getName().endsWith(".yaml")) {
                // A fresh configuration per file, so one file's keys never leak into the next.
                YamlConfiguration yml = new YamlConfiguration();
                try {
                    yml.load(f);
                } catch (Exception e) {
                    // The problem names the folder and relative path, plus only the first line of
                    // the parser's message, which can run to several lines.
                    problems.add(root.getName() + "/" + root.toPath().relativize(f.toPath()) + ": "
                            + firstLine(e.getMessage()));
                    continue;
                }
                // Backslashes become slashes so problems read the same on every OS, e.g.
                // `sub\a.yml` becomes `sub/a.yml`.
                String where = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
                // Only top-level keys count; each one is a single dialog.
                for (String key : yml.getKeys(false)) {
                    ConfigurationSection s = yml.getConfigurationSection(key);
                    // A top-level scalar is not a dialog and is skipped without a problem.
                    if (s == null) {
                        continue;
                    }
                    // The key is lowercased, so in namespace `shop` the key `Main` becomes
                    // `shop:main`.
                    String id = namespace + ":" + key.toLowerCase(Locale.ROOT);
                    // The file's own folder is passed so a `json:` path resolves beside the yml
                    // that names it.
                    Defs.DialogDef def = parse(id, namespace, where, s, f.getParentFile());
                    if (def == null) {
                        continue;
                    }
                    // A YAML file cannot repeat a key, so a clash here comes from an earlier file;
                    // `put` below lets the later one replace it.
                    if (out.containsKey(id)) {
                        problems.add(where + ": " + id + " is defined twice; the later one wins");
                    }
                    out.put(id, def);
                }
            }
        }
    }

    /** One dialog's section, or null when it cannot be made to mean anything. */
    Defs.DialogDef parse(String id, String namespace, String source, ConfigurationSection s, File baseDir) {
        // The part after the first colon; `shop:main` gives `main`.
        String name = id.substring(id.indexOf(':') + 1);
        if (!NAME.matcher(name).matches()) {
            problems.add(source + ": '" + name + "' is not a usable dialog name (a-z, 0-9, _ . - only)");
            return null;
        }

        String json = null;
        // The json path is relative to `baseDir`; a null `baseDir` counts as a missing file and
        // drops the dialog.
        if (s.isString("json")) {
            File jf = baseDir == null ? null : new File(baseDir, s.getString("json"));
            if (jf == null || !jf.isFile()) {
                problems.add(source + ": " + id + " names json file " + s.getString("json")
                        + ", which is not there");
                return null;
            }
            json = jf.getPath();
        }

        List<Defs.ButtonDef> buttons = new ArrayList<>();
        // Unknown types are reported inside `type()` and become AUTO.
        Defs.Type type = type(s.getString("type", "auto"), source, id);

        // confirm and cancel (or yes and no) are the confirmation type's two
        // buttons, written as separate sections.
        ConfigurationSection yes = first(s, "confirm", "yes", "true");
        ConfigurationSection no = first(s, "cancel", "no", "false");
        // Either button alone is enough to make an AUTO dialog a confirmation; an explicit type is
        // kept as written. These buttons come before the `buttons` list.
        if (yes != null || no != null) {
            if (yes != null) {
                buttons.add(button(yes, "confirm", source, id));
            }
            if (no != null) {
                buttons.add(button(no, "cancel", source, id));
            }
            if (type == Defs.Type.AUTO) {
                type = Defs.Type.CONFIRMATION;
            }
        }

        // Unnamed list buttons get ids `0`, `1`, … in order of the map entries `getMapList`
        // returns.
        int i = 0;
        for (Map<?, ?> b : s.getMapList("buttons")) {
            buttons.add(button(section(b), String.valueOf(i++), source, id));
        }

        Defs.ButtonDef exit = s.isConfigurationSection("exit")
                ? button(s.getConfigurationSection("exit"), "exit", source, id) : null;
        // `button()` defaults `validate` to true, so `exit: {label: Back}` comes back validating;
        // rebuilding with a default of false flips that unless the section itself says true.
        if (exit != null && exit.validate()) {
            // The exit button validates only when its section asks for it.
            exit = new Defs.ButtonDef(exit.id(), exit.label(), exit.tooltip(), exit.width(),
                    exit.permission(), exit.condition(), exit.forEach(), exit.actions(),
                    s.getConfigurationSection("exit").getBoolean("validate", false));
        }

        List<Defs.BodyDef> body = new ArrayList<>();
        // Entries `body()` rejects are dropped; the rest keep their order.
        for (Object o : s.getList("body", List.of())) {
            Defs.BodyDef p = body(o, source, id);
            if (p != null) {
                body.add(p);
            }
        }

        List<Defs.InputDef> inputs = new ArrayList<>();
        // An input with a bad key or no options is dropped; the others are still loaded.
        for (Map<?, ?> ip : s.getMapList("inputs")) {
            Defs.InputDef in = input(section(ip), source, id);
            if (in != null) {
                inputs.add(in);
            }
        }

        // Each named list becomes rows of string fields, e.g. `{id: a, text: null}` gives `{id=a,
        // text=}`.
        Map<String, List<Map<String, String>>> lists = new LinkedHashMap<>();
        ConfigurationSection ls = s.getConfigurationSection("lists");
        if (ls != null) {
            for (String lid : ls.getKeys(false)) {
                List<Map<String, String>> rows = new ArrayList<>();
                // A key under `lists` that holds no list gets `List.of()` from `getList` and is
                // stored as an empty list.
                for (Object o : ls.getList(lid, List.of())) {
                    Map<String, String> row = new LinkedHashMap<>();
                    if (o instanceof Map<?, ?> m) {
                        m.forEach((k, v) -> row.put(String.valueOf(k),
                                v == null ? "" : String.valueOf(v)));
                    } else {
                        // A bare value becomes a row with the single field "value".
                        row.put("value", String.valueOf(o));
                    }
                    rows.add(row);
                }
                lists.put(lid, rows);
            }
        }
        Map<String, String> defaults = new LinkedHashMap<>();
        ConfigurationSection ds = s.getConfigurationSection("defaults");
        if (ds != null) {
            for (String k : ds.getKeys(false)) {
                // Every default is stored as text, whatever YAML type it was written as.
                defaults.put(k, String.valueOf(ds.get(k)));
            }
        }

        String command = s.getString("command");
        if (command != null) {
            // Lowercased before the leading slash is stripped, so `/Shop` becomes `shop`; a bad
            // command is reported and dropped, but the dialog still loads.
            command = command.toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            if (!COMMAND.matcher(command).matches()) {
                problems.add(source + ": " + id + " command '" + command
                        + "' must be one word of a-z, 0-9, _ and -");
                command = null;
            }
        }
        List<String> aliases = new ArrayList<>();
        // Aliases go through the same cleanup, but bad ones are dropped without a problem line.
        for (String a : s.getStringList("aliases")) {
            a = a.toLowerCase(Locale.ROOT).replaceFirst("^/", "");
            if (COMMAND.matcher(a).matches()) {
                aliases.add(a);
            }
        }

        Defs.After after = after(s.getString("after"), source, id);
        boolean pause = s.getBoolean("pause", false);
        // This combination is turned off rather than failing the dialog.
        if (pause && after == Defs.After.NONE) {
            problems.add(source + ": " + id + " cannot pause with after: none "
                    + "(the game refuses it); pause is off");
            pause = false;
        }

        String ifMissing = s.getString("if-missing");
        // A bare name is taken as this namespace, so `fallback` in namespace `shop` becomes
        // `shop:fallback`.
        if (ifMissing != null && !ifMissing.contains(":")) {
            ifMissing = namespace + ":" + ifMissing;
        }

        // `columns` is at least 1; `escape` wins over `can-close-with-escape`, which falls back to
        // true; the built collections are wrapped or copied so the definition cannot be changed
        // through them.
        return new Defs.DialogDef(id, namespace, source,
                s.getString("title", ""),
                s.getString("external-title"),
                type,
                Math.max(1, s.getInt("columns", 2)),
                s.getBoolean("escape", s.getBoolean("can-close-with-escape", true)),
                pause, after,
                List.copyOf(body), List.copyOf(inputs), List.copyOf(buttons), exit,
                Collections.unmodifiableMap(lists), command, List.copyOf(aliases),
                s.getString("permission"), List.copyOf(s.getStringList("args")),
                ifMissing, json, Collections.unmodifiableMap(defaults));
    }

    // --- buttons ------------------------------------------------------

    private static ConfigurationSection first(ConfigurationSection s, String... keys) {
        // The keys are tried in order, so a section with both `confirm` and `yes` uses `confirm`.
        for (String k : keys) {
            if (s.isConfigurationSection(k)) {
                return s.getConfigurationSection(k);
            }
        }
        return null;
    }

    private Defs.ButtonDef button(ConfigurationSection b, String fallbackId, String source, String id) {
        List<String> actions = new ArrayList<>();
        // The order of the built list is: `actions` (list or single string), then `action`, then
        // each shorthand in turn, then close, then back. `{command: give_kit, close: true}` gives
        // `[player] give_kit`, `[close]`.
        if (b.isList("actions")) {
            actions.addAll(b.getStringList("actions"));
        } else if (b.isString("actions")) {
            actions.add(b.getString("actions"));
        }
        if (b.isString("action")) {
            actions.add(b.getString("action"));
        }
        shorthand(b, "command", "player", actions);
        shorthand(b, "console", "console", actions);
        shorthand(b, "open", "open", actions);
        shorthand(b, "url", "url", actions);
        shorthand(b, "copy", "copy", actions);
        shorthand(b, "suggest", "suggest", actions);
        shorthand(b, "message", "message", actions);
        if (b.getBoolean("close", false)) {
            actions.add("[close]");
        }
        if (b.getBoolean("back", false)) {
            actions.add("[back]");
        }

        // An out-of-range width is reported and clamped, e.g. 2000 becomes 1024 and 0 becomes 1.
        int width = b.getInt("width", 150);
        if (width < 1 || width > 1024) {
            problems.add(source + ": " + id + " button width must be 1-1024");
            width = Math.max(1, Math.min(1024, width));
        }

        // The label falls back to `text`, then to `Ok`; `validate` defaults to true here.
        return new Defs.ButtonDef(
                b.getString("id", fallbackId),
                b.getString("label", b.getString("text", "Ok")),
                b.getString("tooltip"),
                width,
                b.getString("permission"),
                condition(b),
                forEach(b),
                List.copyOf(actions),
                b.getBoolean("validate", true));
    }

    /** command: give_kit -> [player] give_kit; one key, two spellings. */
    private static void shorthand(ConfigurationSection b, String key, String tag, List<String> out) {
        // A list gives one tagged action per entry, in list order.
        if (b.isList(key)) {
            for (String v : b.getStringList(key)) {
                out.add("[" + tag + "] " + v);
            }
        } else if (b.isString(key)) {
            out.add("[" + tag + "] " + b.getString(key));
        }
    }

    // --- body and inputs ----------------------------------------------

    private Defs.BodyDef body(Object o, String source, String id) {
        // A bare string is a text line of width 200, with every item field left empty.
        if (o instanceof String text) {
            return new Defs.BodyDef(Defs.BodyKind.TEXT, text, 200, null, null, null,
                    List.of(), null, 1, false, true, true, 16, 16, null, null, null);
        }
        // Anything neither string nor map is dropped without a problem line.
        if (!(o instanceof Map<?, ?> m)) {
            return null;
        }
        ConfigurationSection s = section(m);
        // `head` alone means a player head, otherwise the item defaults to `paper`; amount is kept
        // in 1–99 and width and height in 1–256.
        if (s.contains("item") || s.contains("head")) {
            return new Defs.BodyDef(Defs.BodyKind.ITEM, null, 200,
                    s.getString("item", s.contains("head") ? "player_head" : "paper"),
                    s.getString("head"),
                    s.getString("name"),
                    s.getStringList("lore"),
                    s.getString("model"),
                    Math.max(1, Math.min(99, s.getInt("amount", 1))),
                    s.getBoolean("glow", false),
                    s.getBoolean("tooltip", true),
                    s.getBoolean("decorations", true),
                    clamp(s.getInt("width", 16), 1, 256),
                    clamp(s.getInt("height", 16), 1, 256),
                    joined(s, "description"),
                    condition(s), forEach(s));
        }
        // Text may be a list, which `joined` turns into one multi-line string.
        String text = joined(s, "text");
        if (text == null) {
            problems.add(source + ": " + id + " has a body entry with neither text: nor item:");
            return null;
        }
        return new Defs.BodyDef(Defs.BodyKind.TEXT, text,
                clamp(s.getInt("width", 200), 1, 1024),
                null, null, null, List.of(), null, 1, false, true, true,
                16, 16, null, condition(s), forEach(s));
    }

    private Defs.InputDef input(ConfigurationSection in, String source, String id) {
        // `key` wins over `id`; only ASCII letters, digits and `_` pass.
        String key = in.getString("key", in.getString("id"));
        if (key == null || !key.matches("[A-Za-z0-9_]+")) {
            problems.add(source + ": " + id + " has an input without a usable key "
                    + "(letters, digits and _)");
            return null;
        }
        // Checked without regard to case, so `DialogEngine_Click` is refused too.
        if (key.equalsIgnoreCase("dialogengine_click")) {
            problems.add(source + ": " + id + " has an input called " + key
                    + ", which Dialog Engine keeps for itself");
            return null;
        }

        // Case and dashes are normalised first, so `Single-Option` becomes `single_option` and is
        // read as OPTIONS.
        String rawType = in.getString("type", "text").toLowerCase(Locale.ROOT).replace('-', '_');
        Defs.InputKind kind = switch (rawType) {
            case "text", "string", "input" -> Defs.InputKind.TEXT;
            case "options", "option", "single_option", "dropdown", "choice", "select" -> Defs.InputKind.OPTIONS;
            case "toggle", "bool", "boolean", "checkbox", "switch" -> Defs.InputKind.TOGGLE;
            case "slider", "number", "range", "number_range" -> Defs.InputKind.SLIDER;
            default -> {
                problems.add(source + ": " + id + " input " + key + " has unknown type '" + rawType
                        + "'; using text");
                yield Defs.InputKind.TEXT;
            }
        };

        List<Defs.OptionDef> options = new ArrayList<>();
        Defs.ForEach optionsForEach = null;
        Defs.OptionDef template = null;
        // A section under `options` is a template repeated for each row of a list; its id and text
        // default to the row's `id` and `text` fields. Without `for-each` this is only reported,
        // and the input is kept.
        if (in.isConfigurationSection("options")) {
            ConfigurationSection os = in.getConfigurationSection("options");
            optionsForEach = forEach(os);
            template = new Defs.OptionDef(
                    os.getString("id", "{row.id}"),
                    os.getString("text", "{row.text}"),
                    os.getString("initial"));
            if (optionsForEach == null) {
                problems.add(source + ": " + id + " input " + key
                        + " options need for-each: or a list");
            }
        } else {
            // Three list forms are accepted: a map with `id`, a one-entry map `id: text`, or a
            // bare value used as both. A map with neither is skipped silently.
            for (Object o : in.getList("options", List.of())) {
                if (o instanceof Map<?, ?> m) {
                    ConfigurationSection os = section(m);
                    if (os.contains("id")) {
                        options.add(new Defs.OptionDef(os.getString("id"),
                                os.getString("text", os.getString("id")),
                                String.valueOf(os.get("initial", "false"))));
                    } else if (m.size() == 1) {
                        Map.Entry<?, ?> e = m.entrySet().iterator().next();
                        options.add(new Defs.OptionDef(String.valueOf(e.getKey()),
                                String.valueOf(e.getValue()), "false"));
                    }
                } else if (o != null) {
                    options.add(new Defs.OptionDef(String.valueOf(o), String.valueOf(o), "false"));
                }
            }
            // Only an options input with nothing to choose is dropped; the template branch never
            // reaches this check.
            if (kind == Defs.InputKind.OPTIONS && options.isEmpty()) {
                problems.add(source + ": " + id + " input " + key + " has no options");
                return null;
            }
        }

        // A slider with max not above min gets max moved to min + 1, e.g. min 10 and max 5 gives
        // max 11.
        float min = (float) in.getDouble("min", 0);
        float max = (float) in.getDouble("max", 100);
        if (kind == Defs.InputKind.SLIDER && max <= min) {
            problems.add(source + ": " + id + " input " + key + " needs max above min");
            max = min + 1;
        }

        // `initial` is text only when present, `step` is null when absent, and `height` is kept in
        // 0–512.
        return new Defs.InputDef(
                key,
                kind,
                in.getString("label", ""),
                in.getBoolean("label-visible", true),
                clamp(in.getInt("width", 200), 1, 1024),
                in.contains("initial") ? String.valueOf(in.get("initial")) : null,
                Math.max(1, in.getInt("max-length", 256)),
                Math.max(0, in.getInt("lines", 0)),
                clamp(in.getInt("height", 0), 0, 512),
                List.copyOf(options),
                optionsForEach,
                template,
                in.getString("on-true"),
                in.getString("on-false"),
                min, max,
                in.contains("step") ? (float) in.getDouble("step") : null,
                in.getString("format", "options.generic_value"),
                in.getBoolean("required", false),
                Math.max(0, in.getInt("min-length", 0)),
                in.getString("pattern"),
                in.getString("error"),
                condition(in));
    }

    // --- helpers ------------------------------------------------------

    private static String condition(ConfigurationSection s) {
        // `if` wins over `condition`; blank counts as no condition.
        String c = s.getString("if", s.getString("condition"));
        return c == null || c.isBlank() ? null : c;
    }

    private static Defs.ForEach forEach(ConfigurationSection s) {
        // Either spelling works; the list name is trimmed, the row variable defaults to `row`, and
        // a negative `per-page` or `limit` becomes 0.
        String list = s.getString("for-each", s.getString("foreach"));
        if (list == null || list.isBlank()) {
            return null;
        }
        return new Defs.ForEach(list.trim(), s.getString("as", "row"),
                Math.max(0, s.getInt("per-page", 0)), Math.max(0, s.getInt("limit", 0)));
    }

    /** A body line may be one string or a list of them, joined with newlines. */
    private static String joined(ConfigurationSection s, String key) {
        // A list is joined with newlines; otherwise the single string, or null when the key is
        // absent.
        if (s.isList(key)) {
            return String.join("\n", s.getStringList(key));
        }
        return s.getString(key);
    }

    /**
     * For example, clamp(2000, 1, 1024) gives 1024 and clamp(-5, 0, 512) gives 0.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private Defs.Type type(String raw, String source, String id) {
        // `server-links` and `Server_Links` both reach the `server_links` case after this
        // normalisation.
        return switch (raw.toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "auto" -> Defs.Type.AUTO;
            case "notice" -> Defs.Type.NOTICE;
            case "confirmation", "confirm" -> Defs.Type.CONFIRMATION;
            case "multi_action", "multi", "menu" -> Defs.Type.MULTI_ACTION;
            case "links", "server_links" -> Defs.Type.LINKS;
            default -> {
                problems.add(source + ": " + id + " has unknown type '" + raw + "'; using auto");
                yield Defs.Type.AUTO;
            }
        };
    }

    private Defs.After after(String raw, String source, String id) {
        // Missing gives the default with no problem; an unknown value gives the default with a
        // problem line.
        if (raw == null) {
            return defaultAfter;
        }
        return switch (raw.toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "close" -> Defs.After.CLOSE;
            case "none", "stay" -> Defs.After.NONE;
            case "wait", "wait_for_response" -> Defs.After.WAIT_FOR_RESPONSE;
            default -> {
                problems.add(source + ": " + id + " has unknown after '" + raw + "'");
                yield defaultAfter;
            }
        };
    }

    /** A section from a map, so the usual accessors can read it. */
    static ConfigurationSection section(Map<?, ?> map) {
        // Nested maps become real subsections so `getConfigurationSection` works on them; every
        // other value is stored as it is.
        YamlConfiguration s = new YamlConfiguration();
        map.forEach((k, v) -> {
            if (v instanceof Map<?, ?> nested) {
                s.createSection(String.valueOf(k), nested);
            } else {
                s.set(String.valueOf(k), v);
            }
        });
        return s;
    }

    private static String firstLine(String s) {
        // Some exceptions carry no message; this keeps the problem line readable.
        if (s == null) {
            return "unreadable";
        }
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl);
    }
}
