// Stand-in for the Spigot API class org.bukkit.event.player.PlayerCustomClickEvent (Minecraft is
// not rebuilt): a dialog's custom click action, with its id and the payload the client sent.
package org.bukkit.event.player;

import com.google.gson.JsonElement;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCustomClickEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final NamespacedKey id;
    private final JsonElement data;

    public PlayerCustomClickEvent(Player who, NamespacedKey id, JsonElement data) {
        super(who);
        this.id = id;
        this.data = data;
    }

    public NamespacedKey getId() { return id; }
    public JsonElement getData() { return data; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
