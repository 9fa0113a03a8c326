// Stand-in for the Bukkit API interface org.bukkit.inventory.PlayerInventory (Minecraft is not
// rebuilt): a player's own 41 slots (36 storage, 4 armour, off hand).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
