/*
 * Connects drawn dialogs to the Studio web service over HTTP, keeping one Live entry per Studio
 * session id in a concurrent map. open reads the dialog's spec, posts it off the main thread, and
 * stores the session from Studio's answer. One repeating async timer then polls each session and
 * fetches files only when Studio reports a newer revision than the one last taken. apply does the
 * checking, writing and engine reload back on the main thread. redraw sends the same request shape
 * to a build endpoint and writes the answer without creating a session, and every call goes
 * through request, which turns 404 and 410 into Gone.
 */
package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.libs.kyori.adventure.text.Component;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.event.ClickEvent;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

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
import org.bukkit.scheduler.BukkitTask;

/**
 * The edit loop. Opening a drawn dialog sends its YAML to Studio, which answers
 * with a link to a browser editor. A background poll then watches for new
 * revisions; when the editor sends a new drawing back, it is checked and
 * written over the drawn dialog's files, the engine reloads, and the result is
 * announced in chat.
 *
 * Every edit Studio sends is only written to the one dialog the player
 * opened, never anywhere chosen by the editor. Sessions end when they expire,
 * when Studio reports them gone, or when the plugin shuts down.
 */
final class EditSessions {

    /** Ticks between two polls. */
    private static final long POLL_TICKS = 60L;
    /**
     * HTML escaping is off, so characters such as <, > and = in specs and commands go out as
     * written rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() {

    }.getType();

    private final Engine engine;
    private final JavaPlugin plugin;

    /**
     * file is the dialog's folder under the data folder, not a single file; key is the name
     * without namespace; applied is the last revision taken, whether written or refused.
     */
    private record Live(String id, String pullToken, Instant expires, File file, String key, String dialogId,
            UUID opener, long applied) {
        /**
         * Records are immutable, so advancing the revision means putting a copy in the map in
         * place of the old entry.
         */
        Live withApplied(long revision) {
            return new Live(id, pullToken, expires, file, key, dialogId, opener, revision);
        }
    }

    /**
     * Keyed by Studio's session id and touched from three threads: the async open task puts, the
     * async poll removes, and apply on the main thread replaces, hence the concurrent map.
     */
    private final Map<String, Live> sessions = new ConcurrentHashMap<>();
    /**
     * Null whenever no timer is scheduled; it is read and set only under the lock on this.
     */
    private BukkitTask poller;

    EditSessions(Engine engine) {
        this.engine = engine;
        this.plugin = engine.plugin();
    }

    /**
     * Read from config on every request, so a config change takes effect on the next call; only
     * one trailing slash is dropped, so joining with paths that start with / gives a single slash.
     */
    private String base() throws IOException {
        String url = plugin.getConfig().getString("edit.url", "https://studio.resourcepack.ai");
        url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("edit.url is not a URL");
        }
        // A URL with no scheme gives an empty string and is refused; plain http passes only for a
        // loopback host as judged by local.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !(scheme.equals("http") && local(uri.getHost())))
            throw new IOException("edit.url must start with https:// (http:// only for localhost)");
        return url;
    }

    private static boolean local(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("localhost") || h.equals("127.0.0.1") || h.equals("[::1]") || h.equals("::1");
    }

    /**
     * mini is parsed as MiniMessage, so callers escape any text that came from outside; the gray
     * tag is left open, so the rest of the line stays gray unless mini changes it.
     */
    private void say(CommandSender to, String mini) {
        Platform.send(to, Text.MM.deserialize("<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>" + mini));
    }

    // ---------------------------------------------------------------- open

    void open(CommandSender sender, String dialogId) {
        // The whole id must match, with exactly one colon: server:shop passes, while Server:shop
        // or server/shop fail; with no dots or slashes allowed, the folder built below stays under
        // drawn/.
        if (!dialogId.matches("[a-z0-9_\\-]+:[a-z0-9_\\-]+")) {
            say(sender, "Name a dialog as namespace:name, like <white>server:shop</white> (a-z, 0-9, _ and -).");
            return;
        }
        // Ids the engine already loaded from YAML are refused, so a drawing can never overwrite
        // them.
        if (engine.all().containsKey(dialogId)) {
            say(sender, "<white>" + dialogId + "</white> is a YAML dialog, so it is edited in its file. "
                    + "Give a new name to draw one in the editor: <white>/de edit " + dialogId + "_drawn</white>");
            return;
        }

        // server:shop gives namespace server, name shop and folder drawn/server/shop in the data
        // folder.
        String namespace = dialogId.substring(0, dialogId.indexOf(':'));
        String name = dialogId.substring(dialogId.indexOf(':') + 1);
        String path = "drawn/" + namespace + "/" + name;
        File dir = new File(plugin.getDataFolder(), path);
        Map<String, Object> spec;
        try {
            // A null spec is a dialog not drawn yet and is sent as a blank one.
            spec = DrawnFiles.read(dir.toPath());
        } catch (Exception e) {
            say(sender, "<red>" + path + "/dialog.yml could not be read: "
                    + Text.MM.escapeTags(String.valueOf(e.getMessage())));
            return;
        }

        EditWire.Open request = new EditWire.Open();
        request.client = "DialogEngine/" + plugin.getDescription().getVersion();
        request.kind = "dialog";
        request.label = dialogId;
        request.minecraftVersion = Platform.minecraftVersion();
        request.dialog = new EditWire.Dialog();
        request.dialog.path = path;
        request.dialog.key = name;
        request.dialog.spec = spec;

        String body = GSON.toJson(request);
        // Remembered so that later news from the editor reaches the same player.
        UUID opener = sender instanceof Player p ? p.getUniqueId() : null;
        boolean fresh = spec == null;
        say(sender, (fresh ? "Starting <white>" + dialogId + "</white>" : "Opening <white>" + dialogId + "</white>")
                + " in the dialog editor...");
        // The HTTP exchange runs off the main thread; each chat message from it is scheduled back
        // with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                EditWire.Opened opened = GSON.fromJson(request("POST", "/api/rpengine/session", body, null),
                        EditWire.Opened.class);
                // A non-http(s) link is refused before anything is stored, so a failed open leaves
                // no session behind; a missing id also fails here, because ConcurrentHashMap
                // rejects null keys.
                String link = opened.url == null ? "" : opened.url;
                if (!link.startsWith("https://") && !link.startsWith("http://"))
                    throw new IOException("Studio answered with no link");
                // applied starts at the revision Studio reports at open, so that revision is never
                // pulled back; parse supplies an expiry when expiresAt is missing or malformed.
                sessions.put(opened.id, new Live(opened.id, opened.pullToken, parse(opened.expiresAt), dir,
                        name, dialogId, opener, opened.revision));
                // Called after the put, so the first tick already finds this session.
                ensurePolling();
                Component editor = Text.MM
                        .deserialize("<hover:show_text:'Open the dialog editor'><#3670f8><u>open the editor</u></#3670f8></hover>")
                        .clickEvent(ClickEvent.openUrl(link));
                Bukkit.getScheduler().runTask(plugin, () -> Platform.send(sender, Text.MM.deserialize(
                        "<#3670f8>Dialog Engine</#3670f8> <dark_gray>»</dark_gray> <gray>Edit <white>" + dialogId
                                + "</white>: <editor><dark_gray>. The link works once and lasts three hours; "
                                + "press Send to server to bring it back here.</dark_gray>",
                        Placeholder.component("editor", editor))));
            } catch (Exception e) {
                Bukkit.getScheduler().runTask(plugin, () -> say(sender, "<red>Could not open the editor: "
                        + Text.MM.escapeTags(String.valueOf(e.getMessage()))));
            }
        });
    }

    // ---------------------------------------------------------- poll loop

    private synchronized void ensurePolling() {
        // Two players opening at once both get here, and the lock lets only one timer start; the
        // first tick comes after 60 ticks, three seconds at the normal 20 ticks per second.
        if (poller != null) return;
        poller = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::tick, POLL_TICKS, POLL_TICKS);
    }

    private void tick() {
        Instant now = Instant.now();
        // Iterates over a snapshot, so removals inside the loop are harmless; sessions are polled
        // one after another, each costing up to two requests.
        for (Live live : List.copyOf(sessions.values())) {
            // Local expiry needs no request, and an expired session is dropped without telling
            // Studio.
            if (live.expires.isBefore(now)) {
                sessions.remove(live.id);
                continue;
            }
            try {
                EditWire.Status status = GSON.fromJson(request("GET", "/api/rpengine/session/" + live.id,
                        null, live.pullToken), EditWire.Status.class);
                // With applied 3, a status of 3 skips the session and a status of 4 fetches its
                // files.
                if (status.revision <= live.applied) continue;
                EditWire.Pull pull = GSON.fromJson(request("GET", "/api/rpengine/session/" + live.id + "/files",
                        null, live.pullToken), EditWire.Pull.class);
                // Writing files and reloading the engine run on the main thread; apply receives
                // the snapshot, but updates the map entry by id.
                Bukkit.getScheduler().runTask(plugin, () -> apply(live, pull));
            } catch (Gone gone) {
                sessions.remove(live.id); // expired or closed over there
            } catch (Exception e) {
                // A failed poll is ignored; the next tick tries again
            }
        }
        // Same lock as ensurePolling: if open adds a session just after the empty check, its
        // ensurePolling waits here and then starts a fresh timer, because poller is null by then.
        synchronized (this) {
            if (sessions.isEmpty() && poller != null) {
                poller.cancel();
                poller = null;
            }
        }
    }

    /** Writes a newly received drawing over the files of the dialog it belongs to. */
    private void apply(Live live, EditWire.Pull pull) {
        // Taken whether written or refused, so a refused revision is not fetched again every poll.
        // Does nothing if the session expired or was removed meanwhile, so it is not brought back.
        sessions.computeIfPresent(live.id, (k, v) -> v.withApplied(pull.revision));
        // Bukkit.getPlayer gives null for an opener who went offline, and then the console is told
        // instead.
        var opener = live.opener == null ? null : Bukkit.getPlayer(live.opener);
        CommandSender tell = opener != null ? opener : Bukkit.getConsoleSender();
        // The answer must be for the very dialog, at the very place, that the
        // player opened. Anything else is not followed.
        String expected = plugin.getDataFolder().toPath().relativize(live.file.toPath()).toString().replace('\\', '/');
        // Studio must echo back both the path and the key sent at open, and must carry a spec and
        // at least one built dialog; otherwise nothing touches disk.
        if (pull.dialog == null || pull.dialog.spec == null || pull.dialog.built == null
                || pull.dialog.built.isEmpty() || !expected.equals(pull.dialog.path) || !live.key.equals(pull.dialog.key)) {
            say(tell, "<red>The editor sent back something for a different dialog; nothing was written.");
            return;
        }
        // Commands the new drawing adds to the dialog's clicks, compared with what is on disk now.
        List<String> added;
        // Computed before the write, while the disk still holds the old drawing; if reading or
        // comparing fails, no added commands are reported, but the write still goes ahead.
        try {
            added = DrawnFiles.invented(GSON.toJsonTree(pull.dialog.built),
                    DrawnFiles.commands(DrawnFiles.read(live.file.toPath())));
        } catch (Exception e) {
            added = List.of();
        }
        try {
            // On a failed write, the reload and announcement below are skipped.
            DrawnFiles.writeDrawing(live.file.toPath(), pull, true);
        } catch (Exception e) {
            say(tell, "<red>Could not write " + Text.MM.escapeTags(expected)
                    + ": " + Text.MM.escapeTags(String.valueOf(e.getMessage())));
            return;
        }
        // Reload first, so the problems read next and the pack sent to everyone come from the new
        // files.
        engine.reload();
        engine.drawnPack.sendAll();
        // Problems are matched by substring on the id with : turned into /, e.g. any message
        // containing server/shop.
        List<String> problems = engine.drawn.problems.stream()
                .filter(p -> p.contains(live.dialogId.replace(':', '/'))).toList();
        say(tell, "Saved <white>" + live.dialogId + "</white> from the editor"
                + (problems.isEmpty() ? ". <click:run_command:'/de open " + live.dialogId
                + "'><#3670f8><u>Open it</u></#3670f8></click>" : ", with problems:"));
        for (String p : problems) Platform.send(tell, Text.MM.deserialize("<yellow> - </yellow><gray>" + Text.MM.escapeTags(p)));
        // Added commands are also logged to the console.
        if (!added.isEmpty()) {
            say(tell, "Its clicks now also run:");
            for (String c : added) {
                Platform.send(tell, Text.MM.deserialize("<yellow> - </yellow><white>" + Text.MM.escapeTags(c)));
                plugin.getLogger().info(live.dialogId + " was edited to run: " + c);
            }
        }
    }

    // ------------------------------------------------------------ redraw

    /**
     * Has Studio build the drawn dialog in {@code dir} again and writes the result into its files.
     * {@code done} gets null on success or an error message, on the main thread.
     */
    void redraw(String dialogId, File dir, Consumer<String> done) {
        Map<String, Object> spec;
        try {
            spec = DrawnFiles.read(dir.toPath());
        } catch (Exception e) {
            done.accept("dialog.yml could not be read: " + e.getMessage());
            return;
        }
        // A null spec means there is no dialog.yml, and Studio cannot redraw nothing.
        if (spec == null) {
            done.accept("there is no dialog.yml");
            return;
        }
        // With no colon, indexOf gives -1 and the whole id is used as the name.
        String name = dialogId.substring(dialogId.indexOf(':') + 1);
        // Derived from dir rather than built from the id, so any folder under the data folder
        // works.
        String path = plugin.getDataFolder().toPath().relativize(dir.toPath()).toString().replace('\\', '/');
        EditWire.Open request = new EditWire.Open();
        request.client = "DialogEngine/" + plugin.getDescription().getVersion();
        request.kind = "dialog";
        request.label = dialogId;
        request.minecraftVersion = Platform.minecraftVersion();
        request.dialog = new EditWire.Dialog();
        request.dialog.path = path;
        request.dialog.key = name;
        request.dialog.spec = spec;
        String body = GSON.toJson(request);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String error = null;
            try {
                // One POST with no token; no session is stored and no poll is started.
                EditWire.Pull pull = GSON.fromJson(request("POST", "/api/rpengine/build", body, null),
                        EditWire.Pull.class);
                if (pull.dialog == null || pull.dialog.built == null || pull.dialog.built.isEmpty())
                    throw new IOException("Studio drew nothing");
                DrawnFiles.writeDrawing(dir.toPath(), pull, false);
            } catch (Gone gone) {
                // A 404 or 410 from the build endpoint is read as a Studio without that endpoint.
                error = "this Studio cannot redraw dialogs yet";
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            // Copied into an effectively final variable so the main-thread lambda can capture it.
            String result = error;
            Bukkit.getScheduler().runTask(plugin, () -> done.accept(result));
        });
    }

    /**
     * No request is sent, so Studio's sessions simply run out on their side.
     */
    void shutdown() {
        if (poller != null) poller.cancel();
        sessions.clear();
    }

    // --------------------------------------------------------- wire

    private static final class Gone extends Exception {
    }

    /**
     * base() runs on every call, so a bad edit.url shows up as an IOException on each request;
     * only polls send a bearer token.
     */
    private String request(String method, String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create(base() + path).toURL().openConnection();
        c.setRequestMethod(method);
        // Connect may wait up to 10 seconds and each read up to 30.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "DialogEngine/" + plugin.getDescription().getVersion());
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call sends the request and waits for the status line.
        int code = c.getResponseCode();
        // 404 and 410 mean that what was asked for is gone.
        if (code == 404 || code == 410) {
            // The body of a 404 or 410 is never read, and callers catch Gone to drop a session or
            // report a missing endpoint.
            c.disconnect(); // the body is not read, so the connection is closed
            throw new Gone();
        }
        // getErrorStream can be null when there is no body; that text becomes empty.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = in == null ? "" : read(in);
        if (code >= 400) {
            String error = "HTTP " + code;
            try {
                // A JSON object's "error" member becomes the message; an empty body gives null
                // from Gson and keeps "HTTP code", and an HTML page or a JSON array throws and is
                // caught below.
                error = Optional.ofNullable((Map<?, ?>) GSON.fromJson(text, Map.class))
                    .map(m -> String.valueOf(m.get("error"))).orElse(error);
            } catch (RuntimeException notJson) {
                // keeps "HTTP code"
            }
            throw new IOException(error);
        }
        return text;
    }

    /**
     * The try closes the stream even when the cap trips.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                // Answers are capped at 4 MiB
                if (total > 4 * 1024 * 1024) throw new IOException("answer too big");
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response names.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * A null or malformed time makes Instant.parse throw, and the session then lasts three hours
     * from now, the same lifetime the chat message promises.
     */
    private static Instant parse(String iso) {
        try {
            return Instant.parse(iso);
        } catch (Exception e) {
            return Instant.now().plusSeconds(3 * 3600L);
        }
    }
}
