package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Writes dialog JSON as the one-line SNBT the {@code /dialog show} command reads.
 */
public final class DialogSnbt {

    /** Keys made only of these characters need no quotes. */
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9._+-]+");

    private DialogSnbt() {
    }

    /**
     * The dialog as SNBT, or empty when it is not JSON or one of its strings holds a line break,
     * which a one-line command cannot carry.
     */
    public static Optional<String> of(String json) {
        try {
            StringBuilder out = new StringBuilder();
            return write(JsonParser.parseString(json), out) ? Optional.of(out.toString()) : Optional.empty();
        } catch (JsonParseException | IllegalStateException e) {
            return Optional.empty();
        }
    }

    private static boolean write(JsonElement e, StringBuilder out) {
        if (e instanceof JsonObject o) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                if (!first) out.append(',');
                first = false;
                String key = entry.getKey();
                if (BARE.matcher(key).matches()) out.append(key);
                else if (!quote(key, out)) return false;
                out.append(':');
                if (!write(entry.getValue(), out)) return false;
            }
            out.append('}');
            return true;
        }
        if (e.isJsonArray()) {
            out.append('[');
            boolean first = true;
            for (JsonElement item : e.getAsJsonArray()) {
                if (!first) out.append(',');
                first = false;
                if (!write(item, out)) return false;
            }
            out.append(']');
            return true;
        }
        // JSON null has no SNBT form; it is written as an empty string rather than dropped, so
        // the codec names the field it refuses.
        if (e.isJsonNull()) return quote("", out);
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers and booleans are written as they stand: SNBT reads 5 as an int, 1.5 as a double
        // and true as a byte the codec takes for a boolean.
        if (!p.isString()) {
            out.append(p.getAsString());
            return true;
        }
        return quote(p.getAsString(), out);
    }

    /** A double-quoted SNBT string; false when it holds a line break. */
    private static boolean quote(String s, StringBuilder out) {
        if (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) return false;
        out.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return true;
    }
}
