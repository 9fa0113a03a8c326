/*
 * Runs drawn dialogs end to end. start writes a drawn dialog's files into the plugin's drawn
 * folder when asked, takes a free port for the pack server and builds a TestEngine. Each test then
 * opens dialogs as players and drives them with /dialogclick commands, pack loads and a jar
 * install. Every test gets a new server, which stop shuts down together with any PackHost.
 * host.await ticks the server until the awaited state appears, so the assertions do not depend on
 * how many ticks the engine takes.
 */
package ai.resourcepack.dialogs.core.drawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.api.DialogContainer;
import ai.resourcepack.dialogs.api.DialogEngine;
import ai.resourcepack.dialogs.api.DialogEngineAPI;
import ai.resourcepack.dialogs.api.event.DialogSettingChangeEvent;
import ai.resourcepack.dialogs.api.event.DialogSlotMoveEvent;
import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.outside.PackHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drawn dialogs, their pack and their install from another plug-in's jar, run in the stand-in host. */
class DrawnDialogsTest {

    /** A drawn dialog folder: its source, its drawing (two pages) and its pack. */
    static final String SOURCE = """
            title: Menu
            command: menu
            buttons:
            - label: Say
              action: run_command
              value: "[message] Theme {theme}"
            """;
    /**
     * Page one declares the variable theme (dark or light, light by default) and a click sound.
     * Its body text runs /rpe var, page and slot commands. The tests send these as /dialogclick,
     * and the first shown dialog already contains /dialogclick var theme dark. Page two is a
     * notice titled "Page two".
     */
    static final String DRAWING = """
            [{"id":"one","vars":[{"name":"theme","values":["dark","light"],"fallback":"light"}],
              "clickSound":{"sound":"block.note_block.hat","volume":0.5},
              "json":{"type":"minecraft:multi_action","title":{"text":"Menu {theme}"},"after_action":"none",
                "body":[{"type":"minecraft:plain_message","contents":{"text":"","extra":[
                  {"text":"Dark","click_event":{"action":"run_command","command":"/rpe var theme dark"}},
                  {"text":"Next","click_event":{"action":"run_command","command":"/rpe page studio:two"}},
                  {"text":"","insertion":"rp:item:chest:0","click_event":{"action":"run_command","command":"/rpe slot chest:0"}},
                  {"text":"","insertion":"rp:item:inventory:0","click_event":{"action":"run_command","command":"/rpe slot inventory:0"}}]}}],
                "actions":[{"label":{"text":"Say"},"action":{"type":"minecraft:run_command","command":"/[message] Theme {theme}"}}]}},
             {"id":"two","json":{"type":"minecraft:notice","title":{"text":"Page two"}}}]
            """;

    @TempDir
    File folder;
    /**
     * Null until start runs, so stop only works after start.
     */
    TestEngine host;
    /**
     * Null unless the upload test starts one, hence the null check in stop.
     */
    PackHost packHost;

    @AfterEach
    void stop() {
        host.server.stop();
        if (packHost != null) packHost.stop();
    }

    /** The dialog's files by path in its folder; .built records the source it was drawn from. */
    static Map<String, String> files() throws Exception {
        // Insertion order is kept, so files are written, and listed in files.txt, in the order
        // given here.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("dialog.yml", SOURCE);
        // The lowercase hex SHA-256 of SOURCE's UTF-8 bytes, the same text written as dialog.yml.
        files.put(".built", HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(SOURCE.getBytes(StandardCharsets.UTF_8))));
        files.put("dialogs.json", DRAWING);
        files.put("pack/pack.mcmeta", "{\"pack\":{\"pack_format\":64,\"description\":\"menu\"}}");
        files.put("pack/assets/shop/lang/en_us.json", "{\"shop.menu\":\"Menu\"}");
        return files;
    }

    /** Starts the plug-in serving its pack from a free port, with the drawn dialog in drawn/shop/menu/ when asked. */
    void start(boolean ownDialog) throws Exception {
        // false leaves drawn/ empty, so the only drawn dialog is the one a jar installs.
        if (ownDialog) {
            for (var f : files().entrySet()) {
                File file = new File(folder, "plugins/DialogEngine/drawn/shop/menu/" + f.getKey());
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), f.getValue());
            }
        }
        int port;
        // Port 0 lets the OS choose a free port. The socket is closed again so the engine's pack
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // No plain dialogs. The config makes the pack server listen on that port and advertise
        // 127.0.0.1.
        host = new TestEngine(folder, "", "pack:\n  public-host: 127.0.0.1\n  port: " + port + "\n");
    }

    static boolean loaded(StandInPlayer player) {
        // A pack entry counts as loaded once it starts with SUCCESSFULLY_LOADED. Entries are
        // space-separated words, with the URL as the third word.
        return player.packs().stream().anyMatch(p -> p.startsWith("SUCCESSFULLY_LOADED"));
    }

    @Test
    void drawnDialogsOpenAndAnswerVarSlotActAndPageClicks() throws Exception {
        start(true);
        DialogEngineAPI api = DialogEngine.api();
        List<String> events = new ArrayList<>();
        // Setting changes are recorded as "name old>new" and slot moves as "from>to", in the order
        // they fire.
        host.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler public void on(DialogSettingChangeEvent e) {
                events.add(e.getName() + " " + e.getOldValue() + ">" + e.getNewValue());
            }
            @EventHandler public void on(DialogSlotMoveEvent e) { events.add(e.getFrom() + ">" + e.getTo()); }
        }, host.plugin);
        // A 9-slot inventory with 3 diamonds in slot 0, the slot the drawing names as chest:0.
        Inventory chest = host.server.createInventory(null, 9);
        chest.setItem(0, new ItemStack(Material.DIAMOND, 3));
        // Registered under "chest", the name the drawing's "slot chest:0" refers to.
        assertTrue(api.registerContainer(host.plugin, "chest", new DialogContainer() {
            @Override public Inventory inventory(Player viewer) { return chest; }
        }));
        StandInPlayer steve = host.join("Steve");
        assertTrue(steve.chat("/menu"));
        String shown = TestEngine.lastDialog(steve);
        // No setting is kept yet, so the title uses the default light.
        assertTrue(shown.contains("Menu light") && shown.contains("/dialogclick var theme dark"), shown);

        // A setting: the player's choice is kept on disk, told to listeners and redrawn, with the page's click sound.
        steve.chat("/dialogclick var theme dark");
        // The redraw comes on a later tick, so the test waits for it.
        host.await(() -> TestEngine.lastDialog(steve).contains("Menu dark"));
        // One change, from the default light to dark.
        assertEquals(List.of("theme light>dark"), events);
        assertEquals(List.of("block.note_block.hat"), steve.sounds());
        assertEquals("dark", api.setting(steve, "theme").orElseThrow());
        // The setting is written to settings.json in the plugin folder.
        assertTrue(Files.readString(new File(folder, "plugins/DialogEngine/settings.json").toPath())
                .contains("\"theme\": \"dark\""));

        // A slot move from the registered container into the player's inventory.
        steve.chat("/dialogclick slot chest:0");
        // A tick between the two slot clicks: the first picks the source slot, the second the
        // target.
        host.server.ticks(1);
        steve.chat("/dialogclick slot inventory:0");
        // The move event is the second entry, after the setting change.
        host.await(() -> events.size() == 2);
        assertEquals("chest:0>inventory:0", events.get(1));
        // The item moves on the next tick, so the chest is checked only after it.
        host.server.ticks(1);
        assertNull(chest.getItem(0));
        assertEquals(new ItemStack(Material.DIAMOND, 3), steve.getInventory().getItem(0));

        // An action button runs its actions with the player's settings, a default where none is kept;
        // a screen gone takes none of its clicks.
        assertTrue(api.setSetting(steve, "theme", null));
        // Messages so far, so the action's message can be found by index.
        int told = steve.messages().size();
        // Button 1 is the Say action button.
        steve.click(1, Map.of());
        host.await(() -> steve.messages().size() > told);
        // The setting was cleared with null, so {theme} falls back to light.
        assertEquals("Theme light", steve.messages().get(told));
        // The JSON of the screen before paging away, kept to replay one of its clicks later.
        String spent = TestEngine.lastDialog(steve);
        steve.chat("/dialogclick page studio:two");
        host.await(() -> TestEngine.lastDialog(steve).contains("Page two"));
        // The regex pulls the "dialogclick act 0 …" command out of the old screen's JSON and sends
        // it after page two is showing.
        steve.chat("/" + spent.replaceAll(".*\"/(dialogclick act 0 [^\"]+)\".*", "$1"));
        host.server.ticks(2);
        // Only the earlier message is there, so the replayed click from the old screen did
        // nothing.
        assertEquals(told + 1, steve.messages().size());
    }

    @Test
    void variablesAndPagesNamedWithCapitalsAnswerTheirClicks() throws Exception {
        start(true);
        // Renames the variable to showTheme and page two to Shop_Extra, both with capitals. SOURCE
        // and .built stay as they were.
        Files.writeString(new File(folder, "plugins/DialogEngine/drawn/shop/menu/dialogs.json").toPath(),
                DRAWING.replace("theme", "showTheme").replace("studio:two", "studio:Shop_Extra").replace("\"two\"", "\"Shop_Extra\""));
        // de reload makes the engine read the rewritten drawing.
        assertTrue(host.server.console("de reload"));
        StandInPlayer steve = host.join("Steve");
        assertTrue(steve.chat("/menu"));
        host.await(() -> TestEngine.lastDialog(steve).contains("Menu light"));
        steve.chat("/dialogclick var showTheme dark");
        host.await(() -> TestEngine.lastDialog(steve).contains("Menu dark"));
        steve.chat("/dialogclick page studio:Shop_Extra");
        host.await(() -> TestEngine.lastDialog(steve).contains("Page two"));
    }

    @Test
    void theDrawnPackIsServedOrUploadedAndLoadedOnJoin() throws Exception {
        start(true);
        StandInPlayer steve = host.join("Steve");
        host.await(() -> loaded(steve));
        // The URL is the third word of the first pack entry.
        String url = steve.packs().get(0).split(" ")[2];
        // Served from the configured host as drawn-<40 hex digits>.zip.
        assertTrue(url.matches("http://127\\.0\\.0\\.1:\\d+/drawn-[0-9a-f]{40}\\.zip"), url);
        List<String> entries = new ArrayList<>();
        // The pack is downloaded from the engine's own server and its entry names are listed.
        try (ZipInputStream zip = new ZipInputStream(URI.create(url).toURL().openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertTrue(entries.containsAll(List.of("pack.mcmeta", "assets/shop/lang/en_us.json")), entries.toString());

        // Told to upload, the pack goes to the pack host and players are sent it from there.
        packHost = new PackHost();
        int port = packHost.start(0);
        // The rewritten config drops public-host and port and switches the pack host to upload.
        Files.writeString(new File(folder, "plugins/DialogEngine/config.yml").toPath(),
                "update-check: false\npack:\n  host: upload\n  host-url: http://127.0.0.1:" + port + "\n");
        assertTrue(host.server.console("de reload"));
        StandInPlayer alex = host.join("Alex");
        host.await(() -> loaded(alex));
        // The upload URL ends in /h/ followed by the same hex name and .zip as the served pack.
        assertTrue(alex.packs().get(0).endsWith("http://127.0.0.1:" + port + "/h/" + url.replaceAll(".*drawn-", "")),
                alex.packs().toString());
        // Exactly one upload, after the reload.
        assertEquals(1, packHost.uploads());
    }

    /** The plug-in whose jar ships a drawn dialog: it installs it as it starts. */
    public static final class Shipper extends JavaPlugin {
        @Override
        public void onEnable() {
            DialogEngine.api().installDrawn(this, "gift");
        }
    }

    @Test
    void anotherPluginsJarInstallsItsDrawnDialogsThatAskForThePackWhenOpened() throws Exception {
        start(false);
        // Written into plugins/, with main naming Shipper, which the test classpath provides.
        File jar = new File(folder, "plugins/Gifts.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            put(out, "plugin.yml", "name: Gifts\nversion: 1.0\nmain: " + Shipper.class.getName() + "\n");
            StringBuilder listed = new StringBuilder();
            for (var f : files().entrySet()) {
                // Files go under drawn/gift/box/, and files.txt lists them relative to
                // drawn/gift/.
                put(out, "drawn/gift/box/" + f.getKey(), f.getValue());
                listed.append("box/").append(f.getKey()).append('\n');
            }
            put(out, "drawn/gift/files.txt", listed.toString());
        }
        JavaPlugin gifts = host.server.load(jar);
        host.server.enable(gifts);
        // Shipper's onEnable has already installed gift, so a second call for the same version
        // returns false.
        assertFalse(host.server.sync(() -> DialogEngine.api().installDrawn(gifts, "gift")), "the same version installs once");
        // Installing leaves a .shipped marker in drawn/gift/.
        assertTrue(new File(folder, "plugins/DialogEngine/drawn/gift/.shipped").isFile());
        // The folder box under gift becomes the id gift:box.
        assertTrue(DialogEngine.api().ids().contains("gift:box"));

        // A shipped dialog's pack is not sent on join, but when the dialog opens; declined, the player is told.
        StandInPlayer alex = host.join("Alex");
        // Set before /menu, so the pack requested on opening is declined.
        alex.declinePacks = true;
        alex.chat("/menu");
        // Two messages: the loading notice, then the decline notice.
        host.await(() -> alex.messages().size() == 2);
        assertEquals(List.of("Loading this menu's resource pack...",
                "This menu is drawn with a resource pack, and you declined it."), alex.messages());
        StandInPlayer steve = host.join("Steve");
        steve.chat("/menu");
        // Steve accepts the pack, so the dialog appears once it has loaded.
        host.await(() -> !steve.dialogs().isEmpty());
        assertTrue(loaded(steve) && TestEngine.lastDialog(steve).contains("Menu light"));
    }

    private static void put(JarOutputStream out, String name, String text) throws IOException {
        // Each call writes one complete UTF-8 entry and closes it before the next.
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
