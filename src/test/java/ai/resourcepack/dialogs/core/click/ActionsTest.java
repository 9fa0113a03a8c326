/*
 * Exercises the action tags a dialog button can run, against a real Engine that TestEngine hosts
 * with DIALOGS loaded as namespace test. One server and one player, Steve, serve every test.
 * Before each test the player's messages are cleared and test:menu is opened on the server thread,
 * so every test starts from the menu. A test then presses a button by its index and checks
 * messages, titles, session values, the current dialog id or the count of dialog clears. Plugin
 * log messages and DialogClickEvent button ids collect in lists that are never cleared, so they
 * carry over from test to test.
 */
package ai.resourcepack.dialogs.core.click;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.api.event.DialogClickEvent;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionsTest {

    /**
     * Loaded as test.yml, so the ids become test:menu and test:other. The tests press buttons by
     * index counting from 1 in the order listed here: Say is 1, Go is 2 and Refresh is 7.
     */
    static final String DIALOGS = """
            menu:
              title: "Menu {count|0}"
              type: multi-action
              buttons:
                - label: Say
                  actions: ["[event] say_{player}", "[message] <green>Hi {player}", "[msg] again",
                            "[actionbar] bar", "[title] Big", "[broadcast] all", "[set] count 5"]
                - label: Go
                  open: other
                - label: Stop
                  actions: ["[set] a 1", "[stop]", "[set] b 2"]
                - label: Commands
                  actions: ["other", "[console] op {player}"]
                - label: Mixed
                  actions: ["[url] example.com", "[copy] code", "[suggest] spawn"]
                - label: Custom
                  actions: ["[give] {player} diamond", "[nope] x", "[nope] x", "[close]"]
                - label: Refresh
                  actions: ["[set] count 7", "[refresh]"]
            other:
              title: Other
              command: other
              buttons:
                - label: Back
                  actions: ["[dialog] missing", "[back]"]
            """;

    @TempDir
    static File folder;
    static TestEngine host;
    static Engine engine;
    static StandInPlayer player;
    /**
     * Filled from the log handler and the event listener and read by the tests. Copy-on-write
     * lists let the tests read while the server thread adds.
     */
    static final List<String> warnings = new CopyOnWriteArrayList<>();
    static final List<String> buttonIds = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = new TestEngine(folder, DIALOGS);
        engine = host.engine;
        // Keeps every record's message at any level, so a test can count how often a tag such as
        // [nope] was named.
        host.plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        // The [event] action's id "say_{player}" arrives here with the placeholder filled, as
        // say_Steve.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void click(DialogClickEvent e) {
                buttonIds.add(e.getButtonId());
            }
        }, host.plugin);
        // Joined once, so session values and op status set by one test carry into later ones.
        player = host.join("Steve");
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @BeforeEach
    void openMenu() {
        // Only messages are cleared. Titles, dialogs and dialog clears keep growing, so tests use
        // the last element or a count taken before the press.
        player.messages().clear();
        // Opening runs inside server.sync, with an empty argument map.
        host.server.sync(() -> engine.open(player, "test:menu", Map.of()));
    }

    /** Presses a button; its actions have run when this returns, and no tick has passed. */
    void press(int button) {
        player.click(button, Map.of());
    }

    @Test
    void textActionsReachThePlayerAndSetChangesTheSession() {
        press(1);
        // The <green> tag is gone from "Hi Steve" and {player} is filled in. The action bar line
        // is expected in messages with its tag text as written.
        assertTrue(player.messages().containsAll(List.of("Hi Steve", "again", "[actionbar] bar", "all")));
        assertEquals("Big", player.titles().get(player.titles().size() - 1));
        // [set] count 5 stores the string "5" in the player's values.
        assertEquals("5", engine.values(player).get("count"));
        // The last element, because the list also holds ids from earlier tests.
        assertEquals("say_Steve", buttonIds.get(buttonIds.size() - 1));
    }

    @Test
    void openAndBackMoveThroughDialogs() {
        press(2);
        // Go has no actions, only open: other, which moves the player to test:other.
        assertEquals("test:other", engine.current(player).orElseThrow());
        assertTrue(TestEngine.lastDialog(player).contains("Other"));
        // Back is the only button on test:other.
        press(1);
        // [dialog] to an unknown id tells the player and the list goes on to [back].
        assertTrue(player.messages().contains("There is no dialog called test:missing."));
        assertEquals("test:menu", engine.current(player).orElseThrow());
        assertTrue(TestEngine.lastDialog(player).contains("Menu"));
    }

    @Test
    void stopSkipsTheRest() {
        press(3);
        // [set] a 1 ran before [stop], so a is set.
        assertEquals("1", engine.values(player).get("a"));
        // [set] b 2 comes after [stop], so b stays unset.
        assertNull(engine.values(player).get("b"));
    }

    @Test
    void untaggedLinesRunAsThePlayerAndConsoleLinesAsTheConsole() {
        // Checked first, so the op seen below can only come from [console] op {player}.
        assertFalse(player.isOp());
        press(4);
        // The untagged line "other" runs as the player's own /other command, which is the command
        // of test:other.
        assertEquals("test:other", engine.current(player).orElseThrow());
        assertTrue(player.isOp());
        // Undoes the op, because the same player serves the later tests.
        host.server.console("deop Steve");
    }

    @Test
    void linksAmongOtherActionsComeInChatAndTheDialogMakesWay() {
        // Taken before the press, since the clear count is never reset.
        int clears = player.dialogClears();
        press(5);
        assertTrue(player.messages().containsAll(List.of("https://example.com", "code", "/spawn")));
        // At once, not a tick later as a seamless dialog's answer would.
        assertEquals(clears + 1, player.dialogClears());
    }

    @Test
    void otherTagsGoToTheirHandlerAndUnknownOnesAreWarnedOnce() {
        List<String> given = new CopyOnWriteArrayList<>();
        // Registered as "[Give]" but written "[give]" in the YAML, so tag matching here ignores
        // case. The handler gets the dialog id and the text after the tag, with {player} filled
        // in.
        engine.registerAction(host.plugin, "[Give]", (ctx, text) -> given.add(ctx.dialogId() + " " + text));
        int clears = player.dialogClears();
        press(6);
        assertEquals(List.of("test:menu Steve diamond"), given);
        // Two [nope] lines in one press give a single warning.
        assertEquals(1, warnings.stream().filter(w -> w.contains("[nope]")).count());
        // [close] clears the dialog once.
        assertEquals(clears + 1, player.dialogClears());
    }

    @Test
    void refreshShowsTheDialogAgainWithNewValues() {
        // Dialogs shown so far, taken before the press.
        int shown = player.dialogs().size();
        press(7);
        // [refresh] shows exactly one more dialog.
        assertEquals(shown + 1, player.dialogs().size());
        // The title is built again and now reads count 7, which [set] stored just before.
        assertTrue(TestEngine.lastDialog(player).contains("Menu 7"));
    }
}
