package ai.resourcepack.dialogs.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Supplies an ItemStack for a dialog element. */
@FunctionalInterface
public interface ItemProvider {
    /**
     * The element key tells the provider which element of the dialog the item is for.
     */
    ItemStack item(Player viewer, DialogContext context, String elementKey);
}
