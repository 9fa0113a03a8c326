package ai.resourcepack.dialogs.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One player's current dialog session: the dialog id, live values, untrusted keys, and a bounded back
 * stack. {@link #with} and {@link #next} build successor sessions.
 */
public final class Session {
    /** Depth at which the back stack is cut. */
    private static final int MAX_BACK = 16;

    /**
     * Package-private, so only the core package reads the viewer id directly.
     */
    final UUID viewer;
    public final String dialogId;
    public final LinkedHashMap<String, String> values;
    public final Set<String> untrusted;
    public final Session previous;

    public Session(UUID viewer, String dialogId, Map<String, String> values,
                   Set<String> untrusted, Session previous) {
        this.viewer = viewer;
        this.dialogId = dialogId;
        // Values and untrusted keys are copied, so later changes to the caller's maps do not reach
        // this session.
        this.values = new LinkedHashMap<>(values);
        this.untrusted = new HashSet<>(untrusted);
        // Trimming in the constructor keeps every session's back stack under MAX_BACK, however it
        // was built.
        this.previous = trim(previous);
    }

    /**
     * Same dialog and same back stack, new values; the current session is not pushed.
     */
    public Session with(Map<String, String> newValues, Set<String> newUntrusted) {
        return new Session(viewer, dialogId, newValues, newUntrusted, previous);
    }

    /**
     * The current session becomes the back entry of the new dialog.
     */
    Session next(String id, Map<String, String> newValues, Set<String> newUntrusted) {
        return new Session(viewer, id, newValues, newUntrusted, this);
    }

    /** Once the chain reaches {@link #MAX_BACK} entries, keeps only the nearest one and drops the rest. */
    private static Session trim(Session previous) {
        int depth = 0;
        for (Session s = previous; s != null; s = s.previous) {
            // Example: with 16 chained entries the new session keeps only a copy of the nearest
            // one, so back works once and then stops.
            if (++depth >= MAX_BACK) {
                // The copy has previous set to null, which cuts off the older entries.
                return previous == null ? null
                        : new Session(previous.viewer, previous.dialogId, previous.values,
                        previous.untrusted, null);
            }
        }
        return previous;
    }
}
