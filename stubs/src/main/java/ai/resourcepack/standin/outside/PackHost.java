// Stand-in for the pack host that the plug-in's PackUploader puts drawn packs on (the real one is
// an outside web service): keeps each uploaded zip under its SHA-1 and serves it back at
// /h/<sha1>.zip, on loopback.
package ai.resourcepack.standin.outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Run with an optional port (0 or none picks a free one); prints the base URL to set as pack.host-url. */
public final class PackHost {

    private static final Pattern PATH = Pattern.compile("/h/([0-9a-f]{40})\\.zip");

    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        PackHost host = new PackHost();
        int port = host.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Pack host on http://127.0.0.1:" + port);
    }

    /** Starts on loopback; answers the port it is bound to. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/h/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many uploads were taken. */
    public int uploads() {
        return uploads.get();
    }

    private void answer(HttpExchange x) throws IOException {
        try (x) {
            Matcher m = PATH.matcher(x.getRequestURI().getPath());
            byte[] zip = m.matches() ? stored.get(m.group(1)) : null;
            switch (x.getRequestMethod()) {
                case "GET", "HEAD" -> {
                    if (zip == null) {
                        x.sendResponseHeaders(404, -1);
                        return;
                    }
                    x.getResponseHeaders().set("Content-Type", "application/zip");
                    boolean head = x.getRequestMethod().equals("HEAD");
                    x.sendResponseHeaders(200, head ? -1 : zip.length);
                    if (!head) x.getResponseBody().write(zip);
                }
                case "PUT" -> {
                    if (!m.matches()) {
                        say(x, 404, "no such place: uploads go to /h/<sha1>.zip");
                        return;
                    }
                    byte[] body = x.getRequestBody().readAllBytes();
                    String sum = sha1(body);
                    // Content-addressed: a body that is not what its name says is refused.
                    if (!sum.equals(m.group(1))) {
                        say(x, 400, "the upload's SHA-1 is " + sum + ", not " + m.group(1));
                        return;
                    }
                    stored.put(sum, body);
                    uploads.incrementAndGet();
                    say(x, 201, "stored");
                }
                default -> say(x, 405, "GET, HEAD or PUT");
            }
        }
    }

    private static void say(HttpExchange x, int code, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
