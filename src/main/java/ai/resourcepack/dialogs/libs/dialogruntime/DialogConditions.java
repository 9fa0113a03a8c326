package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drops the parts of dialog JSON marked {@code "insertion":"rp:if:<condition>"} whose condition
 * fails for the viewer, and unmarks the rest.
 *
 * <p>A condition is terms joined by {@code &&} and {@code ||} ({@code &&} binds first). A term is
 * {@code perm:<node>}, a comparison {@code {coins} >= 10} ({@code == != >= <= > <}), or a value
 * that holds unless blank, {@code false} or {@code 0}; a leading {@code !} negates it.</p>
 */
public final class DialogConditions {
    public static final String IF = "rp:if:";

    private static final Pattern COMPARE = Pattern.compile("(.*?)(==|!=|>=|<=|>|<)(.*)");
    private static final Gson GSON = new Gson();

    private DialogConditions() {
    }

    public static boolean any(String json) {
        return json != null && json.contains(IF);
    }

    /** The JSON without the parts whose condition fails; each condition is tested once. */
    public static String strip(String json, Function<String, Optional<String>> lookup, Predicate<String> permission) {
        Map<String, Boolean> known = new HashMap<>();
        return marked(json, IF, (part, condition) -> known.computeIfAbsent(condition, c -> test(c, lookup, permission)));
    }

    public static boolean test(String condition, Function<String, Optional<String>> lookup, Predicate<String> permission) {
        for (String either : condition.split("\\|\\|")) {
            boolean all = true;
            for (String term : either.split("&&")) all = all && term(term.trim(), lookup, permission);
            if (all) return true;
        }
        return false;
    }

    private static boolean term(String term, Function<String, Optional<String>> lookup, Predicate<String> permission) {
        if (term.startsWith("!")) return !term(term.substring(1).trim(), lookup, permission);
        if (term.startsWith("perm:")) return permission.test(term.substring(5).trim());
        // Split before filling, so a value cannot bring an operator of its own.
        Matcher m = COMPARE.matcher(term);
        if (!m.matches()) {
            String value = fill(term, lookup).trim();
            return !value.isEmpty() && !value.equalsIgnoreCase("false") && !value.equals("0");
        }
        String left = fill(m.group(1), lookup), right = fill(m.group(3), lookup);
        if (m.group(2).equals("==")) return DialogSorts.compare(left, right) == 0;
        if (m.group(2).equals("!=")) return DialogSorts.compare(left, right) != 0;
        // Order is only judged between numbers: a missing value is neither above nor below 10.
        Double a = number(left), b = number(right);
        if (a == null || b == null) return false;
        return switch (m.group(2)) {
            case ">=" -> a >= b;
            case "<=" -> a <= b;
            case ">" -> a > b;
            default -> a < b;
        };
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text with its {@code {name}} placeholders filled, as {@link DialogPlaceholders} fills them. */
    static String fill(String text, Function<String, Optional<String>> lookup) {
        return DialogPlaceholders.text(text, lookup);
    }

    /**
     * Walks the JSON for objects whose insertion starts with {@code prefix}. Each loses its marker
     * and is handed, with the marker's rest, to {@code keep}, which may change it and answers
     * whether it stays: one that goes leaves its array, or becomes an empty text where it is a
     * field's value.
     */
    static String marked(String json, String prefix, BiPredicate<JsonObject, String> keep) {
        try {
            JsonElement root = walk(JsonParser.parseString(json), prefix, keep);
            return GSON.toJson(root == null ? text("") : root);
        } catch (JsonParseException | IllegalStateException e) {
            return json;
        }
    }

    private static JsonElement walk(JsonElement e, String prefix, BiPredicate<JsonObject, String> keep) {
        if (e instanceof JsonArray a) {
            JsonArray out = new JsonArray();
            for (JsonElement child : a) {
                JsonElement kept = walk(child, prefix, keep);
                if (kept != null) out.add(kept);
            }
            return out;
        }
        if (!(e instanceof JsonObject o)) return e;
        if (o.get("insertion") instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith(prefix)) {
            o.remove("insertion");
            if (!keep.test(o, p.getAsString().substring(prefix.length()))) return null;
        }
        for (String key : List.copyOf(o.keySet())) {
            JsonElement kept = walk(o.get(key), prefix, keep);
            o.add(key, kept == null ? text("") : kept);
        }
        return o;
    }

    /** A plain text component. */
    static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return o;
    }
}
