package ai.resourcepack.dialogs.core.platform;

import ai.resourcepack.dialogs.libs.common.scheduler.Tasks;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogPackets;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogSnbt;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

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
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Server-facing helpers: sending messages, titles and sounds, reaching the command map, reading the
 * Minecraft version, and showing or closing dialogs.
 *
 * <p>Dialog display is chosen by which API the server exposes, detected once:
 * <ol>
 *   <li>{@linkplain SpigotDialogs Spigot's own} dialog API, if {@code Player#showDialog} exists.
 *   <li>Otherwise the server's dialog codec via {@link DialogPackets}, falling back to the
 *       {@code /dialog show} command with the dialog written as SNBT (see {@link DialogSnbt}).
 * </ol>
 */
public final class Platform {
	private Platform() {}

	/** Legacy renderer for coloured user messages. */
	private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
			.character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

	// ---- send paths ----------------------------------------------------------------------------

	/** Sends a message to a command sender, keeping colour when it is a player (Spigot API). */
	public static void send(final CommandSender to, final Component message) {
		if (to instanceof Player p) {
			p.spigot().sendMessage(BungeeComponentSerializer.get().serialize(message));
		} else {
			to.sendMessage(LEGACY.serialize(message));
		}
	}

	/** Broadcasts a colored message: every online player's chat plus the console. */
	public static void broadcast(final Component message) {
		for (final Player p : Bukkit.getOnlinePlayers()) {
			send(p, message);
		}
		send(Bukkit.getConsoleSender(), message); // console is not "online" yet must see broadcasts
	}

	/** Sends an action-bar message (Spigot chat channel). */
	public static void actionBar(final Player player, final Component message) {
		player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
				BungeeComponentSerializer.get().serialize(message));
	}

	/** Shows a title/subtitle as legacy strings. */
	public static void title(final Player player, final Component title, final Component subtitle) {
		player.sendTitle(LEGACY.serialize(title), LEGACY.serialize(subtitle), 10, 70, 20);
	}

	/** Renders a component to a legacy ({@code §}-coded) string for Bukkit string APIs. */
	public static String legacy(final Component text) {
		return LEGACY.serialize(text);
	}

	/** Renders a component to a plain string with formatting and colour stripped. */
	public static String plain(final Component text) {
		return PlainTextComponentSerializer.plainText().serialize(text);
	}

	/** Plays a sound by its resource key to the player, in the master category. */
	public static void sound(final Player player, final String key, final float volume, final float pitch) {
		player.playSound(player.getLocation(), key, SoundCategory.MASTER, volume, pitch);
	}

	/** Reaches the server's {@link CommandMap} reflectively. */
	public static CommandMap commandMap() {
		try {
			// getCommandMap is looked up on the runtime server class, so a server whose class has
			// no such public method ends here with an IllegalStateException rather than a null
			// map.
			return (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("cannot reach the command map", e);
		}
	}

	/** Reads the live command registry, which {@link CommandMap} itself does not promise to expose. */
	@SuppressWarnings("unchecked")
	public static Map<String, Command> knownCommands(final CommandMap map) {
		try {
			// The accessor is tried first; only if it is missing or throws reflectively does the
			// field walk below run.
			return (Map<String, Command>) map.getClass().getMethod("getKnownCommands").invoke(map);
		} catch (final ReflectiveOperationException e) {
			// Field fallback for a map that hides the accessor. The walk climbs superclasses because getDeclaredField sees only fields declared on
			// that exact class, not inherited ones.
			for (Class<?> c = map.getClass(); c != null; c = c.getSuperclass()) {
				try {
					final Field f = c.getDeclaredField("knownCommands");
					f.setAccessible(true);
					return (Map<String, Command>) f.get(map);
				} catch (final ReflectiveOperationException ignored) {
					// move up the class chain
				}
			}
			// When neither the accessor nor any knownCommands field is found, callers get a fresh
			// empty map, so changes made to it never reach the server.
			return new HashMap<>();
		}
	}

	// ---- version facts -------------------------------------------------------------------------

	/**
	 * The Minecraft version, leading digits and dots only ({@code 1.21.11-R0.1-SNAPSHOT}
	 * -> {@code 1.21.11}).
	 */
	public static String minecraftVersion() {
		return leadingVersion(Bukkit.getBukkitVersion());
	}

	/**
	 * The leading run of digits and dots of a raw version string, with any trailing dots trimmed;
	 * empty for {@code null}.
	 */
	public static String leadingVersion(final String raw) {
		if (raw == null) return "";
		// Example: "1.21.11-R0.1-SNAPSHOT" stops at '-', giving "1.21.11"; "1.21." is trimmed to
		// "1.21"; a raw string starting with a letter gives "".
		int end = 0;
		while (end < raw.length() && (Character.isDigit(raw.charAt(end)) || raw.charAt(end) == '.')) end++;
		String out = raw.substring(0, end);
		while (out.endsWith(".")) out = out.substring(0, out.length() - 1);
		return out;
	}

	/** The Minecraft version numerically as {major, minor, patch}; missing parts stay 0. */
	public static int[] minecraftVersionNumbers() {
		// An empty version splits to one empty part, which fails to parse, so the result stays {0,
		// 0, 0}.
		final String[] parts = minecraftVersion().split("[.]");
		final int[] out = new int[3];
		for (int i = 0; i < out.length && i < parts.length; i++) {
			try {
				out[i] = Integer.parseInt(parts[i]);
			} catch (final NumberFormatException e) {
				// Parsing stops at the first bad part, so every later part stays 0 even if it
				// would parse.
				break;
			}
		}
		return out;
	}

	// ---- Dialog display ------------------------------------------------------------------------

	/** True when this server's Spigot dialog API exists. */
	private static final boolean SPIGOT_DIALOGS = hasSpigotDialogs();

	/**
	 * Both the method and the Bungee dialog class must resolve; LinkageError is caught too, so a
	 * missing or broken class reports false instead of failing class initialisation.
	 */
	private static boolean hasSpigotDialogs() {
		try {
			Player.class.getMethod("showDialog",
					Class.forName("net.md_5.bungee.api.dialog.Dialog"));
			return true;
		} catch (final ReflectiveOperationException | LinkageError e) {
			return false;
		}
	}

	/** Names the dialog route this server uses. */
	public static String describe() {
		return SPIGOT_DIALOGS ? "Spigot's dialog API" : "the server's dialog codec";
	}

	/**
	 * Shows a dialog built from JSON through the detected route; the codec route passes a null
	 * logger, so a refusal there throws rather than returning false.
	 */
	public static boolean showOwn(final Player player, final JsonObject json) {
		if (SPIGOT_DIALOGS) {
			SpigotDialogs.show(player, json);
			return true;
		}
		return showJson(player, json.toString(), null);
	}

	/**
	 * Shows a dialog given as wire JSON: through the server's codec first, otherwise through
	 * {@code /dialog show} with the dialog as SNBT. A dialog that cannot be carried fails rather than
	 * showing something else.
	 *
	 * @return {@code true} when shown; {@code false} when it failed and {@code log} received the reason
	 * @throws IllegalStateException when it failed and {@code log} is {@code null}
	 */
	public static boolean showJson(final Player player, final String json, final Logger log) {
		if (DialogPackets.show(player, json)) return true;
		// A reason the packet path handed back is used as is; otherwise try the command.
		final String packetRefusal = DialogPackets.lastRefusal();
		final String refusal;
		// A non-null refusal means the packet path reached the codec and rejected the dialog, so
		// the command is not tried, since it would be rejected the same way.
		if (packetRefusal != null) {
			refusal = packetRefusal;
		} else {
			final Optional<String> snbt = DialogSnbt.of(json);
			if (snbt.isEmpty()) {
				refusal = "the server's codec could not be reached and the dialog has text the /dialog command cannot carry (a line break, most likely)";
			} else {
				final String why = dialogCommand(player, "show @s " + snbt.get());
				// A null reason also covers the scheduled case, so true here can mean "queued"
				// rather than "shown".
				if (why == null) return true;
				refusal = why;
			}
		}
		final String why = explain(refusal);
		if (log != null) {
			log.warning("Could not show a dialog to " + player.getName() + ": " + why);
			return false;
		}
		throw new IllegalStateException(why);
	}

	/**
	 * Runs {@code /dialog rest} from the console, executed as the player. When not on the global
	 * thread it is scheduled there instead, and any failure is logged when it runs.
	 *
	 * @return {@code null} when the server ran it (or it was scheduled), otherwise why it did not
	 */
	private static String dialogCommand(final Player player, final String rest) {
		// Running from the console with "execute as" targets the player without needing the
		// player's own permission for /dialog.
		final String command = "minecraft:execute as " + player.getUniqueId() + " run minecraft:dialog " + rest;
		// Off the global thread, the command is queued and the caller is told it succeeded; a
		// failure then only reaches the server log.
		if (!Tasks.global()) {
			Tasks.global(JavaPlugin.getProvidingPlugin(Platform.class), () -> {
				try {
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
				} catch (final RuntimeException e) {
					// Only the first word of rest, the subcommand such as "show" or "clear", is
					// logged, so the SNBT payload stays out of the log.
					Bukkit.getLogger().warning("[DialogEngine] /dialog " + rest.split(" ")[0] + " for "
							+ player.getName() + " failed: " + e.getMessage());
				}
			});
			return null;
		}
		try {
			return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command) ? null
					: "the server did not run /dialog";
		} catch (final RuntimeException e) {
			// Report the root cause's message, capped at 300 characters.
			Throwable root = e;
			while (root.getCause() != null && root.getCause() != root) root = root.getCause();
			final String why = root.getMessage() == null ? root.getClass().getSimpleName() : root.getMessage();
			// Example: a 450-character message becomes its first 300 characters followed by one
			// ellipsis character.
			return why.length() > 300 ? why.substring(0, 300) + "…" : why;
		}
	}

	/** When a refusal names a missing dialog key, explains that a click leading to it made the game
	 *  refuse the whole dialog. */
	private static String explain(final String why) {
		final int at = why.indexOf("ResourceKey[minecraft:dialog / ");
		if (at < 0) return why;
		// With no closing ']' the id is left empty, while the original message is still kept in
		// full.
		final int end = why.indexOf(']', at);
		final String id = end < 0 ? "" : why.substring(at + "ResourceKey[minecraft:dialog / ".length(), end);
		return why + " (a click in it opens the dialog " + id
				+ ", which this server does not have, and the game refuses the whole dialog over one such"
				+ " click: point it at one of Dialog Engine's dialogs, or take it out)";
	}

	// ---- closing -------------------------------------------------------------------------------

	/** The first existing no-argument dialog-closing method on {@code Player}, or {@code null}. */
	private static final Method CLOSE = closeMethod();

	private static Method closeMethod() {
		// Names are tried in this order, so a Player type that has both uses clearDialog.
		for (final String name : new String[] { "clearDialog", "closeDialog" }) {
			try {
				return Player.class.getMethod(name);
			} catch (final NoSuchMethodException e) {
				// try the next name
			}
		}
		return null;
	}

	/** Closes whatever inventory screen the player has open, ignoring runtime failures. */
	public static void closeScreen(final Player player) {
		try {
			player.closeInventory();
		} catch (final RuntimeException ignored) {
			// nothing to do
		}
	}

	/**
	 * Closes an open dialog through the API method when there is one, otherwise through
	 * {@code /dialog clear}.
	 */
	public static void closeDialog(final Player player) {
		if (CLOSE != null) {
			try {
				// Any failure of the API call falls through to /dialog clear rather than leaving
				// the dialog open.
				CLOSE.invoke(player);
				return;
			} catch (final ReflectiveOperationException | RuntimeException e) {
				// fall back to the command
			}
		}
		// The reason returned by dialogCommand is dropped, so a failed /dialog clear passes
		// without notice.
		dialogCommand(player, "clear @s");
	}
}
