// Stand-in for the Bukkit API interface org.bukkit.Registry (Minecraft is not rebuilt): only the
// attribute registry the tree looks up.
package org.bukkit;

import java.util.Map;

import org.bukkit.attribute.Attribute;

public interface Registry<T extends Keyed> {
    Registry<Attribute> ATTRIBUTE = Map.of(Attribute.MAX_HEALTH.getKey(), Attribute.MAX_HEALTH)::get;

    T get(NamespacedKey key);
}
