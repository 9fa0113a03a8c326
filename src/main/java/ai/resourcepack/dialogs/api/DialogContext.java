package ai.resourcepack.dialogs.api;

import java.util.Map;

import org.bukkit.entity.Player;

/** The viewer and dialog state visible to placeholder resolvers, item providers, and click handlers. */
public interface DialogContext {
    Player viewer();

    String dialogId();

    /**
     * Reads one value of the dialog state by key.
     */
    String get(String key);

    Map<String, String> values();
}
