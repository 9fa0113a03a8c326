// Stand-in for the Bukkit API interface org.bukkit.Server (Minecraft is not rebuilt); the plain
// host behind it is ai.resourcepack.standin.StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small part of Bukkit's Server interface, so code that calls any other Server
 * method does not compile against this stub.
 */
public interface Server {
    String getName();
    String getBukkitVersion();
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer[] getOfflinePlayers();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    PluginCommand getPluginCommand(String name);
    Inventory createInventory(InventoryHolder owner, int size);
    List<World> getWorlds();
    int getMaxPlayers();
    String getIp();
}
