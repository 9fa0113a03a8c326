package ai.resourcepack.dialogs.libs.common.shader;

import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/**
 * The plugins whose drawn packs carry the same dialog shaders. Only one of them needs to send
 * the shaders: the highest ranked one that is enabled. The others take theirs out, so two copies
 * never fight over the same programs.
 *
 * <p>A sibling's pack is reached through its plugin's public {@code drawnPack()}, by reflection:
 * each plugin carries its own copy of these classes. Of the pack it calls {@code holdsShaders()}
 * and {@code siblingsChanged()}.</p>
 */
public final class SiblingPacks {

    /** The sibling plugins by name, lowest rank first. */
    private static final List<String> RANKED = List.of("DialogEngine");

    private SiblingPacks() {
    }

    /** The plugin's rank among the siblings: higher goes above; -1 for a plugin that is none. */
    public static int rank(String plugin) {
        return RANKED.indexOf(plugin);
    }

    /** Whether {@code pack} is another sibling's pack. Each sends its own under the name-based
     * id of {@code "<plugin>:drawn"}, its name in lower case. */
    public static boolean fromSibling(Plugin self, UUID pack) {
        for (Plugin other : self.getServer().getPluginManager().getPlugins())
            if (other != self && rank(other.getName()) >= 0 && UUID.nameUUIDFromBytes((other.getName()
                    .toLowerCase(Locale.ROOT) + ":drawn").getBytes(StandardCharsets.UTF_8)).equals(pack)) return true;
        return false;
    }

    /** Whether an enabled sibling ranked above {@code self} sends the shaders in its pack. */
    public static boolean carriedAbove(Plugin self) {
        int mine = rank(self.getName());
        for (Plugin other : self.getServer().getPluginManager().getPlugins())
            if (other.isEnabled() && rank(other.getName()) > mine && Boolean.TRUE.equals(call(other, "holdsShaders"))) return true;
        return false;
    }

    /** Tells every other enabled sibling that this plugin's shader files changed, on the next tick,
     * so no sibling rebuilds inside this one's build. */
    public static void changed(Plugin self) {
        for (Plugin other : self.getServer().getPluginManager().getPlugins())
            if (other != self && other.isEnabled() && rank(other.getName()) >= 0)
                Tasks.global(self, () -> call(other, "siblingsChanged"));
    }

    /** The shader files of a pack as siblings compare them: the SHA-1 of each, by path. */
    public static Map<String, String> shaderFiles(Map<String, byte[]> files) {
        return ShaderClashes.inFiles(files);
    }

    /** Calls a method of the sibling's pack; {@code null} when it has no pack to reach. */
    private static Object call(Plugin sibling, String method) {
        try {
            Object pack = sibling.getClass().getMethod("drawnPack").invoke(sibling);
            return pack == null ? null : pack.getClass().getMethod(method).invoke(pack);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
