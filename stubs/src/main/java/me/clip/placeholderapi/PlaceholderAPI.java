// Stand-in for PlaceholderAPI's static entry point (me.clip.placeholderapi.PlaceholderAPI, an
// outside plug-in not served here): resolves a few %player_...% placeholders from the player, and
// leaves every other placeholder as written, as PlaceholderAPI does without the expansion.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%player_([a-z_]+)%");

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || player == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = value(player, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    /** One player placeholder's value; null when it is none of the known ones. */
    private static String value(OfflinePlayer player, String name) {
        Player online = player.getPlayer();
        return switch (name) {
            case "name" -> player.getName();
            case "uuid" -> player.getUniqueId().toString();
            case "online" -> player.isOnline() ? "yes" : "no";
            case "displayname" -> online == null ? null : online.getDisplayName();
            case "level" -> online == null ? null : String.valueOf(online.getLevel());
            case "gamemode" -> online == null ? null : online.getGameMode().name().toLowerCase(Locale.ROOT);
            case "world" -> online == null || online.getWorld() == null ? null : online.getWorld().getName();
            default -> null;
        };
    }
}
