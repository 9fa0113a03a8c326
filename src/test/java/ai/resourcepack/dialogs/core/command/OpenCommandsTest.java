/*
 * Checks that a dialog's command, alias and args turn typed words into values. It uses one shared
 * player and two dialogs, test:note and test:ask. note declares two args and if-missing: ask, so
 * typing too few words opens test:ask with the words that were given.
 */
package ai.resourcepack.dialogs.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenCommandsTest {

    @TempDir
    static File folder;
    static TestEngine host;
    static StandInPlayer player;

    @BeforeAll
    static void start() throws Exception {
        host = new TestEngine(folder, """
                note:
                  title: Note
                  command: note
                  aliases: [n]
                  args: [to, text]
                  if-missing: ask
                  body: ["{to} gets: {text}"]
                ask:
                  title: "Who for, {to|anyone}?"
                """);
        player = host.join("Steve");
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @Test
    void typedWordsFillTheArgsAndTheLastTakesTheRest() {
        // n is the alias. bob fills to, and every remaining word, tag included, fills text.
        assertTrue(player.chat("/n bob <red>hi there"));
        assertEquals("test:note", host.engine.current(player).orElseThrow());
        // Typed words are the player's own, so their tags show as written.
        assertTrue(TestEngine.lastDialog(player).contains("bob gets: <red>hi there"));
    }

    @Test
    void tooFewWordsOpenTheFallbackWithWhatWasTyped() {
        // One word fills only to, so text is missing and the fallback opens.
        assertTrue(player.chat("/note bob"));
        assertEquals("test:ask", host.engine.current(player).orElseThrow());
        // to was typed as bob, so the title shows bob rather than its written default.
        assertTrue(TestEngine.lastDialog(player).contains("Who for, bob?"));
    }
}
