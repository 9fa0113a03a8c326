package ai.resourcepack.dialogs.api.event;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Called before a dialog opens or is reopened. */
public final class DialogOpenEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String dialogId;
    private final Map<String, String> values;
    /**
     * True for a refresh of the dialog already open, false for a fresh open.
     */
    private final boolean reopened;
    private boolean cancelled;

    /**
     * Cancelling stops the open or reopen before the player sees it.
     */
    public DialogOpenEvent(Player player, String dialogId, Map<String, String> values, boolean reopened) {
        super(player);
        this.dialogId = dialogId;
        this.values = values;
        this.reopened = reopened;
    }

    public String getDialogId() {
        return dialogId;
    }

    /** Values the dialog opens with. */
    public Map<String, String> values() {
        // Kept alongside getValues, and both return the same map.
        return values;
    }

    /** Same as {@link #values()}. */
    public Map<String, String> getValues() {
        return values;
    }

    /** True when this is a refresh of the currently-open dialog, false when opening fresh. */
    public boolean isReopened() {
        return reopened;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
