package ai.resourcepack.dialogs.api;

/** Handles an action string dispatched from a dialog. */
@FunctionalInterface
public interface ActionHandler {
    /**
     * Called with the click context and the action string; the handler can change values, open or
     * close dialogs through the context.
     */
    void run(ClickContext context, String action);
}
