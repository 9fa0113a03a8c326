/*
 * Runs DialogSlots and DialogVariables against a StandInServer with one joined player and a bare
 * JavaPlugin, set up once for all tests. The slot test clicks slots of dialog a in turn: one click
 * picks a stack up and the next puts it down, merges it or swaps it, while the registered chest's
 * rules and the gate may refuse. The settings test writes through one DialogVariables and reads
 * through a new one on the same plugin.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Slot moves and kept settings, for a player on the stand-in host. */
class DialogSlotsTest {

    @TempDir
    static Path folder;
    static StandInServer server;
    static StandInPlayer player;
    static JavaPlugin plugin;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(folder.toFile());
        player = server.join("Alex");
        plugin = new JavaPlugin() { };
        // init gives the anonymous plugin a description read from the YAML text and a data folder,
        // plugins/Test under the temporary folder.
        plugin.init(server, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: Test\nversion: 1\nmain: Test\n".getBytes(StandardCharsets.UTF_8))),
                new File(folder.toFile(), "plugins/Test"), null, null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Parses a key the test knows is valid; a bad one fails the test at once.
     */
    private static DialogSlots.Key key(String text) {
        return DialogSlots.Key.parse(text).orElseThrow();
    }

    @Test
    void movesAsContainersAndTheGateAllow() {
        Inventory own = player.getInventory(), chest = server.createInventory(null, 9);
        AtomicInteger changed = new AtomicInteger();
        AtomicBoolean open = new AtomicBoolean(true);
        DialogSlots<String> slots = new DialogSlots<>(plugin);
        slots.gate((p, dialog, from, to, moving, onto) -> open.get());
        // The chest refuses to give up slot 8, refuses diamonds, and counts each change it is told
        // of.
        assertTrue(slots.register("Chest", new SlotContainer() {
            @Override public Inventory inventory(Player viewer) { return chest; }
            @Override public boolean mayTake(Player viewer, int slot, ItemStack stack) { return slot != 8; }
            @Override public boolean mayPlace(Player viewer, int slot, ItemStack stack) { return stack.getType() != Material.DIAMOND; }
            @Override public void changed(Player viewer) { changed.incrementAndGet(); }
        }));
        // The built-in inventory name cannot be registered again, and a key without a slot number
        // does not parse.
        assertTrue(!slots.register(DialogSlots.INVENTORY, null) && DialogSlots.Key.parse("chest").isEmpty());
        own.setItem(0, new ItemStack(Material.STONE, 10));
        own.setItem(1, new ItemStack(Material.DIAMOND));
        own.setItem(2, new ItemStack(Material.STONE, 60));
        chest.setItem(8, new ItemStack(Material.APPLE));

        // Picked up, drawn as held, then put down in the chest.
        slots.click(player, "a", key("inventory:0"));
        assertEquals(Optional.of(key("inventory:0")), slots.held(player, "a"));
        // While held, the slot's stack is drawn with the HELD mark before its stone glyph.
        assertEquals("{\"text\":\"" + (char) DialogItemIcons.HELD + DialogItemIcons.glyph("stone") + "\"}",
                DialogItems.fill("{\"text\":\"\",\"insertion\":\"rp:item:inventory:0\"}", slots.reader(player),
                        slots.held(player, "a").orElse(null), Map.of(), null));
        slots.click(player, "a", key("chest:1"));
        // The 10 stone moved whole into chest slot 1, and the chest was told of it once.
        assertNull(own.getItem(0));
        assertEquals(10, chest.getItem(1).getAmount());
        assertEquals(1, changed.get());

        // The chest takes no diamond and gives up nothing from slot 8.
        slots.click(player, "a", key("inventory:1"));
        slots.click(player, "a", key("chest:2"));
        slots.click(player, "a", key("chest:8"));
        // After the refused place and the refused take nothing is held, and the diamond stays in
        // slot 1.
        assertEquals(Optional.empty(), slots.held(player, "a"));
        assertEquals(Material.DIAMOND, own.getItem(1).getType());
        assertNull(chest.getItem(2));

        // A shut gate stops a move; an open one merges like stacks up to a full stack.
        open.set(false);
        slots.click(player, "a", key("chest:1"));
        slots.click(player, "a", key("inventory:2"));
        assertEquals(10, chest.getItem(1).getAmount());
        open.set(true);
        slots.click(player, "a", key("chest:1"));
        slots.click(player, "a", key("inventory:2"));
        // With the gate open, 10 stone onto 60 fills that stack to 64 and leaves 6 in the chest.
        assertEquals(64, own.getItem(2).getAmount());
        assertEquals(6, chest.getItem(1).getAmount());

        // A swap needs the other stack free to go back: slot 8 of the chest is not.
        slots.click(player, "a", key("inventory:2"));
        slots.click(player, "a", key("chest:8"));
        assertEquals(Material.APPLE, chest.getItem(8).getType());
        slots.click(player, "a", key("inventory:1"));
        slots.click(player, "a", key("inventory:2"));
        // Within the player's own inventory the stone and the diamond trade places.
        assertEquals(Material.STONE, own.getItem(1).getType());
        assertEquals(Material.DIAMOND, own.getItem(2).getType());

        // Another dialog drawn puts the held stack down.
        slots.click(player, "a", key("inventory:1"));
        slots.shown(player, "b", false);
        assertEquals(Optional.empty(), slots.held(player, "a"));
    }

    @Test
    void settingsSurviveANewStore() {
        DialogVariables settings = new DialogVariables(plugin);
        // set answers true here; the key Theme is later read back as theme, so names ignore case.
        assertTrue(settings.set(player, "Theme", "dark"));
        settings.set(player, "sound", "off");
        settings.clear(player, "sound");
        // A fresh DialogVariables on the same plugin sees the stored theme and not the cleared
        // sound, so settings outlive the object that wrote them.
        DialogVariables next = new DialogVariables(plugin);
        assertEquals(Optional.of("dark"), next.get(player, "theme"));
        assertEquals(Optional.empty(), next.get(player, "sound"));
    }
}
