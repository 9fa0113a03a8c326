/*
 * Runs ShaderWatch on a server where a second plugin ships a zip with core text shaders in its
 * packs folder. A scan finds that zip; merging the own pack's shaders includes it when the
 * requested format is in the zip's supported range, and the own pack then goes above the others.
 * When both packs change the same core shader, the merge reports a clash, the own pack no longer
 * goes above, and after check is given the clash list only the player with permission is told on
 * join. The Host callbacks supply the name, permission and message sink that ShaderWatch uses.
 */
package ai.resourcepack.dialogs.libs.common.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;
import ai.resourcepack.standin.outside.PluginJar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderWatchTest {

    /**
     * Own and Other are loaded from written jars so each gets its own plugin folder; Other's
     * folder holds the zip.
     */
    public static final class Own extends JavaPlugin {
    }

    public static final class Other extends JavaPlugin {
    }

    private static final String CORE = "assets/minecraft/shaders/core/";

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void mergesOtherPacksShadersAndTellsOfClashes(@TempDir Path folder) throws Exception {
        StandInServer server = StandInServer.start(folder.toFile());
        try {
            File plugins = new File(folder.toFile(), "plugins");
            Plugin own = server.load(PluginJar.write(plugins, "Own", Own.class.getName()));
            server.load(PluginJar.write(plugins, "Other", Other.class.getName()));
            File other = new File(plugins, "Other/packs");
            other.mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(other, "look.zip")))) {
                // The zip's supported_formats span 46 to 70; its only other entries are a text
                // vertex and fragment pair.
                for (String[] f : new String[][] {{"pack.mcmeta", "{\"pack\":{\"pack_format\":46,\"supported_formats\":[46,70]}}"},
                        {CORE + "text.vsh", "v"}, {CORE + "text.fsh", "f"}}) {
                    zip.putNextEntry(new ZipEntry(f[0]));
                    zip.write(b(f[1]));
                }
            }
            ShaderWatch watch = new ShaderWatch(own, new ShaderWatch.Host() {
                public String displayName() {
                    return "Own";
                }

                // Only players with this permission get clash messages.
                public String permission() {
                    return "own.shaders";
                }

                public boolean mergeEnabled() {
                    return true;
                }

                public boolean notifyPlayers() {
                    return true;
                }

                // Messages go straight to the player, so the test can read them from messages.
                public void say(Player player, String text) {
                    player.sendMessage(text);
                }
            });
            // The first scan finds the new zip and returns true; the second finds nothing changed
            // and returns false.
            assertTrue(watch.scanNow());
            assertFalse(watch.scanNow());

            Map<String, byte[]> mine = Map.of(CORE + "gui.vsh", b("g"), CORE + "gui.fsh", b("g"));
            Map<String, byte[]> merged = watch.merge("own pack", mine, 64).orElseThrow();
            // The merged keys come out ordered by path, own gui shaders and the zip's text shaders
            // together.
            assertEquals(List.of(CORE + "gui.fsh", CORE + "gui.vsh", CORE + "text.fsh", CORE + "text.vsh"), List.copyOf(merged.keySet()));
            // No clash, so the own pack goes above the others, and the zip is listed by its path
            // under plugins.
            assertTrue(watch.aboveOthers() && watch.carries("Other/packs/look.zip"));
            // A pack made for older formats only is left out of the merge.
            assertTrue(watch.merge("own pack", mine, 71).isEmpty());

            // Another text program: a clash, and then this pack does not go above.
            Map<String, byte[]> clashing = Map.of(CORE + "text.fsh", b("F"));
            Map<String, byte[]> zipped = watch.merge("own pack", clashing, 64).orElseThrow();
            assertFalse(watch.aboveOthers());
            // The clashes are read from the merged files and filed under the label own pack.
            watch.check(Map.of("own pack", ShaderClashes.inFiles(zipped)));
            // Admin is made an operator before joining; Player is not.
            server.console("op Admin");
            StandInPlayer admin = server.join("Admin");
            StandInPlayer player = server.join("Player");
            // onJoin runs inside sync so the messages are sent on the server's main thread.
            server.sync(() -> {
                watch.onJoin(admin);
                watch.onJoin(player);
            });
            assertEquals(List.of("own pack and Other/packs/look.zip both change the core shader text: only the pack loaded last draws right."),
                    admin.messages());
            assertEquals(List.of(), player.messages());
        } finally {
            server.stop();
        }
    }
}
