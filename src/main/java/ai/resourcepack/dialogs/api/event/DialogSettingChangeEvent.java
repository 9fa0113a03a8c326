package ai.resourcepack.dialogs.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Called before a drawn dialog's click changes one of the player's kept settings. */
public final class DialogSettingChangeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String dialogId;
    private final String name;
    private final String oldValue;
    private final String newValue;
    private boolean cancelled;

    /**
     * oldValue is what the setting held, or its declared default; null when it had neither.
     * Cancelling keeps the old value.
     */
    public DialogSettingChangeEvent(Player player, String dialogId, String name, String oldValue, String newValue) {
        super(player);
        this.dialogId = dialogId;
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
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
