package ai.resourcepack.dialogs.core.drawn;

import ai.resourcepack.dialogs.libs.dialogruntime.DialogItems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Pictures of other plugins' custom items, so a drawn item slot can show them. The resource packs
 * in other plugins' folders (and in this plugin's {@code item-packs/}) are read for flat items:
 * an item model ({@code assets/<ns>/items/<id>.json}) whose model is drawn from one texture. Each
 * texture is copied into the drawn pack and given a glyph in its icon fonts, after the vanilla
 * item icons.
 */
public final class ItemPictures implements DialogItems.Pictures {

    /** The icon fonts of drawn dialog packs, where the item glyphs live. */
    static final Pattern ICON_FONT = Pattern.compile("assets/[^/]+/font/[^/]*icons\\.json");

    /** Pictures take the codepoints after the held glyph that the icon fonts leave free, up to the
     * end of the Private Use Area. */
    private static final int FIRST = DialogItemIcons.HELD + 1, LAST = 0xF8FF;

    /** Where the copied textures go, as a texture id and as a path in the pack. */
    private static final String TEXTURES = "dialogengine:item_pictures/", TEXTURE_PATH = "assets/dialogengine/textures/item_pictures/";

    /** How deep other plugins' folders are searched for packs. */
    private static final int DEPTH = 4;

    /** Parents that draw a model from its {@code layer0} texture alone. */
    private static final Set<String> FLAT = Set.of("minecraft:item/generated", "minecraft:item/handheld");

    /** How many flat items were found, how many got a glyph, and which packs were read. */
    public record Built(int found, int drawn, List<Path> packs) {}

    /** Item model id to its glyph, as of the last build. */
    private volatile Map<String, Character> glyphs = Map.of();

    /** The glyph of an item model's picture, or null when it has none. */
    @Override
    public String glyph(String model) {
        Character c = glyphs.get(id(model));
        return c == null ? null : String.valueOf(c);
    }

    /**
     * The packs in {@code own/item-packs/} and, a few folders deep, in the other plugins' folders:
     * zips and folders holding a {@code pack.mcmeta}, in a stable order.
     */
    static List<Path> locate(Path own, List<Path> others) {
        List<Path> out = new ArrayList<>();
        find(own.resolve("item-packs"), 1, out);
        for (Path other : others) find(other, DEPTH, out);
        return out;
    }

    private static void find(Path path, int depth, List<Path> out) {
        if (isPack(path)) {
            out.add(path);
            return;
        }
        if (depth == 0 || !Files.isDirectory(path)) return;
        try (Stream<Path> list = Files.list(path)) {
            for (Path child : list.sorted().toList()) find(child, depth - 1, out);
        } catch (IOException ignored) {
            // An unreadable folder holds no pack that could be read.
        }
    }

    private static boolean isPack(Path path) {
        if (Files.isDirectory(path)) return Files.isRegularFile(path.resolve("pack.mcmeta"));
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) return false;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** A digest of every file in the packs by path, size and time, so a change to any of them shows. */
    static String fingerprint(List<Path> packs) {
        StringBuilder all = new StringBuilder();
        for (Path pack : packs) {
            try (Stream<Path> walk = Files.walk(pack)) {
                for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator)
                    all.append(f).append(' ').append(Files.size(f)).append(' ')
                            .append(Files.getLastModifiedTime(f).toMillis()).append('\n');
            } catch (IOException e) {
                all.append(pack).append(" unreadable\n");
            }
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(all.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the flat items of {@code packs} (an earlier pack wins an item both have), copies their
     * textures into {@code files} and adds a glyph for each to every icon font there. Without an
     * icon font in {@code files} the pictures are only cleared.
     */
    public synchronized Built build(Map<String, byte[]> files, List<Path> packs, Logger log) {
        List<String> fonts = files.keySet().stream().filter(n -> ICON_FONT.matcher(n).matches()).toList();
        if (fonts.isEmpty()) {
            glyphs = Map.of();
            return new Built(0, 0, List.of());
        }
        // Sorted by item id, so the same packs give the same glyphs and the same pack bytes.
        Map<String, byte[]> found = new TreeMap<>();
        List<Path> read = new ArrayList<>();
        for (Path pack : packs) {
            // A zip is read through its own file system, so both kinds are walked alike; a null
            // resource is simply not closed.
            try (FileSystem zip = Files.isDirectory(pack) ? null : FileSystems.newFileSystem(pack)) {
                flatItems(zip == null ? pack : zip.getPath("/"), found);
                read.add(pack);
            } catch (IOException | RuntimeException e) {
                log.warning("Could not read the item pack " + pack + ": " + e);
            }
        }
        // The drawing's own sprites may sit past the held glyph too, so their codepoints are skipped.
        Set<Integer> used = new HashSet<>();
        for (String font : fonts) used.addAll(chars(files.get(font)));
        Map<String, Character> next = new HashMap<>();
        Map<String, Character> textures = new TreeMap<>();
        int code = FIRST;
        for (Map.Entry<String, byte[]> item : found.entrySet()) {
            while (used.contains(code)) code++;
            if (code > LAST) break;
            String file = next.size() + ".png";
            files.put(TEXTURE_PATH + file, item.getValue());
            textures.put(TEXTURES + file, (char) code);
            next.put(item.getKey(), (char) code++);
        }
        for (String font : fonts) files.put(font, withPictures(files.get(font), textures));
        glyphs = Map.copyOf(next);
        return new Built(found.size(), next.size(), List.copyOf(read));
    }

    /** The codepoints a font's providers give glyphs to. */
    private static Set<Integer> chars(byte[] bytes) {
        Set<Integer> out = new HashSet<>();
        JsonObject font = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (font.get("providers") instanceof JsonArray providers) for (JsonElement p : providers) {
            if (p instanceof JsonObject o && o.get("chars") instanceof JsonArray rows)
                for (JsonElement row : rows) row.getAsString().codePoints().forEach(out::add);
        }
        return out;
    }

    /** The font with one bitmap provider per texture and its glyph, sized like the font's first bitmap. */
    private static byte[] withPictures(byte[] bytes, Map<String, Character> textures) {
        JsonObject font = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!font.has("providers")) font.add("providers", new JsonArray());
        JsonArray providers = font.getAsJsonArray("providers");
        // The vanilla font's size when the font has no bitmap to follow.
        int height = 8, ascent = 7;
        for (JsonElement p : providers) {
            if (p instanceof JsonObject o && o.has("type") && o.get("type").getAsString().endsWith("bitmap")) {
                if (o.has("height")) height = o.get("height").getAsInt();
                if (o.has("ascent")) ascent = o.get("ascent").getAsInt();
                break;
            }
        }
        for (Map.Entry<String, Character> texture : textures.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("type", "bitmap");
            p.addProperty("file", texture.getKey());
            p.addProperty("height", height);
            p.addProperty("ascent", ascent);
            JsonArray chars = new JsonArray();
            chars.add(String.valueOf(texture.getValue()));
            p.add("chars", chars);
            providers.add(p);
        }
        return font.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Adds the pack's flat items, by item model id, to {@code out} where it has none yet. */
    private static void flatItems(Path root, Map<String, byte[]> out) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : namespaces.toList()) {
                Path items = ns.resolve("items");
                if (!Files.isDirectory(items)) continue;
                try (Stream<Path> walk = Files.walk(items)) {
                    for (Path f : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".json"))::iterator) {
                        String path = items.relativize(f).toString().replace('\\', '/');
                        String id = name(ns) + ":" + path.substring(0, path.length() - ".json".length());
                        if (out.containsKey(id)) continue;
                        byte[] picture = picture(root, f);
                        if (picture != null) out.put(id, picture);
                    }
                }
            }
        }
    }

    /** The texture of a flat item model definition, or null when it is not one. */
    private static byte[] picture(Path root, Path definition) {
        try {
            JsonObject model = read(definition).getAsJsonObject("model");
            String type = id(model.get("type").getAsString());
            if (!type.equals("minecraft:model")) return null;
            JsonObject modelJson = read(file(root, model.get("model").getAsString(), "models", ".json"));
            if (!modelJson.has("parent") || !FLAT.contains(id(modelJson.get("parent").getAsString()))) return null;
            String layer = modelJson.getAsJsonObject("textures").get("layer0").getAsString();
            return Files.readAllBytes(file(root, layer, "textures", ".png"));
        } catch (IOException | RuntimeException e) {
            // A definition that is not a flat item, or is broken, has no picture.
            return null;
        }
    }

    private static JsonObject read(Path json) throws IOException {
        return JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The file of a resource id of the given kind, like {@code ns:item/x} to {@code assets/ns/textures/item/x.png}. */
    private static Path file(Path root, String resource, String kind, String extension) {
        String id = id(resource);
        int colon = id.indexOf(':');
        return root.resolve("assets/" + id.substring(0, colon) + "/" + kind + "/" + id.substring(colon + 1) + extension);
    }

    /** An id with its namespace; {@code minecraft} when it has none. */
    private static String id(String id) {
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }

    private static String name(Path path) {
        // A zip's folder names end in a slash.
        return path.getFileName().toString().replace("/", "");
    }
}
