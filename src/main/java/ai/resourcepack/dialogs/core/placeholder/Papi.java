package ai.resourcepack.dialogs.core.placeholder;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves PlaceholderAPI placeholders in dialog text - but only when
 * PlaceholderAPI is actually installed.
 *
 * Reflection keeps PlaceholderAPI optional: a hard classpath reference
 * would fail to load the plugin on any server without it.
 */
public final class Papi {

    /**
     * Cached across calls; reset() clears it so a later check sees PlaceholderAPI loaded or
     * unloaded.
     */
    private static Method setPlaceholders;
    private static boolean probed;

    private Papi() {
    }

    /** PlaceholderAPI-resolved text, or the input unchanged when it isn't there. */
    static String apply(Player viewer, String text, Text.Mode mode) {
        Method m = method();
        if (m == null) {
            return text;
        }
        try {
            return (String) m.invoke(null, viewer, text);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Resolving a placeholder must never make a dialog fail to open.
            return text;
        }
    }

    /** One placeholder's value, named without its {@code %}s; null when PlaceholderAPI leaves it as written. */
    public static String lookup(Player viewer, String name) {
        String written = "%" + name + "%";
        String v = apply(viewer, written, Text.Mode.RAW);
        return v == null || v.equals(written) ? null : v;
    }

    /** Whether placeholders will be resolved. */
    static boolean available() {
        return method() != null;
    }

    /** Forget the probe, so the next call looks for PlaceholderAPI again. */
    public static void reset() {
        probed = false;
        setPlaceholders = null;
    }

    private static Method method() {
        // A failed probe is cached too, so the lookup is not repeated on every render until
        // reset().
        if (probed) {
            return setPlaceholders;
        }
        probed = true;
        // With no running server, as in tests, there is nothing to resolve.
        if (Bukkit.getServer() == null
                || Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return null;
        }
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            setPlaceholders = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            setPlaceholders = null;
        }
        return setPlaceholders;
    }

}
