// Part of the stand-in host (Minecraft is not rebuilt): the slots behind
// org.bukkit.inventory.Inventory (a player's own, an ender chest, or Bukkit.createInventory's).
package ai.resourcepack.standin;

import java.util.Arrays;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    /** Air or an empty stack leaves the slot empty (null). */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public synchronized void clear() { Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }
}
