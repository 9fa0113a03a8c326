// Stand-in for SpigotMC's version API that the plug-in's UpdateCheck asks (the real one is an
// outside web service): answers /legacy/update.php with the version text it was started with, on
// loopback.
package ai.resourcepack.standin.outside;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Run with the version to answer and an optional port; prints the base URL to pass as -Dupdate-check.host. */
public final class UpdateServer {

    private final String version;
    private HttpServer server;

    public UpdateServer(String version) {
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        int port = new UpdateServer(args[0]).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Update server on http://127.0.0.1:" + port);
    }

    /** Starts on loopback; answers the port it is bound to. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/legacy/update.php", x -> {
            try (x) {
                // The resource is named in the query; a request naming none is malformed.
                boolean named = x.getRequestURI().getQuery() != null && x.getRequestURI().getQuery().startsWith("resource=");
                byte[] body = (named ? version : "Invalid resource").getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(named ? 200 : 400, body.length);
                x.getResponseBody().write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
