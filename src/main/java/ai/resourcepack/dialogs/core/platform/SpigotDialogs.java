/*
 * Turns a dialog's wire JSON object into Spigot's dialog object tree and hands it to the player.
 * `dialog` fills one shared DialogBase with the title, escape and pause flags, after-action, body
 * list and input list, then picks the concrete dialog type and attaches its buttons. `button`,
 * `action`, `body` and `input` each convert one sub-object. All fields are read through the small
 * `str`, `bool`, `integer`, `number` and `arr` readers, which turn an absent key into a fallback
 * or null. Nothing is kept between calls.
 */
package ai.resourcepack.dialogs.core.platform;

import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.dialog.ConfirmationDialog;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.dialog.DialogBase;
import net.md_5.bungee.api.dialog.MultiActionDialog;
import net.md_5.bungee.api.dialog.NoticeDialog;
import net.md_5.bungee.api.dialog.ServerLinksDialog;
import net.md_5.bungee.api.dialog.action.Action;
import net.md_5.bungee.api.dialog.action.ActionButton;
import net.md_5.bungee.api.dialog.action.CustomClickAction;
import net.md_5.bungee.api.dialog.action.StaticAction;
import net.md_5.bungee.api.dialog.body.DialogBody;
import net.md_5.bungee.api.dialog.body.PlainMessageBody;
import net.md_5.bungee.api.dialog.input.BooleanInput;
import net.md_5.bungee.api.dialog.input.DialogInput;
import net.md_5.bungee.api.dialog.input.InputOption;
import net.md_5.bungee.api.dialog.input.NumberRangeInput;
import net.md_5.bungee.api.dialog.input.SingleOptionInput;
import net.md_5.bungee.api.dialog.input.TextInput;

import org.bukkit.entity.Player;

/**
 * Builds a dialog from its wire JSON with Spigot's dialog API and shows it.
 *
 * <p>This is the branch {@link Platform} takes when {@code Player} carries {@code showDialog}. It
 * carries the notice, confirmation, multi-action and server-links dialog types; plain-message and
 * item bodies; boolean, number-range, single-option and text inputs; and {@code open_url},
 * {@code copy_to_clipboard}, {@code suggest_command} and {@code dynamic/custom} clicks. Any other
 * click kind is refused with an {@link IllegalArgumentException}.
 */
final class SpigotDialogs {
	private SpigotDialogs() {}

	/**
	 * Platform calls this only after detecting `Player#showDialog`. Conversion failures propagate
	 * unchanged, such as an IllegalArgumentException for an unknown click kind or a Gson exception
	 * for a field of the wrong JSON type.
	 */
	static void show(final Player player, final JsonObject json) {
		player.showDialog(dialog(json));
	}

	static Dialog dialog(final JsonObject json) {
		// A missing title becomes empty text through `text`, not an error.
		final DialogBase base = new DialogBase(text(json.get("title")));
		if (json.has("external_title")) base.externalTitle(text(json.get("external_title")));
		// An absent key passes null here rather than false, so the flag is left unset.
		base.canCloseWithEscape(bool(json, "can_close_with_escape"));
		base.pause(bool(json, "pause"));
		// Any value other than `none` or `wait_for_response` maps to CLOSE. This includes an
		// absent key, which falls back to `close`, and a misspelled one.
		base.afterAction(switch (str(json, "after_action", "close")) {
			case "none" -> DialogBase.AfterAction.NONE;
			case "wait_for_response" -> DialogBase.AfterAction.WAIT_FOR_RESPONSE;
			default -> DialogBase.AfterAction.CLOSE;
		});

		final List<DialogBody> body = new ArrayList<>();
		// Each element must be a JSON object; `getAsJsonObject` throws IllegalStateException for
		// anything else.
		for (final JsonElement b : arr(json, "body")) body.add(body(b.getAsJsonObject()));
		base.body(body);

		final List<DialogInput> inputs = new ArrayList<>();
		for (final JsonElement i : arr(json, "inputs")) inputs.add(input(i.getAsJsonObject()));
		base.inputs(inputs);

		// Dialog types must carry the `minecraft:` prefix here, unlike click kinds in `action`.
		return switch (str(json, "type", "minecraft:notice")) {
			// Both `yes` and `no` are required here; only `exit_action` and `action` are checked
			// with `has` before use.
			case "minecraft:confirmation" -> new ConfirmationDialog(base,
					button(json.getAsJsonObject("yes")), button(json.getAsJsonObject("no")));
			case "minecraft:multi_action" -> {
				final List<ActionButton> actions = new ArrayList<>();
				for (final JsonElement a : arr(json, "actions")) actions.add(button(a.getAsJsonObject()));
				// A missing `columns` passes null, and a missing `exit_action` gives a null exit
				// button.
				yield new MultiActionDialog(base, actions, integer(json, "columns"),
						json.has("exit_action") ? button(json.getAsJsonObject("exit_action")) : null);
			}
			case "minecraft:server_links" -> new ServerLinksDialog(base,
					json.has("exit_action") ? button(json.getAsJsonObject("exit_action")) : null,
					integer(json, "columns"), integer(json, "button_width"));
			// Reached for an absent type and for any unrecognised type, so both become notice
			// dialogs.
			default -> json.has("action") ? new NoticeDialog(base, button(json.getAsJsonObject("action")))
					: new NoticeDialog(base);
		};
	}

	private static ActionButton button(final JsonObject json) {
		// A button without an `action` key gets a null action.
		final ActionButton b = new ActionButton(text(json.get("label")),
				json.has("action") ? action(json.getAsJsonObject("action")) : null);
		if (json.has("tooltip")) b.tooltip(text(json.get("tooltip")));
		if (json.has("width")) b.width(json.get("width").getAsInt());
		return b;
	}

	/** Builds a click action; the {@code minecraft:} prefix of its type is optional. */
	private static Action action(final JsonObject json) {
		// The prefix is stripped, so `minecraft:open_url` and `open_url` both become `open_url`.
		// An absent type gives an empty kind, which falls to the default and throws.
		String kind = str(json, "type", "");
		if (kind.startsWith("minecraft:")) kind = kind.substring("minecraft:".length());
		return switch (kind) {
			case "open_url" -> new StaticAction(new ClickEvent(ClickEvent.Action.OPEN_URL, str(json, "url", "")));
			case "copy_to_clipboard" -> new StaticAction(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, str(json, "value", "")));
			case "suggest_command" -> new StaticAction(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, str(json, "command", "")));
			case "dynamic/custom" -> {
				final CustomClickAction custom = new CustomClickAction(str(json, "id", ""));
				// `additions` is handed over as the raw JSON element, unconverted.
				if (json.has("additions")) custom.additions(json.get("additions"));
				yield custom;
			}
			default -> throw new IllegalArgumentException("SpigotDialogs cannot carry a " + kind + " action");
		};
	}

	private static DialogBody body(final JsonObject json) {
		// Only the exact `minecraft:item` type builds an item body; an absent or other type is
		// read as a plain message.
		if ("minecraft:item".equals(str(json, "type", ""))) {
			final ItemBody b = new ItemBody();
			b.item = json.getAsJsonObject("item");
			if (json.has("description")) {
				final JsonObject d = json.getAsJsonObject("description");
				// The nested description reads its own `contents` and `width`, not the item
				// body's.
				b.description = new PlainMessageBody(text(d.get("contents")), integer(d, "width"));
			}
			b.showDecorations = bool(json, "show_decorations");
			b.showTooltip = bool(json, "show_tooltip");
			b.width = integer(json, "width");
			b.height = integer(json, "height");
			return b;
		}
		return new PlainMessageBody(text(json.get("contents")), integer(json, "width"));
	}

	private static DialogInput input(final JsonObject json) {
		final String key = str(json, "key", "");
		final BaseComponent label = text(json.get("label"));
		// Unlike dialog types, an absent or unknown input type falls through to a text input.
		return switch (str(json, "type", "")) {
			case "minecraft:boolean" -> new BooleanInput(key, label,
					bool(json, "initial"), str(json, "on_true", "true"), str(json, "on_false", "false"));
			case "minecraft:number_range" -> {
				final NumberRangeInput n = new NumberRangeInput(key, label,
						json.get("start").getAsFloat(), json.get("end").getAsFloat());
				n.width(integer(json, "width"));
				// When `label_format` is absent, `options.generic_value` is passed.
				n.labelFormat(str(json, "label_format", "options.generic_value"));
				n.step(number(json, "step"));
				n.initial(number(json, "initial"));
				yield n;
			}
			case "minecraft:single_option" -> {
				final List<InputOption> options = new ArrayList<>();
				for (final JsonElement o : arr(json, "options")) {
					final JsonObject opt = o.getAsJsonObject();
					options.add(new InputOption(str(opt, "id", ""),
							opt.has("display") ? text(opt.get("display")) : null, bool(opt, "initial")));
				}
				yield new SingleOptionInput(key, integer(json, "width"), label, bool(json, "label_visible"), options);
			}
			default -> {
				TextInput.Multiline multiline = null;
				if (json.has("multiline")) {
					final JsonObject m = json.getAsJsonObject("multiline");
					multiline = new TextInput.Multiline(integer(m, "max_lines"), integer(m, "height"));
				}
				yield new TextInput(key, integer(json, "width"), label, bool(json, "label_visible"),
						str(json, "initial", ""), integer(json, "max_length"), multiline);
			}
		};
	}

	/** Converts JSON text to a single component; missing or null text becomes empty. */
	private static BaseComponent text(final JsonElement json) {
		if (json == null || json.isJsonNull()) return new TextComponent("");
		// The JSON goes through Adventure's Gson deserializer and then out as a BungeeCord
		// component array.
		final BaseComponent[] parts = BungeeComponentSerializer.get()
				.serialize(GsonComponentSerializer.gson().deserializeFromTree(json));
		// One part is returned as is; several, say three, are wrapped as children of an empty
		// parent TextComponent, so callers always get one component.
		return parts.length == 1 ? parts[0] : new TextComponent(parts);
	}

	private static JsonArray arr(final JsonObject o, final String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String str(final JsonObject o, final String key, final String fallback) {
		// A present key that holds a number is returned as its string form, so 2 becomes "2".
		return o.has(key) ? o.get(key).getAsString() : fallback;
	}

	private static Boolean bool(final JsonObject o, final String key) {
		// Boxed null, not false, is returned for an absent key so callers can leave optional
		// settings unset.
		return o.has(key) ? o.get(key).getAsBoolean() : null;
	}

	private static Integer integer(final JsonObject o, final String key) {
		return o.has(key) ? o.get(key).getAsInt() : null;
	}

	private static Float number(final JsonObject o, final String key) {
		return o.has(key) ? o.get(key).getAsFloat() : null;
	}

	/** A {@code minecraft:item} body, serialized from these fields; {@code item} is kept as raw JSON. */
	static final class ItemBody extends DialogBody {
		/**
		 * The item is kept as the JSON object given, so it is written back out as that JSON.
		 */
		JsonObject item;
		PlainMessageBody description;
		/**
		 * The annotation gives the snake_case key when Gson serializes this body.
		 */
		@SerializedName("show_decorations") Boolean showDecorations;
		@SerializedName("show_tooltip") Boolean showTooltip;
		Integer width;
		Integer height;

		ItemBody() {
			// The type string is passed to DialogBody, which the item body is serialized with.
			super("minecraft:item");
		}
	}
}
