package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.drawn.DialogPackets;
import ai.resourcepack.dialogs.drawn.DialogSnbt;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.Component;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;

import org.bukkit.Bukkit;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Server-facing helpers: chat, titles, sounds, command registration and
 * showing or closing dialogs.
 */
final class Platform {

    private Platform() {}

    // ----- Chat ---------------------------------------------------------------

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
        .character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    static void send(final CommandSender to, final Component message) {
        // Players get the component as rich text; other senders, such as the console, only accept
        // a string, so it is flattened to section-sign codes.
        if (to instanceof final Player p) {
            p.spigot().sendMessage(BungeeComponentSerializer.get().serialize(message));
        } else {
            to.sendMessage(LEGACY.serialize(message));
        }
    }

    static void broadcast(final Component message) {
        for (final Player p : Bukkit.getOnlinePlayers()) {
            send(p, message);
        }
        // The console receives its copy after every online player.
        send(Bukkit.getConsoleSender(), message);
    }

    static void actionBar(final Player player, final Component message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, BungeeComponentSerializer.get().serialize(message));
    }

    /** Fades in for 10 ticks, stays for 70, fades out for 20. */
    static void title(final Player player, final Component title, final Component subtitle) {
        // Times are in ticks, 20 to the second: 0.5 s fade in, 3.5 s shown, 1 s fade out.
        player.sendTitle(LEGACY.serialize(title), LEGACY.serialize(subtitle), 10, 70, 20);
    }

    // ----- Text ---------------------------------------------------------------

    static String legacy(final Component text) { return LEGACY.serialize(text); }

    /** The text without any formatting. */
    static String plain(final Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    // ----- Effects ------------------------------------------------------------

    static void sound(final Player player, final String key, final float volume, final float pitch) {
        // The sound is played at the player's own location under MASTER, so only the master volume
        // slider affects it.
        player.playSound(player.getLocation(), key, SoundCategory.MASTER, volume, pitch);
    }

    // ----- Commands -----------------------------------------------------------

    /** The server's command map, reached through reflection. */
    static CommandMap commandMap() {
        try {
            return (CommandMap) Bukkit.getServer().getClass()
                .getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach the command map", e);
        }
    }

    /** The command map's name-to-command table, or an empty map if it cannot be reached. */
    static Map<String, Command> knownCommands(final CommandMap map) {
        try {
            return (Map<String, Command>)
                map.getClass().getMethod("getKnownCommands").invoke(map);
        } catch (final ReflectiveOperationException e) {
            // Fall back to the field, searching up the class hierarchy.
            for (Class<?> c = map.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    final Field f = c.getDeclaredField("knownCommands");
                    f.setAccessible(true);
                    return (Map<String, Command>) f.get(map);
                } catch (final ReflectiveOperationException ignored) {
                    // Down a level.
                }
            }
            // The returned map is a fresh one, so entries put into it never reach the server's
            // command table.
            return new HashMap<>();
        }
    }

    // ----- Versions -----------------------------------------------------------

    /** The part of the Bukkit version before the first dash. */
    static String minecraftVersion() {
        // A version with no dash is returned whole, since split then yields a one-element array.
        return Bukkit.getBukkitVersion().split("-")[0];
    }

    // ----- Dialogs ------------------------------------------------------------

    /** Whether Spigot's own dialog API is present. */
    private static final boolean SPIGOT_DIALOGS = hasSpigotDialogs();

    private static boolean hasSpigotDialogs() {
        try {
            // Both the method and the Dialog class must resolve; a missing class raises
            // ClassNotFoundException or a LinkageError, and either counts as absent.
            Player.class.getMethod("showDialog", Class.forName("net.md_5.bungee.api.dialog.Dialog"));
            return true;
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            // Either means the API is absent.
            return false;
        }
    }

    /** Names the route used to send dialogs. */
    static String describe() {
        if (SPIGOT_DIALOGS) return "Spigot's dialog API";
        return "the server's dialog codec";
    }

    /**
     * Shows a dialog built by this plugin, through Spigot's API when present,
     * otherwise through {@link #showJson}.
     */
    static boolean showOwn(final Player player, final JsonObject dialog) {
        // Spigot's API is trusted to succeed here, so this path always reports true without a
        // fallback.
        if (SPIGOT_DIALOGS) {
            SpigotDialogs.show(player, dialog);
            return true;
        }
        return showJson(player, dialog.toString(), null);
    }

    /**
     * Tries the server's codec, then the /dialog command. If neither works, logs a
     * warning and returns false when a logger is given, otherwise throws.
     */
    static boolean showJson(final Player player, final String json, final Logger log) {
        // The codec route is tried first; only when it fails does the slower console /dialog
        // command run, so a dialog is never sent twice.
        if (DialogPackets.show(player, json)) {
            return true;
        }
        final Optional<String> inline = DialogSnbt.of(json);
        if (inline.isPresent()) {
            // Fall back to the vanilla /dialog command with the dialog inline.
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "minecraft:dialog show " + player.getUniqueId() + " " + inline.get());
        }
        final String refusal = DialogPackets.lastRefusal();
        // A refusal recorded by the codec is the more specific reason, so it wins over the generic
        // message about line breaks.
        final String why = refusal != null ? refusal :
            "the server's codec could not be reached and the dialog has text the "
            + "/dialog command cannot carry (a line break, most likely)";
        // With a logger the caller gets false and a warning; without one the failure surfaces as
        // an exception, which showOwn relies on by passing null.
        if (log != null) {
            log.warning("Could not show a dialog to " + player.getName() + ": " + why);
            return false;
        }
        throw new IllegalStateException(why);
    }

    // ----- Closing ------------------------------------------------------------

    private static final Method CLOSE = closeMethod();

    private static Method closeMethod() {
        // The first name found wins, so clearDialog is preferred when both exist.
        for (final String name : new String[]{"clearDialog", "closeDialog"}) {
            try {
                return Player.class.getMethod(name);
            } catch (final NoSuchMethodException ignored) {
                // Try the next name.
            }
        }
        return null;
    }

    static void closeDialog(final Player player) {
        // A null method, or one that throws on invoke, falls through to the vanilla clear command.
        if (CLOSE != null) {
            try {
                CLOSE.invoke(player);
                return;
            } catch (final ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the command.
            }
        }
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:dialog clear " + player.getUniqueId());
    }
}
