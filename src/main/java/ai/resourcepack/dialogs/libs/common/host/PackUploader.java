package ai.resourcepack.dialogs.libs.common.host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Puts resource pack builds on the pack host. The host keeps each build under its SHA-1, so
 * {@code <base>/h/<sha1>.zip} serves it, and a build already there is never sent again.
 */
public final class PackUploader {

    /** Connect and whole-request timeout; an upload of a few megabytes fits well within it. */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final String base;
    private final String userAgent;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public PackUploader(String baseUrl, String userAgent) {
        // A trailing slash would double the one the paths start with.
        this.base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.userAgent = userAgent;
    }

    /**
     * Makes sure the host serves {@code zip} under {@code sha1}: asks first, uploads only when
     * it is missing. {@code what} names the build in the reason of a failure.
     */
    public void ensure(String sha1, byte[] zip, String what) throws IOException, InterruptedException {
        int headStatus = http.send(request(sha1).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
        if (headStatus == 200) return;
        // Anything but "not there" means the host can't be trusted to take the upload either.
        if (headStatus != 404) throw new IOException("the pack host answered HTTP " + headStatus + " when asked for " + what);
        HttpResponse<String> put = http.send(request(sha1).header("Content-Type", "application/zip")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(zip)).build(), HttpResponse.BodyHandlers.ofString());
        if (put.statusCode() / 100 != 2) {
            // The host says why in its body; its first line is the readable part.
            String why = put.body() == null ? "" : put.body().strip().lines().findFirst().orElse("");
            throw new IOException("the pack host refused " + what + " (HTTP " + put.statusCode()
                    + (why.isEmpty() ? "" : ": " + (why.length() > 200 ? why.substring(0, 200) : why)) + ")");
        }
    }

    /** A request to the address the host serves this build from. */
    private HttpRequest.Builder request(String sha1) {
        return HttpRequest.newBuilder(URI.create(base + "/h/" + sha1 + ".zip")).timeout(TIMEOUT).header("User-Agent", userAgent);
    }
}
