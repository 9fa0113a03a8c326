package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Draws bars marked {@code "insertion":"rp:bar:{...}"}: the spec's {@code value} out of
 * {@code max} (placeholders already filled) as {@code cells} glyphs, each picked from
 * {@code glyphs}, a string of one glyph per fill level, empty first and full last. One cell with
 * many levels is a vertical bar; many cells with two or three levels a horizontal one.
 */
public final class DialogBars {
    public static final String BAR = "rp:bar:";

    private static final int MAX_CELLS = 64;

    private DialogBars() {
    }

    public static String fill(String json) {
        if (json == null || !json.contains(BAR)) return json;
        return DialogConditions.marked(json, BAR, (bar, spec) -> {
            bar.addProperty("text", draw(spec));
            return true;
        });
    }

    /** The bar's glyphs; empty when the spec cannot be read. */
    static String draw(String spec) {
        JsonObject o;
        try {
            if (!(JsonParser.parseString(spec) instanceof JsonObject read)) return "";
            o = read;
        } catch (JsonParseException e) {
            return "";
        }
        double value = number(o.get("value"), Double.NaN), max = number(o.get("max"), Double.NaN);
        int[] levels = o.get("glyphs") instanceof JsonElement g && g.isJsonPrimitive()
                ? g.getAsString().codePoints().toArray() : new int[0];
        if (Double.isNaN(value) || !(max > 0) || levels.length < 2) return "";
        int cells = Math.max(1, Math.min(MAX_CELLS, (int) number(o.get("cells"), 1)));
        // How many cells the value fills, as a fraction; each cell takes its own part of it.
        // Example: 7 of 20 over 10 cells fills 3.5 cells, so a half glyph follows three full ones.
        double filled = Math.max(0, Math.min(1, value / max)) * cells;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cells; i++) {
            double part = Math.max(0, Math.min(1, filled - i));
            out.appendCodePoint(levels[(int) Math.round(part * (levels.length - 1))]);
        }
        return out.toString();
    }

    private static double number(JsonElement e, double fallback) {
        if (e == null || !e.isJsonPrimitive()) return fallback;
        try {
            double d = Double.parseDouble(e.getAsString().trim());
            return Double.isFinite(d) ? d : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
