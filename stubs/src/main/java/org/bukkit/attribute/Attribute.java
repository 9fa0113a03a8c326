// Stand-in for the Bukkit API type org.bukkit.attribute.Attribute (Minecraft is not rebuilt):
// only the attribute the tree reads.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    MAX_HEALTH("max_health");

    private final NamespacedKey key;

    Attribute(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
