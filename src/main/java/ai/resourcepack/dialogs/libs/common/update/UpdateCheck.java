package ai.resourcepack.dialogs.libs.common.update;

import ai.resourcepack.dialogs.libs.common.banner.StartupBanner;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * "A newer version is available" checker for a SpigotMC resource.
 *
 * <p>The request runs off the main thread, and the result is reported two ways: a console line
 * and, for players with the permission, an in-game message. The latest result is kept and can be
 * read with {@link #available()}.</p>
 */
public final class UpdateCheck implements Listener {

    /** Wait this long after starting before checking, so a slow network doesn't affect startup. */
    private static final long CHECK_DELAY_TICKS = 200L;

    /** Wait this long after a join before nagging, so the message isn't lost in the join spam. */
    private static final long JOIN_DELAY_TICKS = 60L;

    /**
     * Used as both the connect timeout and the whole-request timeout, so a stalled server gives up
     * after about ten seconds on each.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Plugin plugin;
    private final URI api;
    private final String url;
    private String name;

    private BooleanSupplier enabled = () -> true;
    private String permission;
    private Consumer<Update> console;
    private BiConsumer<Player, Update> player;

    /**
     * Written by the async check and read on the main thread and in join tasks, so it is volatile;
     * null means no newer version is known.
     */
    private volatile Update available;
    /**
     * Set by shown() and cleared after one skipped console line, so it suppresses only a single
     * report.
     */
    private volatile String shown;
    private Tasks.Handle task;

    private UpdateCheck(Plugin plugin, int resource) {
        this.plugin = plugin;
        this.api = URI.create(System.getProperty("update-check.host", "https://api.spigotmc.org")
                + "/legacy/update.php?resource=" + resource);
        this.url = "https://www.spigotmc.org/resources/" + resource + "/";
        this.permission = plugin.getName().toLowerCase(Locale.ROOT) + ".update";
        this.name = plugin.getName();
        // Reads the name field at call time, so a later name() call still changes the console
        // line.
        this.console = update -> plugin.getServer().getConsoleSender()
                .sendMessage(StartupBanner.updateLine(name, update));
    }

    // Requests started by early(), keyed by plugin name, until prefetch() claims them.
    private static final Map<String, CompletableFuture<Optional<Update>>> EARLY = new ConcurrentHashMap<>();

    /**
     * Start the version request now, before the plugin has read its configuration.
     * The result is kept until {@link #prefetch()} is called for the same plugin.
     */
    public static void early(Plugin plugin, int resource) {
        // Read config.yml directly; the top-level `update-check` key defaults to on, also when the
        // file does not exist yet.
        File file = new File(plugin.getDataFolder(), "config.yml");
        boolean on = !file.isFile()
                || YamlConfiguration.loadConfiguration(file).getBoolean("update-check", true);
        if (on) {
            // The early request uses the default gate and settings, since builder calls on this
            // throwaway instance are impossible.
            EARLY.put(plugin.getName(), new UpdateCheck(plugin, resource).prefetch());
        }
    }

    /** Check for a newer release of a SpigotMC resource. */
    public static UpdateCheck spigot(Plugin plugin, int resource) {
        return new UpdateCheck(plugin, resource);
    }

    /** The name on the console line. Defaults to the plugin's own name. */
    public UpdateCheck name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Gate the whole check behind a boolean. Checked before checking and again before reporting,
     * so flipping the flag takes effect without a re-register.
     */
    public UpdateCheck enabledWhen(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    /** The permission node that entitles a player to the in-game message. */
    public UpdateCheck permission(String node) {
        this.permission = node;
        return this;
    }

    /** Override what the console message says and where it goes. */
    public UpdateCheck console(Consumer<Update> console) {
        this.console = console;
        return this;
    }

    /** Set how players with the permission are told about an update; without it, players are not told. */
    public UpdateCheck player(BiConsumer<Player, Update> player) {
        this.player = player;
        return this;
    }

    /** Start checking. */
    public UpdateCheck start() {
        // Calling start twice would otherwise register the listener twice and leave the first task
        // running.
        stop();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The delay runs on the global scheduler and the blocking HTTP call is then moved off it
        // to an async task.
        task = Tasks.globalLater(plugin, () -> Tasks.async(plugin, this::check), CHECK_DELAY_TICKS);
        return this;
    }

    /**
     * Stop checking: cancel the pending task and unhook the join listener.
     * Call from {@code onDisable} so a disabled plugin leaves no listener behind.
     */
    public void stop() {
        HandlerList.unregisterAll(this);
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Run the version request now, off the main thread, and complete the returned future with the
     * newer release, if any. If {@link #early(Plugin, int)} already started a request for this
     * plugin, that request's future is returned instead.
     */
    public CompletableFuture<Optional<Update>> prefetch() {
        CompletableFuture<Optional<Update>> asked = EARLY.remove(plugin.getName());
        // A claimed early future skips the enabled check, so a gate set after early() does not
        // cancel that request.
        if (asked != null) {
            return asked;
        }
        CompletableFuture<Optional<Update>> out = new CompletableFuture<>();
        if (!enabled.getAsBoolean()) {
            out.complete(Optional.empty());
            return out;
        }
        // A daemon thread so a hung HTTPS call can't keep the server from shutting down.
        Thread thread = new Thread(() -> {
            String running = plugin.getDescription().getVersion();
            String latest = fetch(running);
            // A failed fetch and an up-to-date version both complete with empty; the future never
            // completes exceptionally from these paths.
            out.complete(latest != null && Versions.isNewer(latest, running)
                    ? Optional.of(new Update(running, latest, url)) : Optional.empty());
        }, plugin.getName() + " update check");
        thread.setDaemon(true);
        thread.start();
        return out;
    }

    /**
     * Tell the check that this result was already reported elsewhere, so the next check that
     * finds the same version skips its console line once. Players are still told.
     */
    public void shown(Update update) {
        shown = update.latest();
    }

    /** The result, if a check has been run and found a newer version. */
    public Optional<Update> available() {
        return Optional.ofNullable(available);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        // Checked up front so most joins schedule nothing; the task re-reads available because it
        // may change during the delay.
        if (player == null || available == null || !joined.hasPermission(permission)) {
            return;
        }
        Tasks.onLater(plugin, joined, () -> {
            Update update = available;
            // The player may leave, or the gate may flip, within the join delay.
            if (update != null && joined.isOnline() && enabled.getAsBoolean()) {
                player.accept(joined, update);
            }
        }, JOIN_DELAY_TICKS);
    }

    private void check() {
        if (!enabled.getAsBoolean()) {
            return;
        }
        String running = plugin.getDescription().getVersion();
        String latest = fetch(running);
        if (latest == null) {
            // A failed fetch keeps the previous result instead of clearing it.
            return;
        }
        if (!Versions.isNewer(latest, running)) {
            // Cleared only when the server positively reports a version that is not newer.
            available = null;
            return;
        }

        Update update = new Update(running, latest, url);
        available = update;

        // Reporting moves to the global scheduler because the check itself runs on an async
        // thread.
        Tasks.global(plugin, () -> {
            if (!enabled.getAsBoolean()) {
                return;
            }
            // Compared against the latest version string, so a different newer version found later
            // is still printed.
            if (update.latest().equals(shown)) {
                // Already reported; the in-game message below still goes out.
                shown = null;
            } else {
                console.accept(update);
            }
            if (player != null) {
                for (Player online : plugin.getServer().getOnlinePlayers()) {
                    // Each player's message is scheduled on that player's own scheduler, and the
                    // online and permission checks are repeated there.
                    Tasks.now(plugin, online, () -> {
                        if (online.isOnline() && online.hasPermission(permission)) {
                            player.accept(online, update);
                        }
                    });
                }
            }
        });
    }

    private String fetch(String running) {
        try {
            // A new client per call; checks are rare, so nothing is kept between them.
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(api)
                    .header("User-Agent", plugin.getName() + "/" + running)
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            String body = response.body() == null ? "" : response.body().trim();
            // Non-200 responses and bodies such as HTML error pages or long text are rejected
            // before comparison.
            if (response.statusCode() != 200 || !Versions.wellFormed(body)) {
                return null;
            }
            return body;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) { // IOException, but `send` can also throw unchecked exceptions.
            return null;
        }
    }

    /** A newer release that was found. */
    public static final class Update {

        private final String running;
        private final String latest;
        private final String url;

        Update(String running, String latest, String url) {
            this.running = running;
            this.latest = latest;
            this.url = url;
        }

        public String running() {
            return running;
        }

        public String latest() {
            return latest;
        }

        public String url() {
            return url;
        }
    }
}
