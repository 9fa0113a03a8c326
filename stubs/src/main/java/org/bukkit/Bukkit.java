// Stand-in for the Bukkit API class org.bukkit.Bukkit (Minecraft is not rebuilt): the static
// facade over the one running Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Forwards each call to the Server last passed to setServer, and covers only part of the real
 * facade's methods.
 */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Unlike the real facade, a later host replaces an earlier one (tests start several). */
    public static void setServer(Server s) { server = s; }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    /**
     * With no server set, this stub falls back to the Minecraft logger, where Bukkit would throw a
     * NullPointerException.
     */
    public static Logger getLogger() { return server == null ? Logger.getLogger("Minecraft") : server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static String getIp() { return server.getIp(); }
}
