/*
 * Checks that QuickActionPack.write keeps a world datapack in step with a map from launcher id to
 * JSON. Each id ns:path becomes data/ns/dialog/path.json, the minecraft quick_actions tag lists
 * every id, and pack.mcmeta carries the given description. write returns true only when something
 * on disk changed; launchers missing from a later map are deleted, and an empty map deletes the
 * whole pack.
 */
package ai.resourcepack.dialogs.libs.common.quick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickActionPackTest {

    @Test
    void writesLaunchersAndTagAndRemovesStaleOnes(@TempDir Path folder) throws Exception {
        // The world supplies the folder under which datapacks/quick is written.
        World world = new World() {
            public String getName() {
                return "world";
            }

            public File getWorldFolder() {
                return folder.toFile();
            }
        };
        Path pack = folder.resolve("datapacks/quick");
        Path tag = pack.resolve("data/minecraft/tags/dialog/quick_actions.json");
        assertTrue(QuickActionPack.write(world, "quick", "Quick", Map.of("de:quick/a", "{\"a\":1}", "de:quick/b/c", "{}")));
        assertEquals("{\"a\":1}", Files.readString(pack.resolve("data/de/dialog/quick/a.json")));
        assertTrue(Files.readString(tag).contains("\"de:quick/b/c\""));
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"description\":\"Quick\""));
        // The same map again changes nothing on disk, so write returns false.
        assertFalse(QuickActionPack.write(world, "quick", "Quick", Map.of("de:quick/a", "{\"a\":1}", "de:quick/b/c", "{}")));

        // Leaving out de:quick/b/c removes its file and folder and rewrites the tag to list only
        // de:quick/a.
        assertTrue(QuickActionPack.write(world, "quick", "Quick", Map.of("de:quick/a", "{\"a\":2}")));
        assertFalse(Files.exists(pack.resolve("data/de/dialog/quick/b")));
        assertEquals("{\"replace\":false,\"values\":[\"de:quick/a\"]}", Files.readString(tag));

        assertTrue(QuickActionPack.write(world, "quick", "Quick", Map.of()));
        assertFalse(Files.exists(pack));
        // With the pack already gone, an empty map has nothing to remove.
        assertFalse(QuickActionPack.write(world, "quick", "Quick", Map.of()));
    }
}
