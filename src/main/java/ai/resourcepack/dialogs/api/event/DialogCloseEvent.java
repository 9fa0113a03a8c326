/*
 * Bukkit event reporting a finished dialog session with its final values and settings, the close
 * reason, a button id and the next dialog id. It cannot be cancelled, and every field is fixed at
 * construction.
 */
package ai.resourcepack.dialogs.api.event;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Called when a dialog session ends, and why. */
public final class DialogCloseEvent extends PlayerEvent {
    public enum Reason { EXIT, BUTTON, REPLACED, SCREEN, PLUGIN, QUIT }

    private static final HandlerList HANDLERS = new HandlerList();
    private final String dialogId;
    private final Map<String, String> values;
    private final Map<String, String> settings;
    private final Reason reason;
    private final String buttonId;
    private final String nextDialogId;

    /**
     * No argument is checked, so buttonId and nextDialogId may be passed as null and the getters
     * return them as given.
     */
    public DialogCloseEvent(Player player, String dialogId, Map<String, String> values,
                            Map<String, String> settings, Reason reason, String buttonId, String nextDialogId) {
        super(player);
        this.dialogId = dialogId;
        // The values map reference is stored as passed, not copied.
        this.values = values;
        this.settings = settings;
        this.reason = reason;
        this.buttonId = buttonId;
        this.nextDialogId = nextDialogId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public Reason getReason() {
        return reason;
    }

    public String getButtonId() {
        return buttonId;
    }

    /** Id of the dialog shown next, if any. */
    public String getNextDialogId() {
        return nextDialogId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
