// Stand-in for the Bukkit API interface org.bukkit.OfflinePlayer (Minecraft is not rebuilt).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
}
