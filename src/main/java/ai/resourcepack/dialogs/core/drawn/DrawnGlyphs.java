/*
 * Works out how the private-use glyphs of each drawn dialog folder are renumbered so that all
 * folders can share one default font without overlapping, then applies such a renumbering to font
 * JSON and page JSON. moves walks the folders in name order, reads each folder's pack default font
 * through used, and returns a codepoint map per folder that must shift. moveFont and movePage each
 * take one of those maps and rewrite the given JSON in place through move.
 */
package ai.resourcepack.dialogs.core.drawn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/** Glyph migration: where a source PUA codepoint lands in a shared default.json. */
final class DrawnGlyphs {

    static final String DEFAULT_FONT = "assets/minecraft/font/default.json";

    private static final int PUA_FIRST = 0xE000;
    private static final int PUA_LAST = 0xF8FF;

    private DrawnGlyphs() {}

    /** dialog key → old codepoint → new codepoint, default font only. Folders
     * are taken in name order, each shifted up past the glyphs before it; a
     * folder that would run past the PUA is left where it is. */
    static Map<String, Map<Integer, Integer>> moves(File drawnRoot) {
        Map<String, Map<Integer, Integer>> out = new HashMap<>();
        // Lowest codepoint the next folder may occupy; it only grows as folders are placed.
        int next = PUA_FIRST;
        for (File ns : sorted(drawnRoot)) {
            for (File dir : sorted(ns)) {
                TreeSet<Integer> used = used(dir.toPath().resolve("pack").resolve(DEFAULT_FONT));
                if (used.isEmpty()) {
                    continue;
                }
                // Example: if the previous folder ended at 0xE004, next is 0xE005, so a folder
                // using 0xE000..0xE002 gets shift 5 and lands at 0xE005..0xE007. A folder that
                // already starts at or above next gets shift 0 and keeps its codepoints.
                int shift = Math.max(0, next - used.first());
                // A skipped folder leaves next unchanged.
                if (used.last() + shift > PUA_LAST) {
                    continue;
                }
                // Only folders that actually shift get an entry, keyed namespace/folder.
                if (shift > 0) {
                    Map<Integer, Integer> move = new HashMap<>();
                    for (int cp : used) {
                        move.put(cp, cp + shift);
                    }
                    out.put(ns.getName() + "/" + dir.getName(), move);
                }
                // The whole set moves by one amount, so gaps inside a folder are kept, and next
                // goes one past its shifted top.
                next = used.last() + shift + 1;
            }
        }
        return out;
    }

    private static File[] sorted(File dir) {
        // listFiles gives null when the path is not a readable directory; that is treated as
        // having no subfolders.
        File[] files = dir.listFiles(File::isDirectory);
        if (files == null) {
            return new File[0];
        }
        // Name order makes the codepoint assignment the same on every run.
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    /** The PUA codepoints a font pages for — bitmap chars and advance keys. */
    private static TreeSet<Integer> used(Path font) {
        TreeSet<Integer> out = new TreeSet<>();
        if (!Files.isRegularFile(font)) {
            return out;
        }
        try {
            JsonObject json = JsonParser.parseString(
                    Files.readString(font, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement p : json.getAsJsonArray("providers")) {
                JsonObject provider = p.getAsJsonObject();
                if (provider.get("chars") instanceof JsonArray rows) {
                    for (JsonElement row : rows) {
                        // Each row string may hold several glyphs; characters outside the PUA are
                        // not counted.
                        row.getAsString().codePoints().filter(DrawnGlyphs::pua).forEach(out::add);
                    }
                }
                if (provider.get("advances") instanceof JsonObject advances) {
                    for (String key : advances.keySet()) {
                        key.codePoints().filter(DrawnGlyphs::pua).forEach(out::add);
                    }
                }
            }
        } catch (Exception ignored) {
            // A font that cannot be read keeps what was found so far.
        }
        return out;
    }

    private static boolean pua(int cp) {
        return cp >= PUA_FIRST && cp <= PUA_LAST;
    }

    private static String move(String s, Map<Integer, Integer> move) {
        StringBuilder b = new StringBuilder(s.length());
        // Codepoints missing from the map pass through unchanged, and working by codepoint keeps
        // surrogate pairs whole.
        s.codePoints().forEach(cp -> b.appendCodePoint(move.getOrDefault(cp, cp)));
        return b.toString();
    }

    /** bitmap chars and advance keys moved through the default font's providers. */
    static JsonObject moveFont(JsonObject font, Map<Integer, Integer> move) {
        for (JsonElement p : font.getAsJsonArray("providers")) {
            JsonObject provider = p.getAsJsonObject();
            if (provider.get("chars") instanceof JsonArray rows) {
                JsonArray moved = new JsonArray();
                for (JsonElement row : rows) {
                    moved.add(move(row.getAsString(), move));
                }
                // The rebuilt array replaces the old chars array under the same key.
                provider.add("chars", moved);
            }
            if (provider.get("advances") instanceof JsonObject advances) {
                JsonObject moved = new JsonObject();
                for (Map.Entry<String, JsonElement> e : advances.entrySet()) {
                    // Advance values are kept as they were; only their keys are renumbered.
                    moved.add(move(e.getKey(), move), e.getValue());
                }
                provider.add("advances", moved);
            }
        }
        return font;
    }

    /**
     * Glyph text moved inside page JSON, but only where it renders in the
     * default font — a component's font is inherited by its extra.
     */
    static JsonElement movePage(JsonElement e, Map<Integer, Integer> move) {
        return walk(e, null, move);
    }

    /**
     * inherited is the font of the enclosing component, with null standing for the default font.
     */
    private static JsonElement walk(JsonElement e, String inherited, Map<Integer, Integer> move) {
        if (e instanceof JsonArray a) {
            for (int i = 0; i < a.size(); i++) {
                a.set(i, walk(a.get(i), inherited, move));
            }
            return a;
        }
        if (e instanceof JsonObject o) {
            // An object counts as a text component only if it has text, extra or translate.
            boolean component = o.has("text") || o.has("extra") || o.has("translate");
            // An explicit string font overrides the inherited one; a non-component object resets
            // to null, so components nested inside it start from the default font again.
            String font = component
                    ? (o.get("font") instanceof JsonPrimitive f && f.isString() ? f.getAsString() : inherited)
                    : null;
            // Example: with font "minecraft:uniform" the text is left alone, and its extra
            // children inherit that font and are left alone too.
            boolean isDefault = font == null || font.equals("minecraft:default") || font.equals("default");
            // Keys are copied to an array first because the loop writes values back into the same
            // object while going through it.
            for (String key : o.keySet().toArray(new String[0])) {
                JsonElement v = o.get(key);
                if (component && key.equals("text") && v instanceof JsonPrimitive p && p.isString()) {
                    if (isDefault) {
                        o.addProperty("text", move(p.getAsString(), move));
                    }
                } else if (component && key.equals("extra")) {
                    // Only extra passes this component's font down; every other key is walked as
                    // if no font were set.
                    o.add(key, walk(v, font, move));
                } else {
                    o.add(key, walk(v, null, move));
                }
            }
            return o;
        }
        // Primitives and nulls come back as they are, so strings outside a component's text are
        // never renumbered.
        return e;
    }
}
