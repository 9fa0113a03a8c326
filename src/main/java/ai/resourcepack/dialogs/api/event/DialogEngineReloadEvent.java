package ai.resourcepack.dialogs.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when the engine reloads, with the number of dialogs. */
public final class DialogEngineReloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Count of dialogs loaded after the reload finishes.
     */
    private final int dialogs;

    /**
     * Not a player event, because a reload concerns every player.
     */
    public DialogEngineReloadEvent(int dialogs) {
        this.dialogs = dialogs;
    }

    public int getDialogCount() {
        return dialogs;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
