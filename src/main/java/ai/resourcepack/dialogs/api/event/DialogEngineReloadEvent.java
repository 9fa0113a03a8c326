/*
 * Bukkit event carrying only the dialog count from a reload; it extends Event rather than
 * PlayerEvent, so it has no player and cannot be cancelled.
 */
package ai.resourcepack.dialogs.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when the engine reloads, with the number of dialogs. */
public final class DialogEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int dialogCount;

    /**
     * The count is stored unchecked.
     */
    public DialogEngineReloadEvent(int dialogCount) {
        this.dialogCount = dialogCount;
    }

    public int getDialogCount() {
        return dialogCount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
