/*
 * Tests Clicks, which binds a token to a player, a lifetime, a number and a handler, and runs that
 * handler when a PlayerCustomClickEvent keyed Clicks.ID carries the token. One test walks a single
 * Clicks object through ownership, expiry, retiring, forgetting and a failing handler. Before each
 * group of presses it clears the shared ran list. press builds the click payload on the test
 * thread and fires the event inside server.sync.
 */
package ai.resourcepack.dialogs.core.click;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCustomClickEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Button presses arrive as the stand-in's PlayerCustomClickEvent and run what their token holds. */
class ClicksTest {

    @TempDir
    Path folder;

    private StandInServer server;
    /**
     * Every handler appends a line here, so the list shows which handlers ran and in what order.
     */
    private final List<String> ran = new ArrayList<>();

    @Test
    void tokensRunForTheirOwnerUntilExpiredRetiredOrForgotten() throws Exception {
        server = StandInServer.start(folder.toFile());
        try {
            StandInPlayer alex = server.join("Alex"), steve = server.join("Steve");
            JavaPlugin plugin = new JavaPlugin() { };
            // A plugin built from an inline plugin.yml, with no jar, so listen has a plugin to
            // register under.
            plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                    "name: Test\nversion: 1\nmain: Test\n".getBytes(StandardCharsets.UTF_8))),
                    new File(folder.toFile(), "plugins/Test"), null, null);
            plugin.setEnabled(true);
            Clicks clicks = new Clicks();
            // listen runs on the server thread and is expected to return "Spigot" on this server.
            assertEquals("Spigot", server.sync(() -> clicks.listen(plugin)));
            Duration minute = Duration.ofMinutes(1);
            // shown carries number 1, older 0 and pinned -1. expired gets a negative lifetime, so
            // it is already past its end when bound.
            String shown = clicks.bind(alex, minute, 1, (p, payload) -> ran.add("shown " + payload.text("name")));
            String older = clicks.bind(alex, minute, 0, (p, payload) -> ran.add("older"));
            String pinned = clicks.bind(alex, minute, -1, (p, payload) -> ran.add("pinned"));
            String expired = clicks.bind(alex, Duration.ofMillis(-1), 1, (p, payload) -> ran.add("expired"));

            // Only the owner's press runs, every time it is pressed; an expired token never runs.
            press(steve, shown);
            press(alex, shown);
            press(alex, shown);
            press(alex, expired);
            // Steve's press of Alex's token and the press of expired add nothing. Each of Alex's
            // two presses of shown runs.
            assertEquals(List.of("shown Alex", "shown Alex"), ran);

            // Retiring keeps the drawing named and the pinned token; forgetting the screen keeps
            // only the pinned one, until the pinned ones go too.
            clicks.retire(alex.getUniqueId(), 1);
            ran.clear();
            for (String token : List.of(shown, older, pinned)) press(alex, token);
            assertEquals(List.of("shown Alex", "pinned"), ran);
            // After forgetScreen only pinned still answers.
            clicks.forgetScreen(alex.getUniqueId());
            ran.clear();
            for (String token : List.of(shown, pinned)) press(alex, token);
            assertEquals(List.of("pinned"), ran);
            // forgetPinned removes the last token, so pressing pinned does nothing.
            clicks.forgetPinned(alex.getUniqueId());
            ran.clear();
            press(alex, pinned);
            assertEquals(List.of(), ran);

            // A failing action drops the screen's tokens and closes it for the player.
            String failing = clicks.bind(alex, minute, 2, (p, payload) -> { throw new IllegalStateException("boom"); });
            // beside shares number 2 with failing, so it falls with it.
            String beside = clicks.bind(alex, minute, 2, (p, payload) -> ran.add("beside"));
            // Set after both binds; it receives the player whose handler failed.
            clicks.onFailure(p -> ran.add("closed " + p.getName()));
            press(alex, failing);
            // beside no longer runs. ran holds only the failure line, and the
            // IllegalStateException never reaches the test.
            press(alex, beside);
            assertEquals(List.of("closed Alex"), ran);
        } finally {
            // In finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }

    private void press(Player player, String token) {
        JsonObject data = new JsonObject();
        // The token goes under Clicks.TOKEN. "name" is what the shown handler reads back through
        // payload.text("name").
        data.addProperty(Clicks.TOKEN, token);
        data.addProperty("name", player.getName());
        // callEvent runs inside server.sync, as a real click would on the server thread.
        server.sync(() -> Bukkit.getPluginManager().callEvent(
                new PlayerCustomClickEvent(player, NamespacedKey.fromString(Clicks.ID), data)));
    }
}
