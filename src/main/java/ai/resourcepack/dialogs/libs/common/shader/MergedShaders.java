package ai.resourcepack.dialogs.libs.common.shader;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The core shader files of a pack, by path: {@code assets/minecraft/shaders/core/<program>.<stage>},
 * in the pack itself or in one of its overlay folders. The maps handed out are sorted, as the
 * pack's are, so the same files always zip to the same bytes.
 */
public final class MergedShaders {

    /** Group 1 is the program, group 2 its stage or kind ({@code vsh}, {@code fsh}, {@code json}...). */
    static final Pattern CORE = Pattern.compile("(?:[^/]+/)?assets/minecraft/shaders/core/([^/]+?)(?:\\.([^./]+))?");

    private MergedShaders() {
    }

    static boolean isCoreShader(String path) {
        return CORE.matcher(path).matches();
    }

    public static boolean hasCoreShaders(Map<String, byte[]> files) {
        return files.keySet().stream().anyMatch(MergedShaders::isCoreShader);
    }

    public static Map<String, byte[]> withoutCoreShaders(Map<String, byte[]> files) {
        return without(files, (path, all) -> isCoreShader(path));
    }

    /**
     * Without the vertex or fragment stages whose other stage is not in the pack: a lone stage
     * would run against another pack's other half, which it was not written for.
     */
    public static Map<String, byte[]> withoutLoneStages(Map<String, byte[]> files) {
        return without(files, (path, all) -> {
            Matcher m = CORE.matcher(path);
            if (!m.matches() || m.group(2) == null) return false;
            String stem = path.substring(0, path.length() - m.group(2).length());
            return m.group(2).equals("vsh") ? !all.containsKey(stem + "fsh")
                    : m.group(2).equals("fsh") && !all.containsKey(stem + "vsh");
        });
    }

    private static Map<String, byte[]> without(Map<String, byte[]> files, BiPredicate<String, Map<String, byte[]>> drop) {
        Map<String, byte[]> out = new TreeMap<>();
        files.forEach((path, bytes) -> {
            if (!drop.test(path, files)) out.put(path, bytes);
        });
        return out;
    }
}
