/*
 * Runs a /de edit session end to end against a local EditorServer, with the engine's config
 * pointing its edit url at that server and its pack host at a free local port. A revision saved in
 * the editor is written under drawn/shop/sign as dialog.yml with a pack, then opened and clicked
 * in game. A hand edit of dialog.yml is redrawn into dialogs.json on /de reload. A save that
 * cannot be written is reported to the player exactly once across many later ticks.
 */
package ai.resourcepack.dialogs.core.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.outside.EditorServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /de edit against the editor's stand-in: a session followed, its save written and loaded, a hand edit redrawn, a save that cannot be written told once. */
class EditSessionsTest {

    @TempDir
    File folder;

    @Test
    void anEditorSaveIsWrittenAndLoadedAndAHandEditIsRedrawn() throws Exception {
        EditorServer editor = new EditorServer();
        int port;
        // Port 0 makes the OS pick a free port; the socket closes at once so the engine's pack
        // server can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // editor.start(0) returns the port it bound, which goes into the edit url.
        TestEngine host = new TestEngine(folder, "", "edit:\n  url: http://127.0.0.1:" + editor.start(0)
                + "\npack:\n  public-host: 127.0.0.1\n  port: " + port + "\n");
        try {
            StandInPlayer steve = host.join("Steve");
            // Steve is made an operator before he issues any /de command.
            steve.setOp(true);
            steve.chat("/de edit shop:sign");
            host.await(() -> told(steve, "Edit shop:sign: open the editor."));
            // revise returns true when the editor accepted the revision; the engine then picks it
            // up and tells Steve it was saved.
            assertTrue(editor.revise("shop:sign", Map.of("title", "Sign", "buttons",
                    List.of(Map.of("label", "Sign it", "action", "run_command", "value", "[message] Signed")))));
            host.await(() -> told(steve, "Saved shop:sign from the editor. Open it"));
            // The id shop:sign maps to the folder drawn/shop/sign.
            Path dir = folder.toPath().resolve("plugins/DialogEngine/drawn/shop/sign");
            assertTrue(Files.readString(dir.resolve("dialog.yml")).contains("[message] Signed"));
            assertTrue(Files.isRegularFile(dir.resolve("pack/pack.mcmeta")));
            steve.chat("/de open shop:sign");
            host.await(() -> !steve.dialogs().isEmpty());
            // Clicks button 1 with no inputs; its run_command value "[message] Signed" reaches
            // Steve as the message Signed.
            steve.click(1, Map.of());
            host.await(() -> steve.messages().contains("Signed"));

            // dialog.yml changed by hand: the reload has the editor draw it again.
            Path source = dir.resolve("dialog.yml");
            Files.writeString(source, Files.readString(source).replace("Signed", "Signed twice"));
            steve.chat("/de reload");
            host.await(() -> told(steve, "Redrew shop:sign from its dialog.yml."));
            assertTrue(Files.readString(dir.resolve("dialogs.json")).contains("Signed twice"));

            // A save that cannot be written is told once, not again on every poll.
            Files.delete(dir.resolve("dialogs.json"));
            // A directory now stands where dialogs.json goes, and it holds a child, so the next
            // save cannot write that file.
            Files.createDirectories(dir.resolve("dialogs.json/taken"));
            assertTrue(editor.revise("shop:sign", Map.of("title", "Sign")));
            host.await(() -> told(steve, "Could not write drawn/shop/sign"));
            // Three hundred single ticks with 10 ms sleeps give the engine time to poll the editor
            // again and again after the first failure.
            for (int tick = 0; tick < 300; tick++, Thread.sleep(10)) host.server.ticks(1);
            assertEquals(1, steve.messages().stream().filter(m -> m.contains("Could not write")).count());
        } finally {
            // The engine stops first and the editor after, in finally, so a failed assertion
            // leaves no port bound.
            host.server.stop();
            editor.stop();
        }
    }

    /**
     * Matches on a substring of any message Steve has received, so the texts above need only be
     * prefixes.
     */
    private static boolean told(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }
}
