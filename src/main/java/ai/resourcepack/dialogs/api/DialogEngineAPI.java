/*
 * Declares the engine's service surface: opening, refreshing and closing a player's dialog,
 * reading and writing its values and settings, and registering folders, dialogs, containers,
 * items, actions, placeholders and lists. Each registration takes the owning Plugin, the same key
 * that unregister(Plugin) takes. Only open(Player, String) and isOpen have bodies, and each
 * reduces to another method.
 */
package ai.resourcepack.dialogs.api;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Public API for opening, updating, and closing dialogs. */
public interface DialogEngineAPI {
    /**
     * Passes Map.of(), an empty immutable map, so the dialog starts with no initial values.
     */
    default boolean open(Player player, String dialogId) {
        return open(player, dialogId, Map.of());
    }

    boolean open(Player player, String dialogId, Map<String, String> initialValues);

    void close(Player player);

    boolean refresh(Player player);

    Optional<String> current(Player player);

    Map<String, String> values(Player player);

    /**
     * True exactly when current(player) holds an id, so an implementation only needs current to be
     * right for both methods to agree.
     */
    default boolean isOpen(Player player) {
        return current(player).isPresent();
    }

    boolean set(Player player, String key, String value);

    Set<String> ids();

    Optional<DialogInfo> info(String dialogId);

    boolean canOpen(Player player, String dialogId);

    void registerFolder(Plugin plugin, String namespace, File folder);

    boolean installDrawn(Plugin plugin, String namespace);

    Optional<String> setting(Player player, String key);

    boolean setSetting(Player player, String key, String value);

    boolean registerContainer(Plugin plugin, String id, DialogContainer container);

    boolean registerItem(Plugin plugin, String id, ItemProvider provider);

    void registerDialog(Plugin plugin, String id, ConfigurationSection section);

    void registerAction(Plugin plugin, String kind, ActionHandler handler);

    void registerPlaceholders(Plugin plugin, String namespace, PlaceholderResolver resolver);

    /** Registers a provider that supplies the rows of a dynamic list. */
    void registerList(Plugin plugin, String id, ListProvider provider);

    void unregister(Plugin plugin);

    String escape(String text);

    /** Builds the JSON text for the given text, resolved for the player with the given values. */
    String textJson(Player player, String miniMessage, Map<String, String> values);

    void reload();
}
