package ai.resourcepack.dialogs.core.drawn;

import ai.resourcepack.dialogs.core.platform.Platform;

/** Player heads in drawn dialogs: drawn as text objects, which the game has since 1.21.9. */
final class Heads {
    private Heads() {}

    /** Whether this server's game version carries player-head text objects. */
    static boolean supported() {
        int[] v = Platform.minecraftVersionNumbers();
        // Compared part by part, so 1.22 and 2.0 count as later too.
        if (v[0] != 1) return v[0] > 1;
        if (v[1] != 21) return v[1] > 21;
        return v[2] >= 9;
    }
}
