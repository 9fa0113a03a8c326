/*
 * Tests ItemPictures in three steps. locate finds item packs: the own item-packs folders, then
 * zips below other plugin folders, counting only those with a pack.mcmeta. fingerprint changes
 * when a pack file's bytes change. build adds flat item textures to the icon font held in a file
 * map, taking codepoints after those the font already uses. A build without the font clears the
 * pictures, and glyph answers per item id from the last build.
 */
package ai.resourcepack.dialogs.core.drawn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemPicturesTest {

    /**
     * The icon font's path inside the pack file map that build reads and rewrites.
     */
    private static final String FONT = "assets/rpai/font/dialog_icons.json";

    @TempDir
    Path dir;

    @Test
    void drawsFlatItemsOfLocatedPacksIntoTheIconFont() throws IOException {
        // "Other" is a second plugin folder, searched for zipped packs.
        Path own = dir.resolve("own"), other = dir.resolve("Other");
        // A folder pack in item-packs/: a flat coin and a block-shaped crate.
        Path alpha = own.resolve("item-packs/alpha");
        write(alpha, "pack.mcmeta", "{}");
        // coin's model has the parent item/generated and is drawn flat. crate's parent is
        // block/cube_all, a block shape, and gets no glyph.
        write(alpha, "assets/shop/items/coin.json", "{\"model\":{\"type\":\"model\",\"model\":\"shop:item/coin\"}}");
        write(alpha, "assets/shop/models/item/coin.json",
                "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"shop:item/coin\"}}");
        write(alpha, "assets/shop/textures/item/coin.png", "A");
        write(alpha, "assets/shop/items/crate.json", "{\"model\":{\"type\":\"model\",\"model\":\"shop:block/crate\"}}");
        write(alpha, "assets/shop/models/block/crate.json",
                "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"shop:block/crate\"}}");
        // Another plugin's zipped pack a folder down: its coin loses to the earlier pack; a zip
        // without pack.mcmeta is no pack.
        Path zipped = other.resolve("build/out.zip");
        // A second coin, with a handheld parent and texture B, and a ruby written with minecraft:
        // prefixes and its texture at textures/ruby.png.
        zip(zipped, Map.of("pack.mcmeta", "{}",
                "assets/shop/items/coin.json", "{\"model\":{\"type\":\"model\",\"model\":\"shop:item/coin\"}}",
                "assets/shop/models/item/coin.json", "{\"parent\":\"item/handheld\",\"textures\":{\"layer0\":\"shop:item/coin\"}}",
                "assets/shop/textures/item/coin.png", "B",
                "assets/gem/items/ruby.json", "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"gem:item/ruby\"}}",
                "assets/gem/models/item/ruby.json", "{\"parent\":\"minecraft:item/handheld\",\"textures\":{\"layer0\":\"gem:ruby\"}}",
                "assets/gem/textures/ruby.png", "R"));
        // backup.zip has no pack.mcmeta, so locate leaves it out.
        zip(other.resolve("backup.zip"), Map.of("world/level.dat", "x"));

        List<Path> packs = ItemPictures.locate(own, List.of(other));
        // The folder pack comes before the zip, and that order is why the earlier pack's coin
        // wins.
        assertEquals(List.of(alpha, zipped), packs);
        String before = ItemPictures.fingerprint(packs);
        // The same unchanged packs give the same fingerprint.
        assertEquals(before, ItemPictures.fingerprint(packs));
        // Changing coin.png's bytes from "A" to "AA" is enough to change the fingerprint.
        write(alpha, "assets/shop/textures/item/coin.png", "AA");
        assertNotEquals(before, ItemPictures.fingerprint(packs));

        // The font already gives U+E5E3 a glyph, so the pictures take the free codepoints after it.
        Map<String, byte[]> files = new TreeMap<>(Map.of(FONT, bytes(
                "{\"providers\":[{\"type\":\"bitmap\",\"file\":\"rpai:i.png\",\"height\":16,\"ascent\":12,\"chars\":[\"\\ue001\\ue5e3\"]}]}")));
        ItemPictures pictures = new ItemPictures();
        assertEquals(new ItemPictures.Built(2, 2, packs), pictures.build(files, packs, Logger.getAnonymousLogger()));
        // U+E5E3 is taken, so ruby gets U+E5E4 and coin U+E5E5.
        assertEquals("\ue5e4", pictures.glyph("gem:ruby"));
        assertEquals("\ue5e5", pictures.glyph("shop:coin"));
        // The block-shaped crate gets no glyph.
        assertNull(pictures.glyph("shop:crate"));
        // The coin picture holds alpha's rewritten bytes "AA", not the zip's "B".
        assertArrayEquals(bytes("AA"), files.get("assets/dialogengine/textures/item_pictures/1.png"));
        JsonArray providers = JsonParser.parseString(new String(files.get(FONT), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("providers");
        // The existing provider stays at index 0. Coin's provider is at index 2.
        JsonObject coin = providers.get(2).getAsJsonObject();
        assertEquals("dialogengine:item_pictures/1.png", coin.get("file").getAsString());
        assertEquals("\ue5e5", coin.getAsJsonArray("chars").get(0).getAsString());
        // Height 16 and ascent 12 are copied from the existing provider.
        assertEquals(16, coin.get("height").getAsInt());
        assertEquals(12, coin.get("ascent").getAsInt());

        // Without an icon font the pictures are cleared.
        assertEquals(new ItemPictures.Built(0, 0, List.of()), pictures.build(Map.of(), packs, Logger.getAnonymousLogger()));
        assertNull(pictures.glyph("gem:ruby"));
    }

    private static void write(Path root, String name, String text) throws IOException {
        Path file = root.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes(text));
    }

    private static void zip(Path file, Map<String, String> entries) throws IOException {
        Files.createDirectories(file.getParent());
        // The try closes the stream, which finishes the last entry. putNextEntry closes each
        // earlier one.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(bytes(e.getValue()));
            }
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
