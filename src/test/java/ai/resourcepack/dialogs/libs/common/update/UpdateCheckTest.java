/*
 * Loads the DialogEngine plugin with its update check pointed, through the update-check.host
 * system property, at a local UpdateServer that offers 1.2.0. A handler on the Minecraft logger
 * captures console lines until the newer-version notice appears. After that, an operator joining
 * is told of the update and a plain player is told nothing. The property and handler are undone in
 * finally so later tests see neither.
 */
package ai.resourcepack.dialogs.libs.common.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.DialogEnginePlugin;
import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;
import ai.resourcepack.standin.outside.UpdateServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    @Test
    void findsNewerVersionAndTellsPermittedPlayersOnJoin(@TempDir Path folder) throws Exception {
        UpdateServer updates = new UpdateServer("1.2.0");
        // The property must be set before the plugin loads, since the check reads its host from
        // it.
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
        // Console output from plugins is read through this logger, so adding the handler here
        // captures the notice.
        Logger.getLogger("Minecraft").addHandler(capture);
        StandInServer server = StandInServer.start(folder.toFile());
        try {
            server.enable(server.load(DialogEnginePlugin.class));
            // After 200 ticks the check may still be in flight, so the loop below ticks and sleeps
            // 50 ms at a time, up to 100 rounds, about five seconds.
            server.ticks(200);
            for (int i = 0; i < 100 && console.stream().noneMatch(l -> l.contains("1.2.0")); i++) {
                Thread.sleep(50);
                server.ticks(1);
            }
            // The plugin here reports itself as 1.0.0, which is older than the served 1.2.0.
            assertTrue(console.stream().anyMatch(l -> l.contains("DialogEngine 1.2.0 is out (this server runs 1.0.0)")), console::toString);

            // Admin is made an operator before joining, which the notice needs; Player is not.
            server.console("op Admin");
            StandInPlayer admin = server.join("Admin");
            StandInPlayer player = server.join("Player");
            // Sixty ticks give the join notice time to be sent.
            server.ticks(60);
            assertTrue(admin.messages().stream().anyMatch(m -> m.contains("1.2.0 is out")), admin.messages()::toString);
            assertEquals(List.of(), player.messages());
        } finally {
            server.stop();
            updates.stop();
            Logger.getLogger("Minecraft").removeHandler(capture);
            System.clearProperty("update-check.host");
        }
    }
}
