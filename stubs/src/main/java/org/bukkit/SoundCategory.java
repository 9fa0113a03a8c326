// Stand-in for the Bukkit API enum org.bukkit.SoundCategory (Minecraft is not rebuilt).
package org.bukkit;

public enum SoundCategory { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI }
