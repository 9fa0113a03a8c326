package ai.resourcepack.dialogs.core.placeholder;

import ai.resourcepack.dialogs.libs.dialogruntime.DialogPlaceholders;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dialog text: placeholders filled from a {@link Scope}, then read as a JSON component when it is
 * one and as MiniMessage otherwise.
 *
 * <p>A placeholder is {@code {name}}, {@code {name|fallback}} (the fallback stands in for a missing
 * or blank value), {@code {name?value=text|value=text|other}} (a choice, as drawn dialogs write it),
 * or a PlaceholderAPI {@code %name%}. A name nothing answers is left as written.</p>
 */
public final class Text {

    public static final MiniMessage MM = MiniMessage.miniMessage();

    /** How a value goes into the text: as it is, or escaped for a JSON string. */
    public enum Mode { RAW, JSON }

    /** A {@code {name}} with an optional {@code |} or {@code ?} tail, or a PlaceholderAPI {@code %name%}. */
    private static final Pattern TOKEN = Pattern.compile(
            "\\{([A-Za-z0-9_.:-]{1,64})([|?][^{}]*)?}|%([A-Za-z0-9][A-Za-z0-9_:.-]*)%");

    /** Text that starts the way a JSON component does: an object or an array of components. */
    private static final Pattern LOOKS_JSON = Pattern.compile("^\\s*(\\{\\s*\"|\\[\\s*[\\[{\"])");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Text() {
    }

    /** The text with its placeholders filled in. */
    public static String fill(String text, Scope scope, Mode mode) {
        return fill(text, scope, mode, false);
    }

    /**
     * As {@link #fill(String, Scope, Mode)}; with {@code escapeUntrusted}, values that came from player
     * input are escaped for MiniMessage, so their tags show as written.
     */
    private static String fill(String text, Scope scope, Mode mode, boolean escapeUntrusted) {
        if (text.indexOf('{') < 0 && text.indexOf('%') < 0) return text;
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1), tail = m.group(2), v;
            if (name == null) {
                v = Papi.lookup(scope.viewer, m.group(3));
            } else {
                v = scope.lookup(name);
                boolean own = tail == null || tail.charAt(0) == '|' && v != null && !v.isBlank();
                if (own && v != null && escapeUntrusted && scope.isUntrusted(name)) v = MM.escapeTags(v);
                // The fallback and the choice's texts are the dialog's own, never the player's.
                if (!own) v = tail.charAt(0) == '|' ? tail.substring(1)
                        : DialogPlaceholders.choose(tail.substring(1), Optional.ofNullable(v)).orElse("");
            }
            if (v == null) {
                v = m.group();
            } else if (mode == Mode.JSON) {
                String quoted = GSON.toJson(v);
                v = quoted.substring(1, quoted.length() - 1);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        return m.appendTail(out).toString();
    }

    /** The text as a component: a JSON component when it is one, else MiniMessage with player input escaped. */
    public static Component component(String text, Scope scope) {
        if (isJson(text)) return parse(fill(text, scope, Mode.JSON));
        return MM.deserialize(fill(text, scope, Mode.RAW, true));
    }

    /** The text as component JSON, as the dialog carries it. */
    public static JsonElement json(String text, Scope scope) {
        return json(component(text, scope));
    }

    public static JsonElement json(Component component) {
        return GsonComponentSerializer.gson().serializeToTree(component);
    }

    /** The text as it reads, with its formatting dropped. */
    public static String plain(String text, Scope scope) {
        return PlainTextComponentSerializer.plainText().serialize(component(text, scope));
    }

    /** A JSON component read into a component. */
    public static Component parse(String json) {
        return GsonComponentSerializer.gson().deserialize(json);
    }

    /** Whether the text is a JSON component. */
    public static boolean isJson(String text) {
        return text != null && LOOKS_JSON.matcher(text).find() && jsonProblem(text) == null;
    }

    /** Why text that looks like a JSON component is not one; null when it is one or does not look like one. */
    public static String jsonProblem(String text) {
        if (text == null || !LOOKS_JSON.matcher(text).find()) return null;
        try {
            parse(text);
            return null;
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage()).split("\n")[0];
        }
    }

    /** A number as a value: whole numbers without a fraction, so 5.0 reads as 5. */
    public static String number(float f) {
        return f == (long) f ? String.valueOf((long) f) : String.valueOf(f);
    }
}
