package ai.resourcepack.dialogs.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The drawn-dialogs resource pack. It is assembled from the {@code pack} directories found under every
 * {@code <namespace>/<dir>/} of the drawn root; same-path resources from several packs are combined, and one
 * {@code pack.mcmeta} is written for all of them. The zip can be exported, served by a small built-in HTTP server,
 * and offered to players.
 */
final class DrawnPack {

    /** The namespace our own built-in samples are drawn under. */
    static final String SAMPLES = "samples";
    /** A stable id for our pack, so our own offers replace each other instead of stacking. */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes("dialogengine:drawn".getBytes(StandardCharsets.UTF_8));

    private final Engine engine;
    private byte[] zip;
    private String sha1;
    private Served server;
    private int servedPort = -1;
    private String servedBind;
    /** Whether any namespace but our own samples contributed a pack. */
    private boolean ownDialogs;
    /** Players we have offered the pack to, so a join is not a second offer. */
    private final Set<UUID> offered = ConcurrentHashMap.newKeySet();

    DrawnPack(Engine engine) {
        this.engine = engine;
    }

    private ConfigurationSection cfg() {
        ConfigurationSection c = engine.plugin().getConfig().getConfigurationSection("pack");
        return c != null ? c : engine.plugin().getConfig().createSection("pack");
    }

    /** Builds the zip from the packs found under {@code drawnRoot}, serving it when there are own dialogs or a server is already up. */
    void build(File drawnRoot) {
        // resource path -> bytes
        Map<String, byte[]> files = new TreeMap<>();
        JsonArray overlays = new JsonArray();
        int format = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        boolean own = false;
        // "<namespace>/<dir>" -> glyph remapping for that pack's default font
        Map<String, Map<Integer, Integer>> moves = DrawnGlyphs.moves(drawnRoot);
        // namespace by namespace
        File[] namespaces = drawnRoot.listFiles(File::isDirectory);
        if (namespaces == null) namespaces = new File[0];
        for (File ns : namespaces) {
            File[] dirs = ns.listFiles(File::isDirectory);
            if (dirs == null) continue;
            for (File dir : dirs) {
                Path pack = dir.toPath().resolve("pack");
                if (!Files.isDirectory(pack)) continue;
                 // The flag is set as soon as the pack directory exists, before any file is read,
                 // so a non-sample pack that fails to read still enables own dialogs.
                 if (!ns.getName().equalsIgnoreCase(SAMPLES)) own = true;
                try (Stream<Path> walk = Files.walk(pack)) {
                    for (Path p : walk.filter(Files::isRegularFile).toList()) {
                        String name = pack.relativize(p).toString().replace('\\', '/');
                        byte[] bytes = Files.readAllBytes(p);
                        if (name.equals("pack.mcmeta")) {
                            JsonObject meta = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                            JsonObject packObj = meta.getAsJsonObject("pack");
                            int f = packObj.get("pack_format").getAsInt();
                            format = Math.max(format, f);
                            // A pack without min_format or max_format contributes its own
                            // pack_format to both ends, so packs 34 and 46 with no ranges yield
                            // min 34 and max 46.
                            min = Math.min(min, packObj.has("min_format") ? major(packObj.get("min_format")) : f);
                            max = Math.max(max, packObj.has("max_format") ? major(packObj.get("max_format")) : f);
                            if (meta.has("overlays")) {
                                for (JsonElement e : meta.getAsJsonObject("overlays").getAsJsonArray("entries")) {
                                    // Overlay entries are deduplicated by JSON equality, so the
                                    // same entry from several packs is listed once.
                                    if (!overlays.contains(e)) overlays.add(e);
                                    JsonObject o = e.getAsJsonObject();
                                    if (o.has("min_format")) min = Math.min(min, major(o.get("min_format")));
                                    if (o.has("max_format")) max = Math.max(max, major(o.get("max_format")));
                                }
                            }
                            // Each source pack.mcmeta only feeds the combined values; the single
                            // written mcmeta is put in after all packs are walked.
                            continue;
                        }
                        if (name.equals("pack.png")) continue; // pack icons are left out
                        // remap the default font's glyphs the way DrawnGlyphs decided for this pack
                        Map<Integer, Integer> move = moves.get(ns.getName() + "/" + dir.getName());
                        if (move != null && name.equals("assets/minecraft/font/default.json")) {
                            JsonObject font = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                            bytes = DrawnGlyphs.moveFont(font, move).toString().getBytes(StandardCharsets.UTF_8);
                        }
                        // the same path from another pack: combine the two copies
                        files.merge(name, bytes, (had, mine) -> combine(name, had, mine));
                    }
                } catch (IOException | RuntimeException e) {
                    engine.plugin().getLogger().warning("Drawn dialog pack " + ns.getName() + "/" + dir.getName() + " could not be read: " + e.getMessage());
                }
            }
        }
        ownDialogs = own;
        // With nothing to ship, zip and sha1 are cleared so present(), needs() and send() all
        // report no pack.
        if (files.isEmpty()) {
            zip = null;
            sha1 = null;
            return;
        }
        // one mcmeta for all of them: the union of what the packs support
        JsonObject packObj = new JsonObject();
        packObj.addProperty("pack_format", format);
        // min stays at Integer.MAX_VALUE only when no pack.mcmeta was read, in which case only
        // pack_format 0 is written.
        if (min != Integer.MAX_VALUE) {
            // the range is written both as supported_formats and as min_format/max_format
            JsonObject supported = new JsonObject();
            // The range is widened to include the chosen pack_format, so it is always within
            // min_inclusive..max_inclusive even if overlays declared a narrower span.
            supported.addProperty("min_inclusive", Math.min(min, format));
            supported.addProperty("max_inclusive", Math.max(max, format));
            packObj.add("supported_formats", supported);
            packObj.addProperty("min_format", Math.min(min, format));
            packObj.addProperty("max_format", Math.max(max, format));
        }
        packObj.addProperty("description", "Dialog Engine: drawn dialogs");
        JsonObject meta = new JsonObject();
        meta.add("pack", packObj);
        if (!overlays.isEmpty()) {
            JsonObject overlayObj = new JsonObject();
            overlayObj.add("entries", overlays);
            meta.add("overlays", overlayObj);
        }
        files.put("pack.mcmeta", meta.toString().getBytes(StandardCharsets.UTF_8));
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                    ZipEntry z = new ZipEntry(entry.getKey());
                    // Entries are also written in TreeMap path order, which together with the
                    // fixed time keeps the bytes identical for identical content.
                    z.setTime(0); // a stable sha1 across rebuilds of the same content
                    out.putNextEntry(z);
                    out.write(entry.getValue());
                    out.closeEntry();
                }
            }
            zip = bytes.toByteArray();
            sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
        } catch (Exception e) {
            zip = null;
            sha1 = null;
            engine.plugin().getLogger().warning("Could not build the drawn dialog pack: " + e.getMessage());
        }
        // serve when there are own dialogs, or keep an already running server current
        if (ownDialogs || server != null) serve();
    }

    /** How two copies of one resource combine: font providers and lang keys are merged, everything else keeps the later copy. */
    private static byte[] combine(String name, byte[] had, byte[] mine) {
        // Identical copies and non-JSON files short-circuit to the later copy, so binary assets
        // such as textures are never parsed.
        if (Arrays.equals(had, mine) || !name.endsWith(".json")) return mine;
        try {
            JsonObject a = JsonParser.parseString(new String(had, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject b = JsonParser.parseString(new String(mine, StandardCharsets.UTF_8)).getAsJsonObject();
            // Providers from the later copy are appended after the earlier ones and only when not
            // already present, so the same provider shipped by two packs appears once.
            if (name.matches("assets/[^/]+/font/[^/]+\\.json") && a.has("providers") && b.has("providers")) {
                JsonArray providers = a.getAsJsonArray("providers");
                for (JsonElement p : b.getAsJsonArray("providers")) if (!providers.contains(p)) providers.add(p);
                return a.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (!name.matches("assets/[^/]+/lang/[^/]+\\.json")) return mine;
            // For lang files the earlier copy wins on a shared key; the later copy only adds keys
            // the earlier one lacks.
            for (Map.Entry<String, JsonElement> e : b.entrySet()) if (!a.has(e.getKey())) a.add(e.getKey(), e.getValue());
            return a.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return mine;
        }
    }

    private static int major(JsonElement e) {
        // A format given as an array such as [42, 1] contributes only its first element, 42.
        return e.isJsonArray() ? e.getAsJsonArray().get(0).getAsInt() : e.getAsInt();
    }

    boolean present() {
        return zip != null;
    }

    /** Writes the zip into the plugin's data folder and returns it. */
    File export() throws IOException {
        File out = new File(engine.plugin().getDataFolder(), "drawn-pack.zip");
        // Overwrites any earlier export; zip must be non-null, so callers check present() first.
        Files.write(out.toPath(), zip);
        return out;
    }

    /** Whether the built-in server should host it: only when offering is on and no external {@code url} is given. */
    private boolean hosting() {
        // An external url disables hosting, and so does turning offering off.
        return cfg().getBoolean("send", true) && cfg().getString("url", "").isBlank();
    }

    /** Starts (or restarts) the built-in server on the configured port and interface. */
    private synchronized void serve() {
        if (zip == null || !hosting()) return;
        int port = cfg().getInt("port", 8165);
        String bind = cfg().getString("bind", "").trim();
        // already serving on the same port and interface
        if (server != null && servedPort == port && bind.equals(servedBind)) return;
        // The old server is closed before binding so a restart on the same port does not collide
        // with itself.
        stop();
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            // An empty bind listens on all interfaces; 50 is the pending-connection backlog.
            socket.bind(bind.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(bind, port), 50);
            // a fixed worker pool with a bounded queue, not a thread per connection
            ThreadPoolExecutor workers = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(QUEUE), daemon("DialogEngine pack"), new ThreadPoolExecutor.AbortPolicy());
            ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(daemon("DialogEngine pack watchdog"));
            Served served = new Served(socket, workers, watchdog);
            // server is set before the acceptor starts, so accept() and stop() work on the same
            // Served record.
            server = served;
            Thread acceptor = daemon("DialogEngine pack server").newThread(() -> accept(served));
            acceptor.start();
            servedPort = port;
            servedBind = bind;
            engine.plugin().getLogger().info("Serving the drawn dialog pack on port " + port + " as " + url());
        } catch (IOException | RuntimeException e) {
            server = null;
            // The socket that did not bind is closed, so no retry leaks one.
            if (socket != null) try { socket.close(); } catch (IOException ignored) { }
            engine.plugin().getLogger().warning("Could not serve the drawn dialog pack on port " + port + ": " + e.getMessage()
                    + ". Set pack.port, or pack.url to a pack you host yourself.");
        }
    }

    /** One running server: its acceptor thread lives and dies with the socket, its downloads are bounded by the pool and the watchdog. */
    private record Served(ServerSocket socket, ThreadPoolExecutor workers, ScheduledExecutorService watchdog) {
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            workers.shutdownNow();
            watchdog.shutdownNow();
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private void accept(Served s) {
        while (!s.socket().isClosed()) {
            Socket client;
            try {
                client = s.socket().accept();
            } catch (IOException e) {
                // An accept error on an open socket is treated as transient and the loop keeps
                // listening; closing the socket is the only way out.
                if (s.socket().isClosed()) return;
                continue;
            }
            try {
                // Up to 4 transfers run at once and 32 more may wait; any further connection is
                // closed at once.
                s.workers().execute(() -> answer(s, client));
            } catch (RejectedExecutionException full) {
                // queue saturated: the connection is dropped
                closeQuietly(client);
            }
        }
    }

    private void answer(Served s, Socket client) {
        // a wall-clock cap on the whole transfer: SO_TIMEOUT alone resets per read
        ScheduledFuture<?> deadline = s.watchdog().schedule(() -> closeQuietly(client), DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        try (Socket socket = client) {
            socket.setSoTimeout(REQUEST_TIMEOUT_MS);
            String request = readHead(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();
            String[] line = request == null ? new String[0] : request.split(" ");
            boolean head = line.length >= 2 && line[0].equals("HEAD");
            // The field is read once so the Content-Length header and the bytes written always
            // come from the same array, even if build() replaces zip mid-request.
            byte[] body = zip; // one snapshot per request: rebuilds swap the field, never shorten an in-flight download
            if (line.length >= 2 && (head || line[0].equals("GET"))) {
                if (body == null) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    if (!head) out.write(body);
                }
            } else {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            deadline.cancel(false);
        }
    }

    /** The request line, read up to the blank line that ends the headers; null when the head exceeds 8192 bytes. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        String first = null;
        int total = 0;
        int c;
        while ((c = in.read()) >= 0) {
            // Every byte counts toward the cap, including line endings and headers after the
            // request line, so a client that never sends a blank line is cut off at 8192 bytes
            // rather than growing the builder.
            if (++total > 8192) return null;
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            // Stripping removes the trailing carriage return of a CRLF line, so an empty result
            // marks the blank line that ends the headers.
            String l = line.toString().strip();
            if (l.isEmpty()) break;
            if (first == null) first = l;
            line.setLength(0);
        }
        // Returns null as well when the stream ends before any complete line arrived; the caller
        // then treats the request as having no method and answers 405.
        return first;
    }

    private static final int THREADS = 4;
    private static final int QUEUE = 32;
    private static final int REQUEST_TIMEOUT_MS = 10_000;
    private static final long DOWNLOAD_TIMEOUT_MS = 120_000;

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The URL to offer the pack at: the configured {@code pack.url}, or the built-in server for this address. */
    String url() {
        String configured = cfg().getString("url", "");
        if (!configured.isBlank()) return configured;
        String host = cfg().getString("public-host", "");
        // Without public-host or a server IP the url falls back to loopback, which only a client
        // on the same machine can reach.
        if (host.isBlank()) host = Bukkit.getIp().isBlank() ? "127.0.0.1" : Bukkit.getIp();
        // The sha1 in the path changes with every content change, so a client cache keyed on the
        // url fetches the new zip; the server itself answers any path.
        return "http://" + host + ":" + cfg().getInt("port", 8165) + "/drawn-" + sha1 + ".zip";
    }

    /** Whether joins should be offered the pack: only when a namespace besides our samples brought a pack. */
    boolean onJoin() {
        return ownDialogs;
    }

    /** Whether {@code player} still needs the offer: it is on, and this player was not offered one yet. */
    boolean needs(Player player) {
        return zip != null && cfg().getBoolean("send", true) && !offered.contains(player.getUniqueId());
    }

    /** A refused offer is forgotten, so the player can be asked again. */
    void refused(Player player) {
        offered.remove(player.getUniqueId());
    }

    /** A player who left is one who can be offered again next session. */
    void forget(Player player) {
        offered.remove(player.getUniqueId());
    }

    /** Recognizes our own pack's id. */
    static boolean isPack(UUID id) {
        return PACK_ID.equals(id);
    }

    /** Offers the pack to one player, starting the built-in server first. Returns whether an offer was made. */
    boolean send(Player player) {
        if (zip == null || !cfg().getBoolean("send", true)) return false;
        serve();
        // With no external url and no running server there is nothing to point the client at, so
        // the player is not marked as offered.
        if (hosting() && server == null) return false; // the built-in server is not running: no url to offer
        // The player is marked before the call and unmarked on failure, so needs() turns false
        // immediately after a successful offer.
        offered.add(player.getUniqueId());
        try {
            String prompt = Platform.legacy(Text.MM.deserialize(cfg().getString("prompt",
                    "<gray>This server's menus are drawn with a small resource pack.")));
            // The fixed PACK_ID makes a repeat offer replace the earlier pack on the client; the
            // hash is the SHA-1 of the exact bytes served.
            player.addResourcePack(PACK_ID, url(), HexFormat.of().parseHex(sha1), prompt, cfg().getBoolean("required", false));
            return true;
        } catch (RuntimeException e) {
            engine.plugin().getLogger().warning("Could not send the drawn dialog pack to " + player.getName() + ": " + e.getMessage());
            offered.remove(player.getUniqueId());
            return false;
        }
    }

    /** Offers the pack again to everyone online who was offered it before, or to everyone when there are own dialogs. */
    void sendAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Without own dialogs only players offered the pack earlier get it again; with own
            // dialogs every online player is offered it.
            if (!ownDialogs && !offered.contains(p.getUniqueId())) continue;
            send(p);
        }
    }

    synchronized void stop() {
        if (server != null) server.close();
        server = null;
        servedPort = -1;
        servedBind = null;
    }
}
