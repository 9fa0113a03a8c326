package ai.resourcepack.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.api.DialogEngine;
import ai.resourcepack.dialogs.api.event.DialogClickEvent;
import ai.resourcepack.dialogs.api.event.DialogEngineReloadEvent;
import ai.resourcepack.dialogs.api.event.DialogInputErrorEvent;
import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in, started as the host starts it and driven as players and other plug-ins do. */
class DialogEnginePluginTest {

    @TempDir
    File folder;
    TestEngine host;
    StandInPlayer steve;
    /**
     * Filled in firing order, so index 0 is the first event of a test and the last index is the
     * most recent.
     */
    final List<Object> events = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Written before the host starts, inside the `test` dialog folder, so the `raw` dialog's
        // `json: raw.json` can be read when dialogs load.
        File raw = new File(folder, "plugins/DialogEngine/dialogs/test/raw.json");
        raw.getParentFile().mkdirs();
        Files.writeString(raw.toPath(), "{\"type\":\"minecraft:notice\",\"title\":{\"text\":\"Raw for {player_name}\"}}");
        // `menu` requires `test.menu`, so only an op or a player granted it can open it; its body
        // and inputs feed the showing and pressing tests.
        host = new TestEngine(folder, """
                menu:
                  title: "Hello {player_name}"
                  permission: test.menu
                  body:
                    - "Coins: {coins|none}"
                    - text: "Only for {who}"
                      if: "{who} == boss"
                    - text: "{p.name}"
                      for-each: pets
                      as: p
                      per-page: 2
                  lists:
                    pets: [{name: Rex}, {name: Tom}, {name: Kit}]
                  inputs:
                    - key: nick
                      label: Nick
                      required: true
                      min-length: 3
                    - key: mode
                      type: options
                      options: [fast, slow]
                  buttons:
                    - label: Save
                      actions: ["[message] Saved {nick} {mode}"]
                raw:
                  json: raw.json
                """);
        org.bukkit.Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(DialogClickEvent e) { events.add(e); }
            @EventHandler public void on(DialogInputErrorEvent e) { events.add(e); }
            @EventHandler public void on(DialogEngineReloadEvent e) { events.add(e); }
        }, host.plugin);
        steve = host.join("Steve");
        // As op, Steve holds `test.menu` and may run the `/de` commands; Alex, who joins later,
        // does not.
        steve.setOp(true);
    }

    @AfterEach
    void stop() {
        host.server.stop();
    }

    @Test
    void startSavesTheConfigAndSetsTheApiUntilDisabled() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "plugins/DialogEngine/config.yml"));
        assertFalse(config.getBoolean("update-check"));
        // The jar's defaults stand behind what the server's config.yml leaves out.
        assertEquals("seamless", host.plugin.getConfig().getString("default-after"));
        assertNotNull(host.server.getPluginCommand("de"));
        // The API is reachable while the plug-in is enabled and stops being reachable once the
        // server disables plug-ins.
        assertTrue(DialogEngine.isEnabled());
        host.server.disablePlugins();
        assertFalse(DialogEngine.isEnabled());
    }

    @Test
    void yamlDialogsLoadListAndReload() throws Exception {
        File dialogs = new File(folder, "plugins/DialogEngine/dialogs");
        Files.writeString(new File(dialogs, "top.yml").toPath(), "Lobby:\n  title: Lobby\n");
        // `x: [` leaves a flow list unclosed, so this file fails to parse on reload.
        Files.writeString(new File(dialogs, "test/broken.yml").toPath(), "x: [\n");
        assertTrue(steve.chat("/de reload"));
        // The parse failure is reported to the player who ran the reload, naming the file.
        assertTrue(steve.messages().stream().anyMatch(m -> m.contains("broken.yml")));
        assertTrue(events.stream().anyMatch(e -> e instanceof DialogEngineReloadEvent));
        assertTrue(steve.chat("/de list"));
        // The top-level file's dialog gets the `server` namespace and a lower-case id (`Lobby`
        // becomes `server:lobby`), and the list is sorted; test:menu and test:raw still load
        // despite the broken file.
        assertTrue(steve.messages().get(steve.messages().size() - 1).contains("server:lobby, test:menu, test:raw"));
    }

    @Test
    void openingChecksTheIdAndThePermission() {
        StandInPlayer alex = host.join("Alex");
        // The console may open a dialog for Alex, but Alex lacks `test.menu`, so the refusal
        // message goes to Alex.
        assertTrue(host.server.console("de open test:menu Alex"));
        assertEquals("You can't open that.", alex.messages().get(alex.messages().size() - 1));
        assertTrue(steve.chat("/de open test:nothing"));
        assertEquals("There is no dialog called test:nothing.", steve.messages().get(steve.messages().size() - 1));
        // Opened for another player, the unknown id is told to the one who typed it.
        int told = alex.messages().size();
        assertTrue(steve.chat("/de open test:nope Alex"));
        assertEquals("There is no dialog called test:nope.", steve.messages().get(steve.messages().size() - 1));
        assertEquals(told, alex.messages().size());
        assertTrue(steve.chat("/de open test:menu"));
        // A successful open records the id as the player's current dialog.
        assertEquals("test:menu", host.engine.current(steve).orElseThrow());
    }

    @Test
    void showingFillsPlaceholdersConditionsAndPages() {
        // The map entry `who=boss` answers `{who}` both in the text and in the `if` condition.
        host.server.sync(() -> DialogEngine.api().open(steve, "test:menu", Map.of("who", "boss")));
        String json = TestEngine.lastDialog(steve);
        // `{coins|none}` shows its fallback because nothing answers `coins`.
        assertTrue(json.contains("Hello Steve") && json.contains("Coins: none") && json.contains("Only for boss"), json);
        // With `per-page: 2`, the first page shows the first two of the three pets, so Kit stays
        // off it.
        assertTrue(json.contains("Rex") && json.contains("Tom") && !json.contains("Kit"), json);
        // The `options` input is drawn as a single-option control and `nick` as a text input.
        assertTrue(json.contains("minecraft:single_option") && json.contains("minecraft:text"), json);
        host.server.sync(() -> DialogEngine.api().open(steve, "test:menu", Map.of("who", "guest")));
        assertFalse(TestEngine.lastDialog(steve).contains("Only for"));
    }

    @Test
    void pressingValidatesFiresAndRunsTheActions() {
        host.server.sync(() -> DialogEngine.api().open(steve, "test:menu", Map.of()));
        // "ab" has two characters, one short of `min-length: 3`.
        steve.click(1, Map.of("nick", "ab"));
        assertTrue(events.get(0) instanceof DialogInputErrorEvent);
        // The dialog is shown again with the error under the input.
        assertTrue(TestEngine.lastDialog(steve).contains("Nick needs at least 3 characters."));
        // Both inputs are valid now, so the button's message action runs with `{nick}` and
        // `{mode}` filled.
        steve.click(1, Map.of("nick", "Alexander", "mode", "slow"));
        assertTrue(events.get(events.size() - 1) instanceof DialogClickEvent);
        assertEquals("Saved Alexander slow", steve.messages().get(steve.messages().size() - 1));
    }

    @Test
    void rawJsonDialogsAreFilled() {
        assertTrue(steve.chat("/de open test:raw"));
        assertTrue(TestEngine.lastDialog(steve).contains("Raw for Steve"));
    }

    @Test
    void otherPluginsDriveItThroughTheApi() {
        var api = DialogEngine.api();
        List<String> given = new ArrayList<>();
        YamlConfiguration code = new YamlConfiguration();
        code.set("title", "Shop {shop:owner}");
        code.set("buttons", List.of(Map.of("label", "Buy", "actions", List.of("[give] {shop:owner}"))));
        host.server.sync(() -> {
            api.registerDialog(host.plugin, "shop:main", code);
            // The provider answers `{shop:owner}` with "Bob" and returns null for any other
            // argument under `shop:`.
            api.registerPlaceholders(host.plugin, "shop:", (viewer, context, arg) -> arg.equals("owner") ? "Bob" : null);
            api.registerAction(host.plugin, "give", (context, action) -> given.add(action));
            api.reload();
            assertTrue(api.open(steve, "shop:main"));
        });
        assertTrue(TestEngine.lastDialog(steve).contains("Shop Bob"));
        steve.click(1, Map.of());
        // The `give` handler gets the action text after its `[give]` tag, with the placeholder
        // already filled.
        assertEquals(List.of("Bob"), given);
        host.server.sync(() -> {
            api.unregister(host.plugin);
            api.reload();
        });
        // Unregistering the plug-in's additions and reloading removes the dialog it registered.
        assertFalse(api.ids().contains("shop:main"));
    }
}
