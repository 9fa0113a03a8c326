// Stand-in for the Bukkit API interface org.bukkit.configuration.Configuration (Minecraft is not
// rebuilt): a root section with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
