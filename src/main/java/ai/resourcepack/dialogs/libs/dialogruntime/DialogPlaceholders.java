package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills {@code {name}} placeholders in the strings of dialog JSON. A placeholder may carry a
 * fallback, {@code {name|text}}, or a choice, {@code {name?value=text|value=text|other}}.
 */
public final class DialogPlaceholders {

    /** A name, then an optional {@code |} fallback or {@code ?} choice. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.:-]{1,64})([|?][^{}]*)?}");
    private static final Gson GSON = new Gson();

    private DialogPlaceholders() {
    }

    public static boolean any(String json) {
        return json != null && PLACEHOLDER.matcher(json).find();
    }

    /** The JSON with every string value filled; keys stay as written. */
    public static String fill(String json, Function<String, Optional<String>> lookup) {
        try {
            return GSON.toJson(fill(JsonParser.parseString(json), lookup));
        } catch (JsonParseException | IllegalStateException e) {
            return json;
        }
    }

    private static JsonElement fill(JsonElement e, Function<String, Optional<String>> lookup) {
        if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++) a.set(i, fill(a.get(i), lookup));
        } else if (e instanceof JsonObject o) {
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) entry.setValue(fill(entry.getValue(), lookup));
        } else if (e instanceof JsonPrimitive p && p.isString()) {
            return new JsonPrimitive(text(p.getAsString(), lookup));
        }
        return e;
    }

    /**
     * The text with its placeholders filled. A name nothing answers reads as empty, or as its
     * fallback, which also stands in for a blank value.
     */
    static String text(String text, Function<String, Optional<String>> lookup) {
        if (text.indexOf('{') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Optional<String> value = lookup.apply(m.group(1));
            String tail = m.group(2), filled;
            if (tail == null) filled = value.orElse("");
            else if (tail.charAt(0) == '|') filled = value.filter(v -> !v.isBlank()).orElse(tail.substring(1));
            else filled = choose(tail.substring(1), value).orElse("");
            m.appendReplacement(out, Matcher.quoteReplacement(filled));
        }
        return m.appendTail(out).toString();
    }

    /**
     * What a choice gives for {@code value}: the text of the first {@code value=text} option whose
     * value matches (numbers by value, words ignoring case), else the last option when it has no
     * {@code =}; empty when neither.
     */
    public static Optional<String> choose(String choice, Optional<String> value) {
        String[] options = choice.split("\\|", -1);
        for (String option : options) {
            int eq = option.indexOf('=');
            if (eq >= 0 && value.isPresent() && DialogSorts.compare(option.substring(0, eq), value.get()) == 0)
                return Optional.of(option.substring(eq + 1));
        }
        String last = options[options.length - 1];
        return last.indexOf('=') < 0 ? Optional.of(last) : Optional.empty();
    }
}
