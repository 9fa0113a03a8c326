package ai.resourcepack.dialogs.api.event;

import ai.resourcepack.dialogs.libs.dialogruntime.DialogSlots;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Called before a click in a drawn dialog moves a stack from one slot to another. */
public final class DialogSlotMoveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String dialogId;
    private final DialogSlots.Key from;
    private final DialogSlots.Key to;
    private final ItemStack moving;
    private final ItemStack onto;
    private boolean cancelled;

    /**
     * moving is the stack leaving {@code from}, onto what lies in {@code to} (null when empty);
     * both are copies, so changing them changes nothing. Cancelling stops the move.
     */
    public DialogSlotMoveEvent(Player player, String dialogId, DialogSlots.Key from, DialogSlots.Key to,
                               ItemStack moving, ItemStack onto) {
        super(player);
        this.dialogId = dialogId;
        this.from = from;
        this.to = to;
        this.moving = moving;
        this.onto = onto;
    }

    public String getDialogId() {
        return dialogId;
    }

    public DialogSlots.Key getFrom() {
        return from;
    }

    public DialogSlots.Key getTo() {
        return to;
    }

    public ItemStack getMoving() {
        return moving;
    }

    public ItemStack getOnto() {
        return onto;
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
