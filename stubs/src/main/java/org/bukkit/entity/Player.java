// Stand-in for the Bukkit/Spigot API interface org.bukkit.entity.Player (Minecraft is not rebuilt);
// the host's player is ai.resourcepack.standin.StandInPlayer, which records what it is shown.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.dialog.Dialog;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.profile.PlayerProfile;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    Location getLocation();
    World getWorld();
    double getHealth();
    int getLevel();
    GameMode getGameMode();
    AttributeInstance getAttribute(Attribute attribute);
    PlayerProfile getPlayerProfile();
    /** Whether this player sees the other (not hidden from them). */
    boolean canSee(Player player);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    /** Sends the player the commands they may use again. */
    void updateCommands();

    void showDialog(Dialog dialog);
    void clearDialog();

    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
    void removeResourcePack(UUID id);

    @Override
    Spigot spigot();

    /** Spigot's component messages, with the chat position. */
    class Spigot extends CommandSender.Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("not implemented by this player");
        }
    }
}
