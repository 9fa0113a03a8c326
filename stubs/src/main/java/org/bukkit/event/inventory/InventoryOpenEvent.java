// Stand-in for the Bukkit API class org.bukkit.event.inventory.InventoryOpenEvent (Minecraft is not
// rebuilt): a player opening an inventory screen; cancelling keeps it shut.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity player;
    private final Inventory inventory;
    private boolean cancelled;

    /**
     * Takes the player and inventory directly, unlike Bukkit, whose constructor takes an
     * InventoryView and reads both from it.
     */
    public InventoryOpenEvent(HumanEntity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public final HumanEntity getPlayer() { return player; }
    public Inventory getInventory() { return inventory; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
