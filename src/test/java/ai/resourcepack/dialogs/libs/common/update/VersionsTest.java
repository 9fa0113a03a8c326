/*
 * Checks Versions: a leading v is allowed, numbers compare part by part (1.10 beats 1.9.9, 1.2
 * ties 1.2.0), a release beats its -SNAPSHOT, beta does not beat alpha, a bare word never wins,
 * and markup or 33 digits is not well formed.
 */
package ai.resourcepack.dialogs.libs.common.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void comparesNumbersThenSuffixesAndStaysQuietOnNonsense() {
        assertTrue(Versions.isNewer("v1.10", "1.9.9"));
        assertFalse(Versions.isNewer("1.2", "1.2.0"));
        assertTrue(Versions.isNewer("1.6.4", "1.6.4-SNAPSHOT"));
        assertFalse(Versions.isNewer("1.6.4-beta", "1.6.4-alpha"));
        assertFalse(Versions.isNewer("beta", "1.0"));
        assertFalse(Versions.wellFormed("<html>"));
        assertFalse(Versions.wellFormed("1".repeat(33)));
    }
}
