// Stand-in for the Bukkit API interface org.bukkit.inventory.meta.ItemMeta (Minecraft is not
// rebuilt): an item's name, lore, custom model data and item model.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    /** The stand-in host has no enchantments: always false. */
    boolean hasEnchants();
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    boolean hasItemModel();
    NamespacedKey getItemModel();
    void setItemModel(NamespacedKey model);
    ItemMeta clone();
}
