package ai.resourcepack.dialogs.core.drawn;

/** Public access to {@link Heads} support. */
public final class DrawnRuntime {
    private DrawnRuntime() {}

    /** Whether {@link Heads} is supported on this server. */
    public static boolean headsSupported() {
        return Heads.supported();
    }
}
