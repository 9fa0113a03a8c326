// Stand-in for the web dialog editor behind the plug-in's edit.url (the real one is an outside
// design tool, not rebuilt here): keeps each session's dialog document, takes new revisions from
// the tester instead of a designer, and answers files/build with a pack folder and a built dialog
// made from the document it holds. On loopback.
package ai.resourcepack.standin.outside;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run with an optional port; prints the URL to set as edit.url. A tester sends a new revision of
 * a session's dialog with {@link #revise}, or over HTTP: {@code POST /standin/revise?label=<ns:name>}
 * with the new document as JSON.
 */
public final class EditorServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One editing session: where its dialog lives, the document and its revision. */
    private static final class Session {
        String id, token, kind, label, path, key;
        Map<String, Object> spec;
        long revision = 1;
        boolean opened;
        final Instant expires = Instant.now().plusSeconds(3 * 3600);
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    public static void main(String[] args) throws IOException {
        int port = new EditorServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Dialog editor on http://127.0.0.1:" + port);
    }

    /** Starts on loopback; answers the port it is bound to. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Saves a new revision of the latest session opened for {@code label} (the dialog's
     * {@code ns:name}), as a designer pressing Send to server would. False when there is none.
     */
    public synchronized boolean revise(String label, Map<String, Object> spec) {
        Session s = sessions.values().stream().filter(x -> x.label.equals(label))
                .max((a, b) -> a.expires.compareTo(b.expires)).orElse(null);
        if (s == null) return false;
        s.spec = spec;
        s.revision++;
        return true;
    }

    private void answer(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            String[] parts = path.split("/");
            if (method.equals("POST") && path.equals("/api/rpengine/session")) {
                JsonObject open = body(x);
                Session s = new Session();
                s.id = UUID.randomUUID().toString();
                s.token = UUID.randomUUID().toString();
                s.kind = open.has("kind") ? open.get("kind").getAsString() : "dialog";
                s.label = open.get("label").getAsString();
                JsonObject dialog = open.getAsJsonObject("dialog");
                s.path = dialog.get("path").getAsString();
                s.key = dialog.get("key").getAsString();
                // A fresh drawing starts from a bare document titled after the dialog.
                s.spec = dialog.has("spec") && dialog.get("spec").isJsonObject()
                        ? GSON.fromJson(dialog.get("spec"), Map.class) : new LinkedHashMap<>(Map.of("title", s.key));
                sessions.put(s.id, s);
                send(x, 200, Map.of("id", s.id, "url", base + "/edit/" + s.id, "pullToken", s.token,
                        "expiresAt", s.expires.toString(), "revision", s.revision));
            } else if (method.equals("POST") && path.equals("/api/rpengine/build")) {
                JsonObject dialog = body(x).getAsJsonObject("dialog");
                send(x, 200, pull(null, "dialog", 0, dialog.get("path").getAsString(), dialog.get("key").getAsString(),
                        GSON.fromJson(dialog.get("spec"), Map.class)));
            } else if (method.equals("GET") && path.startsWith("/api/rpengine/session/") && parts.length >= 5) {
                Session s = sessions.get(parts[4]);
                if (s == null) send(x, 404, Map.of("error", "no such session"));
                else if (s.expires.isBefore(Instant.now())) send(x, 410, Map.of("error", "the session has ended"));
                else if (!("Bearer " + s.token).equals(x.getRequestHeaders().getFirst("Authorization")))
                    send(x, 401, Map.of("error", "wrong pull token"));
                else if (parts.length == 5) send(x, 200, Map.of("id", s.id, "kind", s.kind, "label", s.label,
                        "revision", s.revision, "expiresAt", s.expires.toString(), "opened", s.opened));
                else if (parts.length == 6 && parts[5].equals("files"))
                    send(x, 200, pull(s.id, s.kind, s.revision, s.path, s.key, s.spec));
                else send(x, 404, Map.of("error", "no such route"));
            } else if (method.equals("GET") && parts.length == 3 && parts[1].equals("edit") && sessions.containsKey(parts[2])) {
                // The editor page stands in as the document it would show.
                Session s = sessions.get(parts[2]);
                s.opened = true;
                send(x, 200, s.spec);
            } else if (method.equals("POST") && path.equals("/standin/revise")) {
                String query = x.getRequestURI().getQuery();
                String label = query == null ? "" : query.replaceFirst("^label=", "");
                boolean done = revise(label, GSON.fromJson(body(x), Map.class));
                send(x, done ? 200 : 404, Map.of(done ? "revised" : "error", done ? label : "no session for " + label));
            } else send(x, 404, Map.of("error", "no such route"));
        }
    }

    /** A save as the editor hands it out: the document, its drawing and its pack folder. */
    private static Map<String, Object> pull(String id, String kind, long revision, String path, String key,
            Map<String, Object> spec) {
        String title = spec.get("title") instanceof String t ? t : key;
        List<Map<String, Object>> buttons = new ArrayList<>();
        clicks(spec, buttons);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", buttons.isEmpty() ? "minecraft:notice" : "minecraft:multi_action");
        // The title comes from the pack's lang file, with the plain title for a player without it.
        String lang = "dialog." + key + ".title";
        json.put("title", Map.of("translate", lang, "fallback", title));
        if (spec.get("text") instanceof String text)
            json.put("body", List.of(Map.of("type", "minecraft:plain_message", "contents", Map.of("text", text))));
        if (!buttons.isEmpty()) json.put("actions", buttons);
        Map<String, Object> page = Map.of("id", key, "json", json);
        String meta = GSON.toJson(Map.of("pack", Map.of("pack_format", 64, "description", title)));
        Map<String, Object> dialog = new LinkedHashMap<>();
        dialog.put("path", path);
        dialog.put("key", key);
        dialog.put("spec", spec);
        dialog.put("built", List.of(page));
        Map<String, Object> out = new LinkedHashMap<>();
        if (id != null) out.put("id", id);
        out.put("kind", kind);
        out.put("revision", revision);
        out.put("files", List.of(Map.of("path", "pack/pack.mcmeta", "encoding", "utf8", "content", meta),
                Map.of("path", "pack/assets/minecraft/lang/en_us.json", "encoding", "utf8",
                        "content", GSON.toJson(Map.of(lang, title)))));
        out.put("dialog", dialog);
        return out;
    }

    /**
     * A button for every clickable piece of the document ({@code action} run_command or
     * console_command with its {@code value}, and {@code label}). One-line run commands are sent as written;
     * console commands and multi-line runs go by the eight-hex key of their lines.
     */
    private static void clicks(Object value, List<Map<String, Object>> out) {
        if (value instanceof Map<?, ?> map) {
            Object action = map.get("action");
            if (("run_command".equals(action) || "console_command".equals(action)) && map.get("value") instanceof String raw) {
                List<String> lines = new ArrayList<>();
                for (String line : raw.split("\r?\n")) {
                    String c = line.strip().replaceFirst("^/", "").strip();
                    if (!c.isEmpty()) lines.add(c);
                }
                String joined = String.join("\n", lines);
                String command = "console_command".equals(action) ? "/rpe click " + key(joined)
                        : lines.size() > 1 ? "/rpe run " + key(joined) : "/" + joined;
                String label = map.get("label") instanceof String l ? l : lines.isEmpty() ? "?" : lines.get(0);
                if (!lines.isEmpty()) out.add(Map.of("label", Map.of("text", label),
                        "action", Map.of("type", "minecraft:run_command", "command", command)));
            }
            for (Object v : map.values()) clicks(v, out);
        } else if (value instanceof List<?> list) {
            for (Object v : list) clicks(v, out);
        }
    }

    /** 32-bit FNV-1a over the UTF-16 units, as eight hex digits: the key a keyed click names. */
    private static String key(String commands) {
        int hash = 0x811c9dc5;
        for (int i = 0; i < commands.length(); i++) {
            hash ^= commands.charAt(i);
            hash *= 0x01000193;
        }
        return String.format("%08x", hash);
    }

    private static JsonObject body(HttpExchange x) throws IOException {
        return JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange x, int code, Object answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
