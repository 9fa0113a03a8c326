// Stand-in for the Bukkit API interface org.bukkit.configuration.Configuration (Minecraft is not
// rebuilt): a root section with defaults.
package org.bukkit.configuration;

import java.util.Map;

public interface Configuration extends ConfigurationSection {
    void addDefaults(Map<String, Object> defaults);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
