// Part of the stand-in host (Minecraft is not rebuilt): the item meta behind ItemStack#getItemMeta;
// a player head's is a StandInItemMeta.Skull.
package ai.resourcepack.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private NamespacedKey itemModel;

    public static ItemMeta of(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInItemMeta();
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    /**
     * Enchantments are never stored, so hasEnchants is always false here, unlike Bukkit's item
     * meta, which reports enchantments added to it.
     */
    @Override public boolean hasEnchants() { return false; }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    @Override public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("no custom model data");
        return customModelData;
    }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public boolean hasItemModel() { return itemModel != null; }
    @Override public NamespacedKey getItemModel() { return itemModel; }
    @Override public void setItemModel(NamespacedKey model) { itemModel = model; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && o.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && Objects.equals(m.customModelData, customModelData)
                && Objects.equals(m.itemModel, itemModel);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, itemModel); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", model=" + itemModel + ", data=" + customModelData + "}"; }

    /** A player head's meta: its owner. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public boolean hasOwner() { return owner != null; }
        @Override public OfflinePlayer getOwningPlayer() { return owner; }
        @Override public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
        @Override public Skull clone() { return (Skull) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Skull) o).owner, owner); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(owner); }
    }
}
