package ai.resourcepack.dialogs.libs.dialogruntime;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;

/**
 * How the dialog runtime talks back to the plugin that hosts it: its logger, message prefix,
 * whether heads are drawn, and how the max-health attribute is looked up.
 */
public final class DialogHost {

    private static volatile Logger logger = Logger.getLogger("DialogRuntime");
    private static volatile String prefix = "";
    private static volatile BooleanSupplier heads = () -> false;
    /**
     * Resolved lazily through a supplier so nothing touches the registry at class load.
     */
    private static volatile Supplier<Attribute> maxHealth = DialogHost::lookUpMaxHealth;

    private DialogHost() {
    }

    /**
     * Wire the runtime to its host. Calling it again simply rebinds; a null argument restores
     * that setting's default.
     *
     * @param logger    where the runtime logs
     * @param prefix    the host's message prefix
     * @param heads     whether heads may be drawn
     * @param maxHealth how to obtain the max-health attribute
     */
    public static void configure(Logger logger, String prefix, BooleanSupplier heads,
                                 Supplier<Attribute> maxHealth) {
        // Each field is volatile and is set separately, so a reader during configure may see a mix
        // of old and new settings.
        DialogHost.logger = logger == null ? Logger.getLogger("DialogRuntime") : logger;
        DialogHost.prefix = prefix == null ? "" : prefix;
        DialogHost.heads = heads == null ? () -> false : heads;
        DialogHost.maxHealth = maxHealth == null ? DialogHost::lookUpMaxHealth : maxHealth;
    }

    static Logger log() {
        return logger;
    }

    static String prefix() {
        return prefix;
    }

    static boolean drawsHeads() {
        return heads.getAsBoolean();
    }

    static Attribute maxHealth() {
        // A server without the attribute may throw here; treat that as no attribute.
        try {
            return maxHealth.get();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static Attribute lookUpMaxHealth() {
        try {
            return Registry.ATTRIBUTE.get(NamespacedKey.minecraft("max_health"));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
