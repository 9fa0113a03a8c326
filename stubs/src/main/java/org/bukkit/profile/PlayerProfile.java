// Stand-in for the Bukkit API interface org.bukkit.profile.PlayerProfile (Minecraft is not rebuilt).
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
    PlayerTextures getTextures();
}
