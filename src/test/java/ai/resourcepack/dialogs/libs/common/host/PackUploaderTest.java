/*
 * Checks PackUploader.ensure against a local PackHost: the pack bytes are uploaded once under
 * their SHA-1, served back at /h/<sha1>.zip, and not sent again when the host already has them.
 * When the host refuses an upload, ensure throws an IOException whose message names the pack by
 * the label passed in and carries the host's HTTP status.
 */
package ai.resourcepack.dialogs.libs.common.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.standin.outside.PackHost;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PackUploaderTest {

    @Test
    void uploadsOnceAndReportsRefusals() throws Exception {
        PackHost host = new PackHost();
        String base = "http://127.0.0.1:" + host.start(0);
        try {
            byte[] zip = "a pack".getBytes(StandardCharsets.UTF_8);
            // The hex SHA-1 of the bytes is the name the host stores and serves them under.
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
            PackUploader uploader = new PackUploader(base + "/", "Test/1");
            uploader.ensure(sha1, zip, "the test pack");
            assertArrayEquals(zip, URI.create(base + "/h/" + sha1 + ".zip").toURL().openStream().readAllBytes());
            // Already there: asked, not sent again.
            uploader.ensure(sha1, zip, "the test pack");
            // The second ensure asked the host and found the pack, so the upload count stays at
            // one.
            assertEquals(1, host.uploads());
            IOException refused = assertThrows(IOException.class,
                    () -> uploader.ensure("0".repeat(40), zip, "the test pack"));
            assertTrue(refused.getMessage().startsWith("the pack host refused the test pack (HTTP 400: the upload's SHA-1 is "),
                    refused.getMessage());
        } finally {
            host.stop();
        }
    }
}
