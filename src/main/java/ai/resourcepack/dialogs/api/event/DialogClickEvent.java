/*
 * Bukkit event fired for a dialog button click; listeners can cancel it and read the click's
 * context, its action list, settings and a drawn flag. The dialog id, button id, inputs and values
 * are not stored but read from the ClickContext on each getter call, so they follow any change
 * made through it.
 */
package ai.resourcepack.dialogs.api.event;

import ai.resourcepack.dialogs.api.ClickContext;

import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Called when a dialog button is clicked, carrying the actions it is about to run. */
public final class DialogClickEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ClickContext context;
    private final List<String> actions;
    private final Map<String, String> settings;
    private final boolean drawn;
    private boolean cancelled;

    public DialogClickEvent(ClickContext context, List<String> actions) {
        // The short form supplies an empty settings map and drawn false.
        this(context, actions, Map.of(), false);
    }

    public DialogClickEvent(ClickContext context, List<String> actions,
                            Map<String, String> settings, boolean drawn) {
        // The event's player is taken from the context, so a null context fails here.
        super(context.viewer());
        this.context = context;
        // Keeps the caller's list reference; getActions returns that same list.
        this.actions = actions;
        this.settings = settings;
        this.drawn = drawn;
    }

    public String getDialogId() {
        return context.dialogId();
    }

    public String getButtonId() {
        return context.buttonId();
    }

    public Map<String, String> getInputs() {
        return context.inputs();
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public Map<String, String> getValues() {
        return context.values();
    }

    public ClickContext getContext() {
        return context;
    }

    public List<String> getActions() {
        return actions;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Only records the flag; nothing in this class reads it but isCancelled.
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
