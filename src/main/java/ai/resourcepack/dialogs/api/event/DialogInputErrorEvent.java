/*
 * Bukkit event raised for an input that fails validation, naming the dialog, the input key and all
 * input values. It cannot be cancelled; message is its only mutable field, so listeners change
 * what is shown through setMessage.
 */
package ai.resourcepack.dialogs.api.event;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Called when an input value fails validation; the message shown can be changed. */
public final class DialogInputErrorEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String dialogId;
    private final String inputKey;
    private final Map<String, String> inputs;
    private String message;

    public DialogInputErrorEvent(Player player, String dialogId, String inputKey,
                                 Map<String, String> inputs, String message) {
        super(player);
        this.dialogId = dialogId;
        this.inputKey = inputKey;
        this.inputs = inputs;
        this.message = message;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getInputKey() {
        return inputKey;
    }

    public Map<String, String> getInputs() {
        return inputs;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Accepts any string, null included, and overwrites the previous message, so the last listener
     * to call it wins.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
