package ai.resourcepack.dialogs.libs.common.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;
import ai.resourcepack.standin.outside.PluginJar;
import ai.resourcepack.standin.outside.UpdateServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    /** The plug-in asking; its plugin.yml says version 1.0.0. */
    public static final class Asking extends JavaPlugin {
    }

    @Test
    void findsNewerVersionAndTellsPermittedPlayersOnJoin(@TempDir Path folder) throws Exception {
        UpdateServer updates = new UpdateServer("1.2.0");
        System.setProperty("update-check.host", "http://127.0.0.1:" + updates.start(0));
        List<String> console = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            public void publish(LogRecord r) {
                console.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("Minecraft").addHandler(capture);
        StandInServer server = StandInServer.start(folder.toFile());
        try {
            Plugin plugin = server.load(PluginJar.write(new File(folder.toFile(), "plugins"), "Asking", Asking.class.getName()));
            server.enable(plugin);
            UpdateCheck check = server.sync(() -> UpdateCheck.spigot(plugin, 42).permission("asking.update")
                    .player((p, u) -> p.sendMessage("newer: " + u.latest() + " at " + u.url())).start());
            server.ticks(200);
            for (int i = 0; i < 100 && check.available().isEmpty(); i++) Thread.sleep(50);
            assertEquals("1.2.0", check.available().orElseThrow().latest());
            server.ticks(2);
            assertTrue(console.stream().anyMatch(l -> l.contains("Asking 1.2.0 is out (this server runs 1.0.0)")), console::toString);

            server.console("op Admin");
            StandInPlayer admin = server.join("Admin");
            StandInPlayer player = server.join("Player");
            server.ticks(60);
            assertEquals(List.of("newer: 1.2.0 at https://www.spigotmc.org/resources/42/"), admin.messages());
            assertEquals(List.of(), player.messages());
        } finally {
            server.stop();
            updates.stop();
            Logger.getLogger("Minecraft").removeHandler(capture);
            System.clearProperty("update-check.host");
        }
    }
}
