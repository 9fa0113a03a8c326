/*
 * Verifies the Quick Actions datapack the engine writes into the world for a dialog with a
 * quick-action. Its launcher JSON lands under the world's dialogengine_quick pack and the
 * quick_actions tag lists it; showing that launcher as the client would and clicking its button
 * opens the dialog. After the quick-action is removed and /de reload runs, the pack folder is
 * gone, and a launcher still shown is cleared on click with nothing new opened.
 */
package ai.resourcepack.dialogs.core.quick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Quick Actions key's datapack, and its launchers pressed as the client presses them. */
class QuickActionsTest {

    @TempDir
    File folder;

    @Test
    void launchersAreWrittenToTheWorldAndOpenTheirDialogUntilTakenOffTheKey() throws Exception {
        // The dialog YAML goes into the test namespace, which is why the launcher id is
        // quick/test/shop.
        TestEngine host = new TestEngine(folder, """
                shop:
                  title: Shop
                  quick-action: {label: Buy things}
                  body: [Welcome]
                """);
        try {
            File pack = new File(folder, "world/datapacks/dialogengine_quick");
            File launcher = new File(pack, "data/dialogengine/dialog/quick/test/shop.json");
            String json = Files.readString(launcher.toPath());
            assertTrue(json.contains("Buy things"), json);
            assertTrue(Files.readString(new File(pack, "data/minecraft/tags/dialog/quick_actions.json").toPath())
                    .contains("\"dialogengine:quick/test/shop\""));

            // The client opens the launcher from the key; its button opens the dialog.
            StandInPlayer steve = host.join("Steve");
            // Showing the launcher JSON by console command stands for the client opening it from
            // the key.
            host.server.console("dialog show Steve " + json);
            steve.click(1, Map.of());
            host.await(() -> TestEngine.lastDialog(steve).contains("Welcome"));

            // Off the key: the launcher file goes, and a launcher still on a client closes.
            Files.writeString(new File(folder, "plugins/DialogEngine/dialogs/test/test.yml").toPath(),
                    "shop:\n  title: Shop\n");
            host.server.console("de reload");
            // With no launchers left the whole pack folder is removed, not just the one file.
            assertFalse(pack.exists());
            host.server.console("dialog show Steve " + json);
            // The clear count is read before the click so the wait below looks only for a new
            // clear.
            int clears = steve.dialogClears();
            steve.click(1, Map.of());
            host.await(() -> steve.dialogClears() > clears);
            // Three dialogs: the first launcher, the Welcome dialog and the second launcher; the
            // last click added none.
            assertEquals(3, steve.dialogs().size(), "nothing opened");
        } finally {
            host.server.stop();
        }
    }
}
