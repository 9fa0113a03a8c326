package ai.resourcepack.dialogs.core.yaml;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Typed definitions parsed from the dialog YAML.
 */
public final class Defs {
	private Defs() {}

	public enum Type { AUTO, NOTICE, CONFIRMATION, MULTI_ACTION, LINKS }

	public enum After {
		CLOSE, NONE, WAIT_FOR_RESPONSE,
		/** Sent to the game as {@code none}, yet still awaits an answer. */
		SEAMLESS;

		/**
		 * The game knows no seamless, so it is sent as none and the server does the waiting.
		 */
		String json() { return this == SEAMLESS ? "none" : name().toLowerCase(Locale.ROOT); }

		/** Whether the server waits for the player's answer. */
		public boolean awaitsAnswer() { return this == WAIT_FOR_RESPONSE || this == SEAMLESS; }

		public static After parse(String s) {
			if (s == null) return null;
			// Case, spaces around the value and '-' against '_' are ignored, so
			// "Wait-For-Response" reads as WAIT_FOR_RESPONSE; an unknown word gives null.
			return switch (s.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
				case "close" -> CLOSE;
				case "none", "stay" -> NONE;
				case "wait", "wait_for_response" -> WAIT_FOR_RESPONSE;
				case "seamless" -> SEAMLESS;
				default -> null;
			};
		}
	}

	record ForEach(String list, String alias, int perPage, int limit) {}

	public record DialogDef(
			String id, String namespace, String source, String title, String externalTitle, Type type,
			int columns, boolean escape, boolean pause, After after, List<BodyDef> body,
			List<InputDef> inputs, List<ButtonDef> buttons, ButtonDef exit,
			Map<String, List<Map<String, String>>> lists,
			String command, List<String> aliases, String permission, List<String> args,
			String ifMissing, String json, Map<String, String> defaults, QuickAction quick,
			boolean hideButton) {}

	/**
	 * A dialog on the Quick Actions key (G).
	 *
	 * @param launcher always put a launcher on the key, never the dialog itself
	 * @param label what the dialog is called on the key. Without it the key shows
	 *              the dialog's external title, or else its title.
	 */
	public record QuickAction(boolean launcher, String label) {}

	enum BodyKind { TEXT, ITEM }

	record BodyDef(
			BodyKind kind, String text, int width,
			String item, String head, String name, List<String> lore, String model,
			ModelData modelData, int amount, boolean glow, boolean tooltip,
			boolean decorations, int itemWidth, int itemHeight,
			String description, String condition, ForEach forEach) {}

	/**
	 * Values for {@code minecraft:custom_model_data}.
	 *
	 * <p>Each entry is text filled in from placeholders; an entry that does not read as
	 * its list's kind is skipped. A colour is {@code "#RRGGBB"} or a plain integer.
	 *
	 * <p>{@code auto} reads a number as a float, {@code true}/{@code false} as a flag,
	 * and anything else that is not empty as a string.
	 */
	record ModelData(List<String> auto, List<String> floats, List<String> flags,
			List<String> strings, List<String> colors) {
		/**
		 * Shared empty value; json on it gives null.
		 */
		static final ModelData NONE = new ModelData(List.of(), List.of(), List.of(), List.of(), List.of());

		/**
		 * Order inside each kind is kept; auto entries land in front of the entries of their own
		 * kind, e.g. auto ["1", "x"] with floats ["2"] gives floats [1.0, 2.0] and strings ["x"].
		 */
		JsonObject json(UnaryOperator<String> fill) {
			JsonArray f = new JsonArray(), b = new JsonArray(), s = new JsonArray(), c = new JsonArray();
			for (String raw : auto) {
				String v = fill.apply(raw).trim();
				Double n = number(v);
				if (n != null) { f.add(n); continue; }
				if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) { b.add(Boolean.parseBoolean(v)); continue; }
				// An entry that fills to empty or blank is dropped rather than sent as an empty
				// string.
				if (!v.isEmpty()) s.add(v);
			}
			for (String raw : floats) {
				Double n = number(fill.apply(raw).trim());
				if (n != null) f.add(n);
			}
			for (String raw : flags) {
				String v = fill.apply(raw).trim();
				if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) b.add(Boolean.parseBoolean(v));
			}
			for (String raw : strings) {
				// Strings are not trimmed, so spaces that placeholders fill in are kept; an entry
				// empty after filling is dropped.
				String v = fill.apply(raw);
				if (!v.isEmpty()) s.add(v);
			}
			for (String raw : colors) {
				Integer rgb = color(fill.apply(raw).trim());
				if (rgb != null) c.add(rgb);
			}
			JsonObject out = new JsonObject();
			if (!f.isEmpty()) out.add("floats", f);
			if (!b.isEmpty()) out.add("flags", b);
			if (!s.isEmpty()) out.add("strings", s);
			if (!c.isEmpty()) out.add("colors", c);
			// Null rather than an empty object, so the component can be left off when nothing
			// reads.
			return out.isEmpty() ? null : out;
		}

		// NaN and the infinities parse as numbers, but they are not valid JSON.
		private static Double number(String v) {
			if (v.isEmpty()) return null;
			try {
				double d = Double.parseDouble(v);
				return Double.isFinite(d) ? d : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		private static Integer color(String v) {
			try {
				// "#" is read only with exactly six hex digits; "#FF0000" gives 16711680, while
				// "#FFF" falls through to parseInt and fails.
				int rgb = v.startsWith("#") && v.length() == 7
						? Integer.parseInt(v.substring(1), 16) : Integer.parseInt(v);
				// Negative numbers and anything above 0xFFFFFF are dropped.
				return rgb >= 0 && rgb <= 0xFFFFFF ? rgb : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	public enum InputKind { TEXT, OPTIONS, TOGGLE, SLIDER }

	record OptionDef(String id, String text, String initial) {}

	public record InputDef(
			String key, InputKind kind, String label, boolean labelVisible, int width,
			String initial, int maxLength, int lines, int height,
			List<OptionDef> options, ForEach optionsForEach, OptionDef optionTemplate,
			String onTrue, String onFalse, float min, float max, Float step, String format,
			boolean required, int minLength, String pattern, String error, String condition) {}

	public record ButtonDef(
			String id, String label, String tooltip, int width, String permission, String condition,
			ForEach forEach, List<String> actions, boolean validate) {}
}
