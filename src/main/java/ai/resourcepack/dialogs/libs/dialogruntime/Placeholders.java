package ai.resourcepack.dialogs.libs.dialogruntime;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

/**
 * The built-in values a drawn dialog can show for its viewer: {@code player_*}, the server's
 * player counts and the dialog's own id.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /**
     * The built-in value of {@code name} for {@code player}, or empty when it is not built in.
     * {@code dialog} answers the {@code dialog} name; null leaves it unanswered.
     */
    public static Optional<String> lookup(Player player, String name, String dialog) {
        return Optional.ofNullable(switch (name.toLowerCase(Locale.ROOT)) {
            case "player", "player_name" -> player.getName();
            case "player_uuid" -> player.getUniqueId().toString();
            // Legacy colour codes are stripped, so the name reads as plain text.
            case "player_display" -> ChatColor.stripColor(player.getDisplayName());
            case "player_world" -> player.getWorld().getName();
            case "player_x" -> String.valueOf(player.getLocation().getBlockX());
            case "player_y" -> String.valueOf(player.getLocation().getBlockY());
            case "player_z" -> String.valueOf(player.getLocation().getBlockZ());
            // Rounded up, so half a heart left reads as 1 and not 0.
            case "player_health" -> String.valueOf((int) Math.ceil(player.getHealth()));
            case "player_max_health" -> maxHealth(player);
            case "player_level" -> String.valueOf(player.getLevel());
            case "player_gamemode" -> player.getGameMode().name().toLowerCase(Locale.ROOT);
            case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max_players" -> String.valueOf(Bukkit.getMaxPlayers());
            case "dialog" -> dialog;
            default -> null;
        });
    }

    /** The player's max health, rounded up; null where the server has no max-health attribute. */
    private static String maxHealth(Player player) {
        Attribute attribute = DialogHost.maxHealth();
        AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
        return instance == null ? null : String.valueOf((int) Math.ceil(instance.getValue()));
    }
}
