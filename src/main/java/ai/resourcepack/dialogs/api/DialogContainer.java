package ai.resourcepack.dialogs.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A live inventory shown inside a dialog. {@link #mayTake} and {@link #mayPlace} can veto item moves,
 * and {@link #changed} is called after an interaction.
 */
public interface DialogContainer {
    Inventory inventory(Player viewer);

    /**
     * Returning false vetoes taking the stack out of this slot; by default every take is allowed.
     */
    default boolean mayTake(Player viewer, int slot, ItemStack stack) {
        return true;
    }

    /**
     * Returning false vetoes putting the stack into this slot; by default every placement is
     * allowed.
     */
    default boolean mayPlace(Player viewer, int slot, ItemStack stack) {
        return true;
    }

    /**
     * Runs after an interaction finishes, so the inventory already shows the result of the move.
     */
    default void changed(Player viewer) {
    }
}
