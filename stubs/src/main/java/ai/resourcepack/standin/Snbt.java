// Part of the stand-in host (Minecraft is not rebuilt): reads the SNBT of a vanilla
// "/dialog show" command back into the JSON the player records.
package ai.resourcepack.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** SNBT to JSON: compounds to objects, lists and typed arrays to arrays, 1b/2.5f/... to numbers,
 *  true/false to booleans, quoted or bare words to strings. */
final class Snbt {
    private final String text;
    private int at;

    private Snbt(String text) {
        this.text = text;
    }

    /** @throws IllegalArgumentException where the text is no SNBT value, or has more after it */
    static JsonElement parse(String text) {
        Snbt p = new Snbt(text);
        JsonElement value = p.value();
        p.skip();
        if (p.at < text.length()) throw p.error("Unexpected trailing data");
        return value;
    }

    private JsonElement value() {
        skip();
        if (at >= text.length()) throw error("Expected value");
        char c = text.charAt(at);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return new JsonPrimitive(quoted());
        return scalar(bare());
    }

    private JsonObject compound() {
        JsonObject out = new JsonObject();
        at++;
        skip();
        while (peek() != '}') {
            skip();
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            out.add(key, value());
            if (!comma('}')) break;
        }
        expect('}');
        return out;
    }

    private JsonArray list() {
        JsonArray out = new JsonArray();
        at++;
        // A typed array: [B;1b,2b], [I;1,2], [L;1l].
        if (at + 1 < text.length() && "BIL".indexOf(text.charAt(at)) >= 0 && text.charAt(at + 1) == ';') at += 2;
        skip();
        while (peek() != ']') {
            out.add(value());
            if (!comma(']')) break;
        }
        expect(']');
        return out;
    }

    /** Skips a comma before another entry; false at the closing bracket. */
    private boolean comma(char close) {
        skip();
        if (peek() == ',') {
            at++;
            skip();
            return true;
        }
        if (peek() != close) throw error("Expected ',' or '" + close + "'");
        return false;
    }

    private String quoted() {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == quote) return out.toString();
            if (c == '\\' && at < text.length()) {
                char e = text.charAt(at++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    }
                    default -> out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        throw error("Unterminated string");
    }

    private String bare() {
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "._+-".indexOf(text.charAt(at)) >= 0)) at++;
        return text.substring(start, at);
    }

    private JsonElement scalar(String word) {
        if (word.isEmpty()) throw error("Expected value");
        if (word.equals("true") || word.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(word));
        // The b, s, l, f or d suffix is dropped, so 1b becomes the number 1 and 2.5f becomes 2.5
        // with no tag type kept, unlike Minecraft's NBT, where 1b is a byte.
        String digits = word.matches("(?i)[-+]?[0-9.]+(e[-+]?[0-9]+)?[bslfd]") ? word.substring(0, word.length() - 1) : word;
        try {
            if (digits.matches("[-+]?[0-9]+")) return new JsonPrimitive(Long.parseLong(digits));
            if (digits.matches("(?i)[-+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)(e[-+]?[0-9]+)?")) return new JsonPrimitive(Double.parseDouble(digits));
        } catch (NumberFormatException e) {
            // too long for a number: a string
        }
        return new JsonPrimitive(word);
    }

    private void skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private char peek() {
        if (at >= text.length()) throw error("Unexpected end");
        return text.charAt(at);
    }

    private void expect(char c) {
        skip();
        if (peek() != c) throw error("Expected '" + c + "'");
        at++;
    }

    private IllegalArgumentException error(String what) {
        int from = Math.max(0, at - 20);
        return new IllegalArgumentException(what + " at position " + at + ": ..." + text.substring(from, Math.min(text.length(), at)) + "<--[HERE]");
    }
}
