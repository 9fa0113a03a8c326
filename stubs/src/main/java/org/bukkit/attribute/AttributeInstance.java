// Stand-in for the Bukkit API interface org.bukkit.attribute.AttributeInstance (Minecraft is not
// rebuilt).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getValue();
}
