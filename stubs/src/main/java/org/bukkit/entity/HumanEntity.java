// Stand-in for the Bukkit API interface org.bukkit.entity.HumanEntity (Minecraft is not rebuilt).
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {
    PlayerInventory getInventory();
    Inventory getEnderChest();
    /** Closes whatever inventory screen is open. */
    void closeInventory();
}
