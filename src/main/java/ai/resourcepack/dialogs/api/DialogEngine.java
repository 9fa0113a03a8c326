package ai.resourcepack.dialogs.api;

/** Static access to the Dialog Engine service. The plugin must declare {@code depend: [DialogEngine]} in its plugin.yml. */
public final class DialogEngine {
    /**
     * Volatile so a set from one thread is seen by api() and isEnabled() on any other without
     * locking.
     */
    private static volatile DialogEngineAPI api;

    private DialogEngine() {
    }

    public static DialogEngineAPI api() {
        // Read once into a local so the null check and the return see the same instance.
        DialogEngineAPI current = api;
        if (current == null) {
            throw new IllegalStateException(
                    "Dialog Engine is not enabled. Add depend: [DialogEngine] to your plugin.yml.");
        }
        return current;
    }

    public static boolean isEnabled() {
        return api != null;
    }

    /**
     * Passing null turns the engine off again, so api() throws and isEnabled() returns false.
     */
    public static void set(DialogEngineAPI engine) {
        api = engine;
    }
}
