// Stand-in for the Bukkit API class org.bukkit.event.player.PlayerJoinEvent (Minecraft is not rebuilt).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Fixed here, unlike Bukkit, whose setJoinMessage lets listeners change it.
     */
    private final String joinMessage;

    public PlayerJoinEvent(Player who, String joinMessage) {
        super(who);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() { return joinMessage; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
