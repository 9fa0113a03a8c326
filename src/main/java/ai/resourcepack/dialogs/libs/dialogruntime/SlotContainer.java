/*
 * Gives each viewer an inventory view, plus hooks that by default allow every take and place and
 * ignore change notifications.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface SlotContainer {
    Inventory inventory(Player viewer);
    default boolean mayTake(Player viewer, int slot, ItemStack stack) { return true; }
    default boolean mayPlace(Player viewer, int slot, ItemStack stack) { return true; }
    default void changed(Player viewer) {}
}
