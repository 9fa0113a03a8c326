// Stand-in for the Bukkit API enum org.bukkit.GameMode (Minecraft is not rebuilt).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
