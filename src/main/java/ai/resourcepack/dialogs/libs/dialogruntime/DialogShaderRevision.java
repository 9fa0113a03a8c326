package ai.resourcepack.dialogs.libs.dialogruntime;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks between two copies of a {@code rpai_dialog_v<N>} core shader file by the revision each
 * one declares in its {@code rpai-dialog-shaders rev <N>} mark.
 */
public final class DialogShaderRevision {

    private DialogShaderRevision() {
    }

    private static final Pattern PATH = Pattern.compile(
            "(?:^|/)rpai_dialog_v\\d+/assets/minecraft/shaders/core/[^/]+\\.(?:vsh|fsh)$");

    private static final Pattern MARK = Pattern.compile("rpai-dialog-shaders rev (\\d+)");

    /** Whether {@code path} is one of the dialog shader files. */
    public static boolean applies(String path) {
        // find with a start-or-slash anchor matches the shader path at any depth inside a zip or
        // folder path.
        return PATH.matcher(path).find();
    }

    /** The revision a body declares: -1 for no body, 0 when it has no readable revision mark. */
    public static int of(byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        Matcher m = MARK.matcher(new String(bytes, StandardCharsets.UTF_8));
        if (!m.find()) {
            return 0;
        }
        try {
            // The digit group may be too large for an int, which parses as revision 0.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Of two bodies, the one with the higher revision; on a tie, {@code mine}. */
    public static byte[] pick(byte[] had, byte[] mine) {
        // A missing had (-1) always loses; a marked had beats an unmarked mine (0), and a tie
        // keeps mine.
        return of(had) > of(mine) ? had : mine;
    }
}
