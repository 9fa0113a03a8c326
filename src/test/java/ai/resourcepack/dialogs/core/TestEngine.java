package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.DialogEnginePlugin;
import ai.resourcepack.dialogs.api.DialogEngine;
import ai.resourcepack.standin.StandInPlayer;
import ai.resourcepack.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The stand-in server with Dialog Engine enabled on it, its dialogs/test/test.yml holding the given dialogs. */
public final class TestEngine {

    public final StandInServer server;
    public final DialogEnginePlugin plugin;
    public final Engine engine;

    public TestEngine(File folder, String dialogs) throws IOException {
        this(folder, dialogs, "");
    }

    /** As above, {@code config} added to the server's config.yml. */
    public TestEngine(File folder, String dialogs, String config) throws IOException {
        server = StandInServer.start(folder);
        File data = new File(folder, "plugins/DialogEngine");
        new File(data, "dialogs/test").mkdirs();
        Files.writeString(new File(data, "config.yml").toPath(), "update-check: false\n" + config);
        Files.writeString(new File(data, "dialogs/test/test.yml").toPath(), dialogs);
        plugin = server.load(DialogEnginePlugin.class);
        server.enable(plugin);
        engine = (Engine) DialogEngine.api();
    }

    public StandInPlayer join(String name) {
        return server.join(name);
    }

    /** Lets the server tick, a tick each 10 ms, until {@code done} holds; fails after ten seconds. */
    public void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            server.ticks(1);
        }
    }

    /** The last dialog the player was shown, as JSON. */
    public static String lastDialog(StandInPlayer player) {
        return player.dialogs().get(player.dialogs().size() - 1);
    }
}
