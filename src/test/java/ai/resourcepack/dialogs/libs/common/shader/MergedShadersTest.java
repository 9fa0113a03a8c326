/*
 * Checks the static helpers of MergedShaders on a map of pack paths to bytes. A pack has core
 * shaders when any entry sits under assets/minecraft/shaders/core; post shaders do not count. Lone
 * stages, a vertex or fragment program without its partner, are dropped, and core shaders can be
 * stripped entirely.
 */
package ai.resourcepack.dialogs.libs.common.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MergedShadersTest {

    private static final String CORE = "assets/minecraft/shaders/core/";

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void findsCoreShadersAndDropsLoneStages() {
        // text.vsh and text.fsh form a pair, while the overlay's gui.fsh has no gui.vsh, and
        // include.glsl is neither stage.
        Map<String, byte[]> pack = Map.of(CORE + "text.vsh", b("v"), CORE + "text.fsh", b("f"),
                "ov_1/" + CORE + "gui.fsh", b("g"), CORE + "include.glsl", b("i"),
                "assets/minecraft/shaders/post/blur.json", b("p"), "assets/x/font/default.json", b("{}"));
        assertTrue(MergedShaders.hasCoreShaders(pack));
        assertFalse(MergedShaders.hasCoreShaders(Map.of("assets/minecraft/shaders/post/blur.json", b("p"))));
        // Only the overlay's lone gui.fsh is dropped; include.glsl and the non-core entries stay.
        assertEquals(Set.of(CORE + "text.vsh", CORE + "text.fsh", CORE + "include.glsl",
                        "assets/minecraft/shaders/post/blur.json", "assets/x/font/default.json"),
                MergedShaders.withoutLoneStages(pack).keySet());
        // The overlay's core file goes too, leaving just the post shader and the font.
        assertEquals(Set.of("assets/minecraft/shaders/post/blur.json", "assets/x/font/default.json"),
                MergedShaders.withoutCoreShaders(pack).keySet());
    }
}
