// Stand-in for the Bukkit API interface org.bukkit.inventory.Inventory (Minecraft is not rebuilt):
// numbered slots of item stacks (an empty slot holds null).
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
}
