package ai.resourcepack.dialogs.core.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in host has no dialog codec to reach, so dialogs go through the /dialog command. */
class PlatformTest {

    @TempDir
    Path folder;

    @Test
    void showJsonFallsBackToTheDialogCommand() throws Exception {
        TestEngine host = new TestEngine(folder.toFile(), "");
        try {
            StandInPlayer alex = host.join("Alex");
            List<String> warnings = new CopyOnWriteArrayList<>();
            Logger log = Logger.getAnonymousLogger();
            log.setUseParentHandlers(false);
            log.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            String hi = "{\"type\":\"minecraft:notice\",\"title\":{\"text\":\"Hi\"}}";

            // On the main thread the command runs at once.
            assertTrue(host.server.sync(() -> Platform.showJson(alex, hi, log)));
            assertEquals(List.of(hi), alex.dialogs());
            // Off it the command is queued for the main thread, and the caller is told it went.
            String again = hi.replace("Hi", "Again");
            assertTrue(Platform.showJson(alex, again, log));
            host.server.ticks(1);
            assertEquals(List.of(hi, again), alex.dialogs());

            // A line break cannot be carried by the command: refused, the reason logged or thrown.
            String lines = hi.replace("Hi", "two\\nlines");
            assertFalse(host.server.sync(() -> Platform.showJson(alex, lines, log)));
            assertTrue(warnings.size() == 1 && warnings.get(0).contains("line break"), warnings::toString);
            assertThrows(IllegalStateException.class, () -> Platform.showJson(alex, lines, null));
            assertEquals(2, alex.dialogs().size());
        } finally {
            host.server.stop();
        }
    }
}
