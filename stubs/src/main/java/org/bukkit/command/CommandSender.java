// Stand-in for the Bukkit API interface org.bukkit.command.CommandSender (Minecraft is not rebuilt).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    Server getServer();
    String getName();
    Spigot spigot();

    /** Spigot's component messages; the host's senders override these. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[] {component});
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("not implemented by this sender");
        }
    }
}
