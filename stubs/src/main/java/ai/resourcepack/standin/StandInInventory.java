// Part of the stand-in host (Minecraft is not rebuilt): the slots behind
// org.bukkit.inventory.Inventory (a player's own, an ender chest, or Bukkit.createInventory's).
package ai.resourcepack.standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots;

    StandInInventory(int size) {
        this.slots = new ItemStack[size];
    }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    /** Air or an empty stack leaves the slot empty (null). */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

}
