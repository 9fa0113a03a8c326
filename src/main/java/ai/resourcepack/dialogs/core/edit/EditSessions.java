package ai.resourcepack.dialogs.core.edit;

import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.drawn.DrawnFiles;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Live editing of drawn dialogs in the web editor, driven from a running
 * server. {@code open} sends the dialog's {@code dialog.yml} under
 * {@code drawn/} to the editor and gives the sender a one-time link.
 *
 * <p>Nothing is pushed at the server: while sessions are live, their status is
 * polled, and each new revision is pulled, written to the dialog's folder and
 * followed by a reload. {@code redraw} asks the editor to build a dialog's
 * drawing without a session.
 */
public final class EditSessions {

    /** Three seconds between status checks. */
    private static final long POLL_TICKS = 60L;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Runtime type used to parse an error body as a plain JSON object.
     */
    private static final Type MAP = new TypeToken<Map<String, Object>>() {}.getType();

    private final Engine engine;
    private final JavaPlugin plugin;

    /** One open editing session and the revision last written from it. */
    private record Live(String id, String pullToken, Instant expires, File dir, String key,
            String dialogId, UUID opener, long applied) {

        Live withApplied(long newApplied) {
            return new Live(id, pullToken, expires, dir, key, dialogId, opener, newApplied);
        }
    }

    /**
     * Concurrent because open() adds sessions from async tasks while tick() removes them on the
     * timer thread.
     */
    private final Map<String, Live> sessions = new ConcurrentHashMap<>();
    /**
     * Guarded by this: set in ensurePolling() and cleared in tick(), both inside synchronized.
     */
    private Tasks.Handle poller;

    public EditSessions(Engine engine) {
        this.engine = engine;
        this.plugin = engine.plugin();
    }

    // -- Config ---------------------------------------------------------------

    /** The editor's base URL without a trailing slash, checked before every connection. */
    private String base() throws IOException {
        String raw = plugin.getConfig().getString("edit.url", "https://editor.example");
        // Only one trailing slash is removed, so request paths that start with "/" do not double
        // it.
        String trimmed = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
        URI uri;
        try {
            uri = URI.create(trimmed);
        } catch (IllegalArgumentException e) {
            throw new IOException("edit.url is not a URL");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // Plain http is accepted only for a loopback host; everything else must use https.
        if (!scheme.equals("https") && !(scheme.equals("http") && local(uri.getHost()))) {
            throw new IOException("edit.url must start with https:// (http:// only for localhost)");
        }
        return trimmed;
    }

    private static boolean local(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // URI.getHost() keeps the brackets on an IPv6 literal, so both forms are checked.
        return h.equals("localhost") || h.equals("127.0.0.1")
                || h.equals("[::1]") || h.equals("::1");
    }

    // -- Sending --------------------------------------------------------------

    private void say(CommandSender to, String mini) {
        Platform.send(to, Text.MM.deserialize(
                "<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>" + mini));
    }

    /** Opens one dialog in the editor from a command. */
    public void open(CommandSender sender, String dialogId) {
        // Enforces namespace:name from a-z, 0-9, _ and -, so both parts are safe folder names
        // under drawn/.
        if (!dialogId.matches("[a-z0-9_\\-]+:[a-z0-9_\\-]+")) {
            say(sender, "Name a dialog as namespace:name, like <white>server:shop</white> (a-z, 0-9, _ and -).");
            return;
        }
        if (engine.all().containsKey(dialogId)) {
            // A YAML dialog is never drawn over.
            say(sender, "<white>" + dialogId + "</white> is a YAML dialog, so it is edited in its"
                    + " file. Give a new name to draw one in the editor:"
                    + " <white>/de edit " + dialogId + "_drawn</white>");
            return;
        }
        String namespace = dialogId.substring(0, dialogId.indexOf(':'));
        String name = dialogId.substring(dialogId.indexOf(':') + 1);
        String relative = "drawn/" + namespace + "/" + name;
        File dir = new File(plugin.getDataFolder(), relative);

        Map<String, Object> dialog;
        try {
            // A null result means there is no dialog.yml yet, and the editor starts a fresh
            // drawing.
            dialog = DrawnFiles.read(dir.toPath());
        } catch (Exception e) {
            // An unreadable dialog.yml is not replaced by a fresh drawing.
            say(sender, "<red>" + relative + "/dialog.yml could not be read: "
                    + Text.MM.escapeTags(String.valueOf(e.getMessage())));
            return;
        }

        EditWire.Open request = new EditWire.Open();
        request.client = "DialogEngine/" + plugin.getDescription().getVersion();
        request.kind = "dialog";
        request.label = dialogId;
        request.minecraftVersion = Platform.minecraftVersion();
        request.dialog = new EditWire.Dialog();
        request.dialog.path = relative;
        request.dialog.key = name;
        request.dialog.spec = dialog;
        String body = GSON.toJson(request);

        UUID opener = sender instanceof Player p ? p.getUniqueId() : null;
        // Dialog is null when there is no dialog.yml yet, which is what "fresh" means here.
        boolean fresh = dialog == null;
        say(sender, (fresh ? "Starting <white>" + dialogId + "</white>" : "Opening <white>" + dialogId + "</white>")
                + " in the dialog editor...");

        Tasks.async(plugin, () -> {
            try {
                EditWire.Opened opened = GSON.fromJson(request("POST", "/api/rpengine/session",
                        body, null), EditWire.Opened.class);
                String link = opened.url == null ? "" : opened.url;
                // The link goes into a click event, so only an http(s) URL is passed on.
                if (!link.startsWith("https://") && !link.startsWith("http://")) {
                    throw new IOException("Studio answered with no link");
                }
                // The revision from the open is taken as already applied, so only later saves are
                // pulled.
                sessions.put(opened.id, new Live(opened.id, opened.pullToken, parse(opened.expiresAt),
                        dir, name, dialogId, opener, opened.revision));
                ensurePolling();

                Component open = Text.MM.deserialize(
                                "<hover:show_text:'Open the dialog editor'><#3670f8><u>open the editor</u></#3670f8></hover>")
                        .clickEvent(ClickEvent.openUrl(link));
                // Messages to the sender are sent from the global scheduler, not from the async
                // task.
                Tasks.global(plugin, () -> Platform.send(sender, Text.MM.deserialize(
                                "<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>Edit <white>"
                                        + dialogId + "</white>: <editor><dark_gray>. The link works once and"
                                        + " lasts three hours; press Send to server to bring it back here.</dark_gray>",
                                Placeholder.component("editor", open))));
            } catch (Exception e) {
                Tasks.global(plugin, () -> say(sender, "<red>Could not open the editor: "
                        + Text.MM.escapeTags(String.valueOf(e.getMessage()))));
            }
        });
    }

    // -- Follow ---------------------------------------------------------------

    private synchronized void ensurePolling() {
        if (poller != null) {
            return;
        }
        // Started at most once. tick() cancels it when no sessions are left, and the next open
        // starts it again.
        poller = Tasks.asyncTimer(plugin, this::tick, POLL_TICKS, POLL_TICKS);
    }

    private void tick() {
        Instant now = Instant.now();
        // Iterates over a copy, since sessions is changed both inside this loop and by other
        // threads.
        for (Live live : List.copyOf(sessions.values())) {
            if (live.expires.isBefore(now)) {
                sessions.remove(live.id);
                continue;
            }
            try {
                EditWire.Status status = GSON.fromJson(request("GET", "/api/rpengine/session/"
                        + live.id, null, live.pullToken), EditWire.Status.class);
                // Nothing saved since the last revision taken.
                if (status.revision <= live.applied) {
                    continue;
                }
                EditWire.Pull pull = GSON.fromJson(request("GET", "/api/rpengine/session/"
                        + live.id + "/files", null, live.pullToken), EditWire.Pull.class);
                // The write and reload run on the global scheduler. applied is only raised there,
                // so a slow apply may cause the same revision to be pulled again.
                Tasks.global(plugin, () -> apply(live, pull));
            } catch (Gone gone) {
                sessions.remove(live.id);
            } catch (Exception ignored) {
                // A failed poll is tried again on the next tick.
            }
        }
        // Checked under the same lock as ensurePolling(), so an open() racing this check still
        // ends up with a live poller.
        synchronized (this) {
            if (sessions.isEmpty() && poller != null) {
                poller.cancel();
                poller = null;
            }
        }
    }

    private void apply(Live live, EditWire.Pull pull) {
        // The revision counts as applied whether it is written or refused, so a refused one is
        // not fetched and refused again on every poll. computeIfPresent does not bring back a
        // session that expired or was removed in the meantime.
        sessions.computeIfPresent(live.id, (id, s) -> s.withApplied(pull.revision));
        Player opener = live.opener == null ? null : Bukkit.getPlayer(live.opener);
        var tell = opener != null ? opener : Bukkit.getConsoleSender();

        // The answer must carry a drawing for this session's own dialog path and key.
        String relative = plugin.getDataFolder().toPath().relativize(live.dir.toPath())
                .toString().replace('\\', '/');
        // Rejects a pull whose path or key differs from this session's, so one session cannot
        // write into another dialog's folder.
        if (pull.dialog == null || pull.dialog.spec == null || pull.dialog.built == null
                || pull.dialog.built.isEmpty() || !relative.equals(pull.dialog.path)
                || !live.key.equals(pull.dialog.key)) {
            say(tell, "<red>The editor sent back something for a different dialog; nothing was written.");
            return;
        }

        // Commands the new drawing runs that the current dialog.yml does not,
        // read before it is overwritten.
        List<String> invented;
        try {
            // Compared against the old file before it is overwritten. If that read fails, nothing
            // is reported as new.
            invented = DrawnFiles.invented(GSON.toJsonTree(pull.dialog.built),
                    DrawnFiles.commands(DrawnFiles.read(live.dir.toPath())));
        } catch (Exception readFailed) {
            invented = List.of();
        }
        try {
            DrawnFiles.writeDrawing(live.dir.toPath(), pull, true);
        } catch (Exception e) {
            say(tell, "<red>Could not write " + Text.MM.escapeTags(relative)
                    + ": " + Text.MM.escapeTags(String.valueOf(e.getMessage())));
            return;
        }

        engine.reload();
        // Send the rebuilt drawn pack to everyone.
        engine.drawnPack.sendAll();
        List<String> problems = engine.drawn.problems.stream()
                .filter(line -> line.contains(live.dialogId.replace(':', '/'))).toList();
        say(tell, "Saved <white>" + live.dialogId + "</white> from the editor"
                + (problems.isEmpty() ? ". <click:run_command:'/de open " + live.dialogId
                        + "'><#3670f8><u>Open it</u></#3670f8></click>" : ", with problems:"));
        for (String problem : problems) {
            Platform.send(tell, Text.MM.deserialize("<yellow> - </yellow><gray>"
                    + Text.MM.escapeTags(problem)));
        }
        if (!invented.isEmpty()) {
            say(tell, "Its clicks now also run:");
            for (String command : invented) {
                Platform.send(tell, Text.MM.deserialize("<yellow> - </yellow><white>"
                        + Text.MM.escapeTags(command)));
                plugin.getLogger().info(live.dialogId + " was edited to run: " + command);
            }
        }
    }

    /**
     * Sends one drawn dialog's {@code dialog.yml} to the editor's
     * {@code POST /api/rpengine/build} and writes the drawing it returns into
     * {@code dir}. {@code done} is told, on the main thread, why nothing was
     * drawn, or null once the drawing was written.
     */
    public void redraw(String dialogId, File dir, Consumer<String> done) {
        Map<String, Object> dialog;
        try {
            dialog = DrawnFiles.read(dir.toPath());
        } catch (Exception e) {
            // An unreadable dialog.yml is left as it is.
            done.accept("dialog.yml could not be read: " + e.getMessage());
            return;
        }
        // A redraw needs an existing dialog.yml; it never starts a new one.
        if (dialog == null) {
            done.accept("there is no dialog.yml");
            return;
        }
        String name = dialogId.substring(dialogId.indexOf(':') + 1);
        String path = plugin.getDataFolder().toPath().relativize(dir.toPath()).toString().replace('\\', '/');
        EditWire.Open request = new EditWire.Open();
        request.client = "DialogEngine/" + plugin.getDescription().getVersion();
        request.kind = "dialog";
        request.label = dialogId;
        request.minecraftVersion = Platform.minecraftVersion();
        request.dialog = new EditWire.Dialog();
        request.dialog.path = path;
        request.dialog.key = name;
        request.dialog.spec = dialog;
        String body = GSON.toJson(request);
        Tasks.async(plugin, () -> {
            String problem = null;
            try {
                EditWire.Pull pull = GSON.fromJson(request("POST", "/api/rpengine/build",
                        body, null), EditWire.Pull.class);
                if (pull.dialog == null || pull.dialog.built == null || pull.dialog.built.isEmpty()) {
                    throw new IOException("Studio drew nothing");
                }
                // Only the drawing is written; dialog.yml stays as it is.
                DrawnFiles.writeDrawing(dir.toPath(), pull, false);
            } catch (Gone gone) {
                // An editor without the build route.
                problem = "this Studio cannot redraw dialogs yet";
            } catch (Exception e) {
                problem = String.valueOf(e.getMessage());
            }
            // Copied into an effectively final local so the lambda can capture it.
            String failure = problem;
            Tasks.global(plugin, () -> done.accept(failure));
        });
    }

    public void shutdown() {
        if (poller != null) {
            poller.cancel();
        }
        sessions.clear();
    }

    // -- HTTP -----------------------------------------------------------------

    /** The session is gone (410) or was never there (404): stop following it. */
    private static final class Gone extends Exception {}

    private String request(String method, String path, String body, String token) throws Exception {
        // base() is checked on every request, so a config change takes effect without a restart.
        HttpURLConnection c = (HttpURLConnection) URI.create(base() + path).toURL().openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("User-Agent", "DialogEngine/" + plugin.getDescription().getVersion());
        c.setRequestProperty("Accept", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // A 404 or 410 is raised as Gone instead of as an IOException; its body is not read, so
        // the connection is closed.
        if (code == 404 || code == 410) {
            c.disconnect();
            throw new Gone();
        }
        // On an error status, getInputStream would throw, so the body is read from the error
        // stream.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = in == null ? "" : read(in);
        if (code >= 400) {
            // An empty body, or one that is not a JSON object, gives "HTTP <code>".
            String error = "HTTP " + code;
            try {
                error = Optional.ofNullable(GSON.<Map<String, Object>>fromJson(text, MAP))
                        .map(m -> String.valueOf(m.get("error"))).orElse(error);
            } catch (RuntimeException notJson) {
                // Keeps "HTTP <code>".
            }
            throw new IOException(error);
        }
        return text;
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            // Reads until read() returns -1. The loop also stops on 0, which a blocking stream
            // does not return for a non-empty buffer.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                // Answers are capped at 4 MiB, which is 4 × 1024 × 1024 bytes.
                if (total > 4_194_304) {
                    throw new IOException("answer too big");
                }
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Instant parse(String iso) {
        try {
            return Instant.parse(iso);
        } catch (Exception garbled) {
            // A missing or unreadable expiry is taken as three hours from now, which is 10,800
            // seconds.
            return Instant.now().plusSeconds(10_800);
        }
    }
}
