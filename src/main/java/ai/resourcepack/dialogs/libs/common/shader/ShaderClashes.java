package ai.resourcepack.dialogs.libs.common.shader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Where two packs get in each other's way: both change the same core shader program, and not
 * in the same way. Only one pack's program runs, the one loaded last, so the other pack's
 * drawing breaks.
 */
public final class ShaderClashes {

    private ShaderClashes() {
    }

    /** The core shader files among {@code files}: the SHA-1 of each, by path. */
    public static Map<String, String> inFiles(Map<String, byte[]> files) {
        Map<String, String> out = new TreeMap<>();
        try {
            for (Map.Entry<String, byte[]> f : files.entrySet())
                if (MergedShaders.isCoreShader(f.getKey()))
                    out.put(f.getKey(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(f.getValue())));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JVM has SHA-1
        }
        return out;
    }

    /** The programs both packs' shader files ({@link #inFiles}) change, where they differ. */
    static Set<String> between(Map<String, String> a, Map<String, String> b) {
        Map<String, Map<String, String>> ofA = programs(a);
        Map<String, Map<String, String>> ofB = programs(b);
        Set<String> out = new TreeSet<>();
        ofA.forEach((program, files) -> {
            if (ofB.containsKey(program) && !ofB.get(program).equals(files)) out.add(program);
        });
        return out;
    }

    /** The files grouped by the program they belong to. */
    private static Map<String, Map<String, String>> programs(Map<String, String> sums) {
        Map<String, Map<String, String>> out = new TreeMap<>();
        sums.forEach((path, sum) -> {
            Matcher m = MergedShaders.CORE.matcher(path);
            if (m.matches()) out.computeIfAbsent(m.group(1), k -> new TreeMap<>()).put(path, sum);
        });
        return out;
    }
}
