package ai.resourcepack.dialogs.libs.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Off Folia the player's thread and the global one are the main thread. */
class TasksTest {

    @TempDir
    Path folder;

    @Test
    void nowRunsAtOnceOnlyOnTheOwningThread() throws Exception {
        StandInServer server = StandInServer.start(folder.toFile());
        try {
            StandInPlayer player = server.join("Alex");
            JavaPlugin plugin = new JavaPlugin() { };
            plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                    "name: Test\nversion: 1\nmain: Test\n".getBytes(StandardCharsets.UTF_8))),
                    new File(folder.toFile(), "plugins/Test"), null, null);
            plugin.setEnabled(true);
            List<String> ran = new CopyOnWriteArrayList<>();
            Runnable mark = () -> ran.add(Bukkit.isPrimaryThread() ? "main" : "other");

            // On the main thread: it owns the player and is the global thread, so now runs inline.
            server.sync(() -> {
                assertTrue(Tasks.owns(player) && Tasks.global() && !Tasks.folia());
                Tasks.now(plugin, player, mark);
                assertEquals(List.of("main"), ran);
            });
            // Off it: now is handed to the main thread and runs on its next tick.
            assertFalse(Tasks.owns(player) || Tasks.global());
            ran.clear();
            Tasks.now(plugin, player, mark);
            assertEquals(List.of(), ran);
            server.ticks(1);
            assertEquals(List.of("main"), ran);
        } finally {
            server.stop();
        }
    }
}
