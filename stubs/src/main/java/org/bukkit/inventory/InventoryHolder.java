// Stand-in for the Bukkit API interface org.bukkit.inventory.InventoryHolder (Minecraft is not rebuilt).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
