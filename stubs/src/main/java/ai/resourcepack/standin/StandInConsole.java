// Part of the stand-in host (Minecraft is not rebuilt): the console behind
// org.bukkit.command.ConsoleCommandSender; what it is told goes to the server log.
package ai.resourcepack.standin;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            StandInConsole.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    };

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { server.getLogger().info(ChatColor.stripColor(message)); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public Server getServer() { return server; }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Spigot spigot() { return spigot; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String name) { return server.permitted(name, true); }
    @Override public boolean hasPermission(Permission perm) { return hasPermission(perm.getName()); }
}
