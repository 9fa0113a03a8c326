package ai.resourcepack.dialogs.libs.common.quick;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.World;

/**
 * The datapack that puts dialogs on the Quick Actions key: one dialog file per launcher and the
 * {@code #minecraft:quick_actions} tag naming them, in the world's {@code datapacks/} folder.
 * The server reads datapacks when it starts, so a change takes effect on the next restart.
 */
public final class QuickActionPack {

    /** The data pack format of 1.21.6, the first version with dialogs on the key. */
    private static final int FORMAT = 80;

    private QuickActionPack() {
    }

    /**
     * Writes the datapack {@code name} holding {@code files}, dialog JSON by namespaced id
     * ({@code "ns:some/path"}), and removes every file of it that is no longer one of them.
     * With no files the datapack goes altogether.
     *
     * @return whether anything on disk changed
     */
    public static boolean write(World world, String name, String description, Map<String, String> files)
            throws IOException {
        Path dir = world.getWorldFolder().toPath().resolve("datapacks").resolve(name);
        Map<Path, String> wanted = new TreeMap<>();
        if (!files.isEmpty()) {
            JsonObject pack = new JsonObject();
            pack.addProperty("pack_format", FORMAT);
            // Both range forms, so versions before and after the change of pack.mcmeta read it.
            JsonObject supported = new JsonObject();
            supported.addProperty("min_inclusive", FORMAT);
            supported.addProperty("max_inclusive", Integer.MAX_VALUE);
            pack.add("supported_formats", supported);
            pack.addProperty("min_format", FORMAT);
            pack.addProperty("max_format", Integer.MAX_VALUE);
            pack.addProperty("description", description);
            JsonObject meta = new JsonObject();
            meta.add("pack", pack);
            wanted.put(dir.resolve("pack.mcmeta"), meta.toString());
            JsonArray values = new JsonArray();
            files.forEach((id, json) -> {
                int colon = id.indexOf(':');
                // "dialogengine:quick/shop/main" lives at data/dialogengine/dialog/quick/shop/main.json.
                wanted.put(dir.resolve("data").resolve(id.substring(0, colon)).resolve("dialog")
                        .resolve(id.substring(colon + 1) + ".json"), json);
                values.add(id);
            });
            JsonObject tag = new JsonObject();
            tag.addProperty("replace", false);
            tag.add("values", values);
            wanted.put(dir.resolve("data/minecraft/tags/dialog/quick_actions.json"), tag.toString());
        }
        boolean changed = false;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Children before their folders, so a folder left empty by a removal goes too.
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    if (wanted.containsKey(p)) continue;
                    if (Files.isDirectory(p)) {
                        try (Stream<Path> in = Files.list(p)) {
                            if (in.findAny().isPresent()) continue;
                        }
                    }
                    Files.delete(p);
                    changed = true;
                }
            }
        }
        for (Map.Entry<Path, String> file : wanted.entrySet()) {
            byte[] bytes = file.getValue().getBytes(StandardCharsets.UTF_8);
            // Unchanged files are left alone, so an unchanged pack reports no change.
            if (Files.isRegularFile(file.getKey()) && Arrays.equals(Files.readAllBytes(file.getKey()), bytes)) continue;
            Files.createDirectories(file.getKey().getParent());
            Files.write(file.getKey(), bytes);
            changed = true;
        }
        return changed;
    }
}
