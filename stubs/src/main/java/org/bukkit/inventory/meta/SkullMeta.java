// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.SkullMeta (Minecraft is not
// rebuilt): a player head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
}
