package ai.resourcepack.dialogs.core.drawn;

import ai.resourcepack.dialogs.core.edit.EditWire;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogPlaceholders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A drawn dialog as a folder.
 *
 * <pre>
 *     dialog.yml    # Studio's dialog editor document, as YAML
 *     dialogs.json  # the built dialog
 *     pack/         # its textures and font: pack/assets/...
 *     .built        # sha256 of the dialog.yml `dialogs.json` was drawn from
 * </pre>
 */
public final class DrawnFiles {

    /** The dialog's source, in Studio's own document shape. */
    public static final String SOURCE = "dialog.yml";

    private static final String BUILT = ".built";

    private static final String HEADER =
            "# A drawn dialog: Studio's dialog editor document, as YAML.\n"
          + "# Edit it with /de edit, or by hand here and run /de reload: a changed\n"
          + "# file is redrawn by Studio (resourcepack.ai), which needs the internet.\n"
          + "# A clickable piece's command can be Dialog Engine actions, e.g.\n"
          + "#   value: \"[console] give {player} diamond; [message] <green>Here you go\"\n";

    /**
     * Both spellings are kept from the old dialog.yml across a pull that rewrites the source.
     */
    private static final List<String> SERVER_KEYS = List.of("quickAction", "quick-action");

    private static final Gson GSON =
            new GsonBuilder().disableHtmlEscaping().create();

    private DrawnFiles() {
    }

    /*
     * -- The folder --------------------------------------------------------
     */

    /**
     * The folder's document, read from dialog.yml. An old `spec.json` is read once,
     * rewritten as dialog.yml and deleted. null when neither exists.
     */
    public static Map<String, Object> read(Path dir) throws IOException {
        Path yml = dir.resolve(SOURCE);
        if (Files.isRegularFile(yml)) {
            Object loaded = yaml().load(Files.readString(yml, StandardCharsets.UTF_8));
            if (loaded instanceof Map<?, ?> map) {
                return (Map<String, Object>) map;
            }
            throw new IOException("dialog.yml is not a YAML map");
        }
        Path json = dir.resolve("spec.json");
        if (Files.isRegularFile(json)) {
            Map<String, Object> spec = GSON.fromJson(
                    Files.readString(json, StandardCharsets.UTF_8), MAP);
            // dialog.yml is written before spec.json is deleted. A failed write leaves spec.json
            // in place to be read again next time.
            write(dir, spec);
            Files.delete(json);
            return spec;
        }
        return null;
    }

    /** Write the document as dialog.yml; record what dialogs.json was drawn from. */
    static void write(Path dir, Map<String, Object> spec) throws IOException {
        Files.createDirectories(dir);
        String text = HEADER + yaml().dump(tidy(spec));
        Files.writeString(dir.resolve(SOURCE), text, StandardCharsets.UTF_8);
        // The hash covers the exact text written, header included. Any later edit to dialog.yml,
        // even to a comment, makes stale() report a redraw.
        Files.writeString(dir.resolve(BUILT), hash(text), StandardCharsets.UTF_8);
    }

    /** Whole doubles become longs, so the YAML shows 1 rather than 1.0; map keys become strings. */
    private static Object tidy(Object value) {
        // rint(NaN) is not equal to NaN, so NaN stays a double; infinity equals its own rint,
        // hence the explicit check. Below 1e15 every whole double converts to a long exactly.
        if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite() && Math.abs(d) < 1e15) {
            return d.longValue();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // String.valueOf can turn two keys into one string, such as 1 and "1"; the later one
            // then replaces the earlier.
            map.forEach((k, v) -> out.put(String.valueOf(k), tidy(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object v : list) {
                out.add(tidy(v));
            }
            return out;
        }
        return value;
    }

    /*
     * -- The built file ----------------------------------------------------
     */

    /**
     * Whether dialog.yml needs redrawing: dialogs.json is missing, or dialog.yml no
     * longer matches the hash recorded in .built.
     */
    static boolean stale(Path dir) {
        try {
            Path yml = dir.resolve(SOURCE);
            if (!Files.isRegularFile(yml)) {
                return false;      // nothing to draw from
            }
            if (!Files.isRegularFile(dir.resolve("dialogs.json"))) {
                return true;
            }
            Path built = dir.resolve(BUILT);
            // A missing .built counts as stale. The recorded hash is trimmed, so a trailing
            // newline added by hand still matches.
            return !Files.isRegularFile(built)
                    || !Files.readString(built).trim().equals(
                            hash(Files.readString(yml, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // An unreadable folder is reported as not stale, so it is not redrawn.
            return false;
        }
    }

    /*
     * -- The pull write ----------------------------------------------------
     */

    /**
     * Write a drawing: dialogs.json, its files under pack/, and (when writeSource)
     * the source as dialog.yml. A command the drawing runs that dialog.yml does not
     * have is refused before anything is written. The pull's files replace the
     * whole pack/.
     */
    public static void writeDrawing(Path dir, EditWire.Pull pull, boolean writeSource)
            throws IOException {
        Map<String, Object> source = writeSource ? pull.dialog.spec : read(dir);
        // The drawing's run commands are checked against the source it will sit beside, before
        // anything is written. When there is no source to read, the allowed set is empty, so every
        // run command that is not keyed or an engine action is refused.
        List<String> invented = invented(GSON.toJsonTree(pull.dialog.built), commands(source));
        if (!invented.isEmpty()) {
            throw new IOException("the drawing runs a command dialog.yml does not have: " + invented.get(0));
        }
        Path pack = dir.resolve("pack");
        Map<Path, byte[]> files = new LinkedHashMap<>();
        // Every file is checked and decoded into memory before pack/ is touched. A bad path or bad
        // base64 therefore throws while the old pack is still whole.
        for (EditWire.File f : pull.files == null ? List.<EditWire.File>of() : pull.files) {
            // The character set leaves out backslashes, colons and spaces, and ".." is refused
            // outright. Together with the normalize check below, no entry can resolve outside
            // pack/.
            if (f.path == null || !f.path.startsWith("pack/")
                    || !f.path.matches("[A-Za-z0-9._/\\-]+") || f.path.contains("..")) {
                throw new IOException("refused a file outside the dialog's pack: " + f.path);
            }
            Path target = dir.resolve(f.path).normalize();
            if (!target.startsWith(pack)) {
                throw new IOException("refused " + f.path);
            }
            files.put(target, "base64".equals(f.encoding)
                    ? Base64.getDecoder().decode(f.content)
                    : f.content.getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(dir);
        if (Files.isDirectory(pack)) {
            try (Stream<Path> walk = Files.walk(pack)) {
                // Files.walk yields a folder before its contents, so the reverse order deletes
                // children first; a folder must be empty before Files.delete removes it.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
        for (Map.Entry<Path, byte[]> e : files.entrySet()) {
            Files.createDirectories(e.getKey().getParent());
            Files.write(e.getKey(), e.getValue());
        }
        Files.writeString(dir.resolve("dialogs.json"), GSON.toJson(pull.dialog.built));
        if (writeSource) {
            // keepServerKeys reads the old dialog.yml while the call's argument is built, which is
            // before write replaces it. Reordering these would lose the old server keys.
            write(dir, keepServerKeys(dir, pull.dialog.spec));
        } else {
            // Record which dialog.yml this build came from.
            Files.writeString(dir.resolve(BUILT),
                    hash(Files.readString(dir.resolve(SOURCE), StandardCharsets.UTF_8)));
        }
    }

    /**
     * Server-side keys the drawing does not carry, kept from the dialog.yml
     * already in the folder.
     */
    private static Map<String, Object> keepServerKeys(Path dir, Map<String, Object> spec) {
        if (spec == null) {
            return null;
        }
        Map<String, Object> old;
        try {
            old = read(dir);
        } catch (IOException | RuntimeException e) {
            return spec;
        }
        if (old == null) {
            return spec;
        }
        Map<String, Object> out = new LinkedHashMap<>(spec);
        for (String k : SERVER_KEYS) {
            // Keys sent with the drawing win. The old file only fills a key the drawing left out,
            // and each spelling is handled on its own.
            if (!out.containsKey(k) && old.containsKey(k)) {
                out.put(k, old.get(k));
            }
        }
        return out;
    }

    /*
     * -- The textual command firewalls -------------------------------------
     */

    private static final Pattern CHAT_ILLEGAL = Pattern.compile("[\\x00-\\x1f\\x7f§]");

    static final int MAX_CLICK_COMMANDS = 16;

    /** One command line as Minecraft would carry it: no slash, no controls. */
    static String commandText(String value) {
        String s = value.stripLeading();
        // Only one leading slash is removed: "  //say hi" becomes "/say hi".
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        // Control characters, DEL and § are removed before the trailing strip, so a trailing "\n"
        // or "\r" never survives.
        return CHAT_ILLEGAL.matcher(s).replaceAll("").stripTrailing();
    }

    /**
     * Every string in the document as a command, normalized, widened by each
     * list's rows and each grid's slot numbers.
     */
    public static Set<String> commands(Map<String, Object> spec) {
        Set<String> out = new HashSet<>();
        if (spec == null) {
            return out;
        }
        Set<String> written = new LinkedHashSet<>();
        collect(spec, written);
        // Rows are widened first and slots second, so a text with both a list placeholder and
        // {slot} gets every row-and-slot pair.
        for (String text : withSlots(withRows(written, lists(spec)), slotNumbers(spec))) {
            String c = commandText(text);
            if (!c.isEmpty()) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * The console and multi-line run commands this spec's clicks carry, widened by
     * list rows and slot numbers, each under its key.
     */
    public static Map<String, String> consoleCommands(Map<String, Object> spec) {
        Map<String, String> out = new LinkedHashMap<>();
        List<Click> clicks = new ArrayList<>();
        clicks(spec, clicks);
        if (clicks.isEmpty()) {
            return out;
        }
        Map<String, ListRows> lists = lists(spec);
        Set<Integer> slots = slotNumbers(spec);
        for (Click click : clicks) {
            for (String value : withSlots(withRows(List.of(click.value()), lists), slots)) {
                keyed(click.console(), value, out);
            }
        }
        return out;
    }

    private record Click(boolean console, String value) {
    }

    private static void clicks(Object value, List<Click> out) {
        if (value instanceof Map<?, ?> map) {
            boolean console = "console_command".equals(map.get("action"));
            boolean run = "run_command".equals(map.get("action"));
            if ((console || run) && map.get("value") instanceof String raw) {
                out.add(new Click(console, raw));
            }
            for (Object v : map.values()) {
                clicks(v, out);
            }
        } else if (value instanceof List<?> list) {
            for (Object v : list) {
                clicks(v, out);
            }
        }
    }

    /**
     * Files a click's command lines under their key: every console click, and a
     * run click only when it has two or more lines.
     */
    private static void keyed(boolean console, String value, Map<String, String> out) {
        // A click holding a $(name) input is left out altogether, even if other lines in it are
        // fixed.
        if (TYPED.matcher(value).find()) {
            return; // a typed $(...) input is only known at click time
        }
        List<String> lines = commandLines(value);
        if (lines.isEmpty()) {
            return;
        }
        // A one-line run click gets no key. A console click always does. Identical command text
        // maps to the same key and overwrites it with the same value.
        if (console || lines.size() >= 2) {
            String commands = String.join("\n", lines);
            out.put(consoleKey(commands), commands);
        }
    }

    /** The command lines a click will run, at most {@value #MAX_CLICK_COMMANDS}. */
    static List<String> commandLines(String value) {
        List<String> out = new ArrayList<>();
        for (String line : value.split("\r?\n", -1)) {
            String command = commandText(line);
            // Lines past the 16th non-empty one are dropped without error.
            if (!command.isEmpty() && out.size() < MAX_CLICK_COMMANDS) {
                out.add(command);
            }
        }
        return out;
    }

    /** A typed input reference, {@code $(name)}. */
    private static final Pattern TYPED = Pattern.compile("\\$\\([A-Za-z0-9_]+\\)");

    /** The authored slot reference, as it rests in a command. */
    static final String SLOT_PLACEHOLDER = "{slot}";

    private static final int SLOTS_MAX_COLUMNS = 13;
    private static final int SLOTS_MAX_ROWS = 8;

    private static final int MAX_ROWS = 64;
    private static final int UNWRITTEN_ROWS = 12;

    /** The key of a command: 8 hex digits of FNV-1a over its UTF-16 units. */
    static String consoleKey(String command) {
        // This is 32-bit FNV-1a; int overflow wraps modulo 2^32 as the hash intends. %08x prints a
        // negative int as its 8 two's-complement digits, so the empty string keys as "811c9dc5".
        int hash = 0x811c9dc5;
        for (int i = 0; i < command.length(); i++) {
            hash ^= command.charAt(i);
            hash *= 0x01000193;
        }
        return String.format("%08x", hash);
    }

    /**
     * Every slot number a grid in this document can report; a container grid is read
     * as at most {@value #SLOTS_MAX_COLUMNS} by {@value #SLOTS_MAX_ROWS}.
     */
    static Set<Integer> slotNumbers(Object spec) {
        Set<Integer> out = new TreeSet<>();
        slotNumbers(spec, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void slotNumbers(Object value, Set<Integer> out) {
        if (value instanceof Map<?, ?> map) {
            if (map.containsKey("slots")) {
                gridNumbers((Map<String, Object>) map, out);
            }
            for (Object v : map.values()) {
                slotNumbers(v, out);
            }
        } else if (value instanceof List<?> list) {
            for (Object v : list) {
                slotNumbers(v, out);
            }
        }
    }

    /**
     * The slots one grid can report: a named player inventory part, or a container's
     * columns times rows.
     */
    private static void gridNumbers(Map<String, Object> grid, Set<Integer> out) {
        Object slots = grid.get("slots");
        // A named slot set returns here even when a container is also given; an unknown name adds
        // nothing.
        if (slots instanceof String name) {
            switch (name) {
                case "inventory", "all" -> range(0, 36, out);
                case "storage" -> range(9, 36, out);
                case "hotbar" -> range(0, 9, out);
                case "enderchest", "ender" -> range(0, 27, out);
                default -> {
                    // any other name reports no slot number
                }
            }
            return;
        }
        if (grid.get("container") instanceof String container && !container.isBlank()) {
            int columns;
            int rows;
            // The first number is columns (1..13) and the second rows (1..8), each rounded and
            // clamped. Slots [9, 3] give 0..26; the largest grid gives 0..103.
            if (slots instanceof List<?> dims && !dims.isEmpty()) {
                columns = whole(dims.get(0), SLOTS_MAX_COLUMNS);
                rows = dims.size() > 1 ? whole(dims.get(1), SLOTS_MAX_ROWS) : 1;
            } else if (slots instanceof Number n) {
                columns = whole(n, SLOTS_MAX_COLUMNS);
                rows = 1;
            } else {
                return; // a size it cannot read
            }
            range(0, columns * rows, out);
        }
    }

    /** A document number rounded and clamped to 1..max; 1 when it is not a finite number. */
    private static int whole(Object v, int max) {
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // A zero or negative size counts as 1, as does NaN, infinity or a non-number.
            return Double.isNaN(d) || Double.isInfinite(d) ? 1
                    : (int) Math.max(1, Math.min(max, Math.round(d)));
        }
        return 1;
    }

    private static void range(int from, int to, Set<Integer> out) {
        for (int i = from; i < to; i++) {
            out.add(i);
        }
    }

    /**
     * The texts as written, plus, for each text carrying {@code {slot}}, a copy with
     * it replaced by each slot number.
     */
    private static Set<String> withSlots(Collection<String> texts, Set<Integer> numbers) {
        Set<String> out = new LinkedHashSet<>(texts);
        if (numbers.isEmpty()) {
            return out;
        }
        for (String text : texts) {
            if (!text.contains(SLOT_PLACEHOLDER)) {
                continue;
            }
            for (int n : numbers) {
                // String.replace swaps every {slot} in the text for the same number. The
                // unreplaced text stays in the set as well.
                out.add(text.replace(SLOT_PLACEHOLDER, String.valueOf(n)));
            }
        }
        return out;
    }

    /** Rows drawn, and counted rows. */
    private record ListRows(int filled, int counted) {
    }

    /** Each `{list}`'s rows: drawn rows, or counted rows when it has a readable count. */
    private static Map<String, ListRows> lists(Object spec) {
        Map<String, ListRows> out = new LinkedHashMap<>();
        lists(spec, out);
        return out;
    }

    private static void lists(Object value, Map<String, ListRows> out) {
        if (value instanceof Map<?, ?> map) {
            if (map.get("list") instanceof String name && name.matches("[A-Za-z0-9_]+")) {
                // Rows are truncated to an int and clamped to 1..64. When rows is absent or not a
                // number, 12 are assumed.
                int rows = map.get("rows") instanceof Number n
                        ? Math.min(MAX_ROWS, Math.max(1, n.intValue())) : UNWRITTEN_ROWS;
                int count = counted(map.get("count"));
                // A readable count turns every row into a counted row: rows 5 with count 20 gives
                // (0, 20), and rows 5 with no count gives (5, 0). A named count reads as 0, so it
                // gives (0, rows).
                ListRows drawn = count < 0 ? new ListRows(rows, 0)
                        : new ListRows(0, Math.max(rows, count));
                // Lists sharing a name are merged field by field to the larger value, so widening
                // covers the biggest of them.
                out.merge(name, drawn, (a, b) -> new ListRows(
                        Math.max(a.filled(), b.filled()), Math.max(a.counted(), b.counted())));
            }
            for (Object v : map.values()) {
                lists(v, out);
            }
        } else if (value instanceof List<?> list) {
            for (Object v : list) {
                lists(v, out);
            }
        }
    }

    /**
     * A list's count: a number clamped to 0..{@value #MAX_ROWS}, 0 for a named count,
     * -1 when it cannot be read.
     */
    private static int counted(Object count) {
        if (count instanceof Number n) {
            double d = n.doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d)
                    ? -1 : (int) Math.max(0, Math.min(MAX_ROWS, Math.round(d)));
        }
        if (count instanceof String s) {
            String t = s.strip();
            // Only 1 to 3 digits count as a number here; "007" reads as 7 and "500" as 64. Any
            // other string that is not a count name gives -1.
            if (t.matches("\\d{1,3}")) {
                return Math.min(MAX_ROWS, Integer.parseInt(t));
            }
            return COUNT_NAME.matcher(t).matches() ? 0 : -1;
        }
        return -1;
    }

    /** A count given by name: {@code {name}}, {@code %name%} or a bare name. */
    private static final Pattern COUNT_NAME =
            Pattern.compile("\\{[A-Za-z0-9_]{1,48}}|%[A-Za-z0-9_]{1,48}%|[A-Za-z_][A-Za-z0-9_]{0,47}");

    /**
     * The `{list}` placeholder: the list's name, an optional `_suffix`, and an
     * optional {@code ?} choice.
     */
    private static Pattern placeholder(String name) {
        // Group 1 is "" when there is no suffix and never null; group 2 is null when there is no
        // choice. Both {name} and {name_x?...} match.
        return Pattern.compile("\\{" + Pattern.quote(name) + "((?:_[A-Za-z0-9_]*)?)"
                + "(\\?[^{}]*)?\\}");
    }

    /** The texts as written, plus the row copies of each text carrying a list placeholder. */
    private static Set<String> withRows(Collection<String> written, Map<String, ListRows> lists) {
        Set<String> out = new LinkedHashSet<>(written);
        for (Map.Entry<String, ListRows> list : lists.entrySet()) {
            Pattern placeholder = placeholder(list.getKey());
            // The loop walks a snapshot because out grows inside it. It walks all of out, not just
            // written, so copies made for one list are widened again by the lists after it.
            for (String text : List.copyOf(out)) {
                if (placeholder.matcher(text).find()) {
                    out.addAll(rowCopies(text, placeholder, list.getKey(), list.getValue()));
                }
            }
        }
        return out;
    }

    /** One copy of the text per row, the list placeholder pointed at that row. */
    private static List<String> rowCopies(String text, Pattern placeholder,
            String name, ListRows rows) {
        List<String> out = new ArrayList<>(rows.filled() + rows.counted());
        for (int k = 1; k <= rows.filled(); k++) {
            // A drawn row: the placeholder names row k.
            String row = "{" + name + "_" + k;
            // Drawn row 3 of "items": {items} becomes {items_3}, {items_name} becomes
            // {items_3_name}, and {items?a} becomes {items_3?a}. quoteReplacement keeps any $ or \
            // in the text literal.
            out.add(placeholder.matcher(text).replaceAll(
                    m -> Matcher.quoteReplacement(row + m.group(1)
                            + (m.group(2) == null ? "" : m.group(2)) + "}")));
        }
        for (int k = 1; k <= rows.counted(); k++) {
            // A counted row: a bare placeholder becomes the row number.
            String row = "{" + name + "_" + k;
            String number = String.valueOf(k);
            // Counted row 3: {items} becomes "3" and {items_name} becomes {items_3_name}. A choice
            // becomes whatever choose returns for "3", or "" when it returns nothing.
            out.add(placeholder.matcher(text).replaceAll(m -> {
                String choice = m.group(2);
                if (!m.group(1).isEmpty()) {         // a suffixed placeholder names row k
                    return Matcher.quoteReplacement(row + m.group(1)
                            + (choice == null ? "" : choice) + "}");
                }
                if (choice == null) {                // bare {list}: the row number
                    return number;
                }
                // a choice resolved against the row number
                return Matcher.quoteReplacement(
                        DialogPlaceholders.choose(choice.substring(1),
                                Optional.of(number)).orElse(""));
            }));
        }
        return out;
    }

    /** Every non-blank string in the document. */
    private static void collect(Object value, Set<String> out) {
        if (value instanceof String s) {
            if (!s.isBlank()) {
                out.add(s);
            }
        } else if (value instanceof Map<?, ?> map) {
            // Only map values are collected, never keys. Blank strings are skipped.
            for (Object v : map.values()) {
                collect(v, out);
            }
        } else if (value instanceof List<?> list) {
            for (Object v : list) {
                collect(v, out);
            }
        }
    }

    /** The drawing's `run_command` clicks that the allowed commands do not cover. */
    public static List<String> invented(JsonElement built, Set<String> allowed) {
        List<String> out = new ArrayList<>();
        scan(built, allowed, out);
        return out;
    }

    private static void scan(JsonElement e, Set<String> allowed, List<String> out) {
        if (e instanceof JsonArray a) {
            for (JsonElement x : a) {
                scan(x, allowed, out);
            }
        } else if (e instanceof JsonObject o) {
            // Both shapes count as a run click: "action": "run_command" and "type":
            // "minecraft:run_command". Either one needs a string "command".
            boolean runs = (o.get("action") instanceof JsonPrimitive p
                        && p.isString() && "run_command".equals(p.getAsString()))
                    || (o.get("type") instanceof JsonPrimitive typeValue
                        && typeValue.isString()
                        && "minecraft:run_command".equals(typeValue.getAsString()));
            if (runs && o.get("command") instanceof JsonPrimitive c && c.isString()) {
                String command = c.getAsString();
                // Keyed clicks and engine actions pass; anything else must be allowed.
                boolean byKey = DrawnDialogs.CONSOLE_CLICK
                        .matcher(command).matches()
                        || DrawnDialogs.RUN_CLICK
                        .matcher(command).matches();
                if (!byKey
                        && !DrawnDialogs.ENGINE_CLICK
                        .matcher(command).matches()
                        && !allowed.contains(commandText(command))) {
                    out.add(command);
                }
            }
            // Children are scanned even under a run click, so nested clicks are checked too.
            for (Map.Entry<String, JsonElement> x : o.entrySet()) {
                scan(x.getValue(), allowed, out);
            }
        }
    }

    /** The document's YAML reading and writing. */
    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setIndicatorIndent(0);
        dump.setWidth(120);
        // With line splitting off, long strings are written on one line instead of folded at 120
        // columns.
        dump.setSplitLines(false);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(8 * 1024 * 1024);
        // SafeConstructor builds only standard YAML types (maps, lists, strings, numbers and the
        // like), never arbitrary classes. The code point limit is 8 × 1024 × 1024 = 8,388,608.
        return new Yaml(new SafeConstructor(load),
                new Representer(dump), dump, load);
    }

    /** SHA-256 hex of the text, line endings normalized to \n. */
    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The type an old spec.json is read as. */
    private static final Type MAP =
            new TypeToken<Map<String, Object>>() { }.getType();

    /**
     * Whether the built dialog draws in the pack's default font: dialogs.json exists,
     * the pack has a default font, and dialogs.json references no `rpai:dialog_` font.
     */
    static boolean inDefaultFont(Path dir) {
        try {
            Path built = dir.resolve("dialogs.json");
            if (!Files.isRegularFile(built)
                    || !Files.isRegularFile(dir.resolve("pack/assets/minecraft/font/default.json"))) {
                return false;
            }
            // This is a plain text search, so the marker anywhere in dialogs.json, including
            // inside a string, counts as a font reference.
            return !Files.readString(built, StandardCharsets.UTF_8).contains("\"rpai:dialog_");
        } catch (IOException e) {
            return false;
        }
    }

}
