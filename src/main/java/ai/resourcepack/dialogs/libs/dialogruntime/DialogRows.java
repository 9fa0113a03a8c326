package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List rows in drawn dialogs. A row is marked {@code "insertion":"rp:row:<list>_<n>"} and shows
 * only while that name answers; a list is a value holding a JSON array, whose items answer
 * {@code <list>_<n>} and {@code <list>_<n>_<field>}.
 */
public final class DialogRows {
    public static final String ROW = "rp:row:";

    /** A list name, a row number counted from 1, and an optional field. */
    private static final Pattern ITEM = Pattern.compile("([a-z0-9_]+?)_(\\d{1,3})(?:_([a-z0-9_]+))?");

    private DialogRows() {
    }

    public static boolean any(String json) {
        return json != null && json.contains(ROW);
    }

    /** The JSON without the rows whose name answers nothing or a blank. */
    public static String strip(String json, Function<String, Optional<String>> lookup) {
        return DialogConditions.marked(json, ROW,
                (row, name) -> lookup.apply(name.trim()).filter(v -> !v.isBlank()).isPresent());
    }

    /**
     * The row item {@code name} names: the n-th item of the list, or that field of it. An item that
     * is an object answers for itself with its {@code value}, else its {@code id}.
     */
    public static Optional<String> item(String name, Map<String, String> given,
                                        Function<String, Optional<String>> direct) {
        Matcher m = ITEM.matcher(name.toLowerCase(Locale.ROOT));
        if (!m.matches()) return Optional.empty();
        // A list handed over with the opening is read as it came; any other is asked for.
        String list = given.containsKey(m.group(1)) ? given.get(m.group(1)) : direct.apply(m.group(1)).orElse(null);
        JsonArray items;
        try {
            if (list == null || !(JsonParser.parseString(list) instanceof JsonArray a)) return Optional.empty();
            items = a;
        } catch (JsonParseException e) {
            return Optional.empty();
        }
        int n = Integer.parseInt(m.group(2));
        if (n < 1 || n > items.size()) return Optional.empty();
        JsonElement item = items.get(n - 1);
        String field = m.group(3);
        if (item instanceof JsonObject o) {
            JsonElement value = field != null ? o.get(field) : o.has("value") ? o.get("value") : o.get("id");
            return value != null && value.isJsonPrimitive() ? Optional.of(value.getAsString()) : Optional.empty();
        }
        return field == null && item.isJsonPrimitive() ? Optional.of(item.getAsString()) : Optional.empty();
    }
}
