package ai.resourcepack.dialogs.core;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The plain shapes a dialog is read into: one dialog as it stands written down, still with the
 * choices, conditions and player references in place rather than worked out.
 */
final class Defs {

    /**
     * Only a holder for the nested types; never made.
     */
    private Defs() {}

    /** What kind of dialog this is. */
    enum Type {
        /**
         * The order of these constants is not relied on by the code shown here; lookups go by
         * name.
         */
        AUTO,
        NOTICE,
        CONFIRMATION,
        MULTI_ACTION,
        LINKS
    }

    /** What happens to the dialog once a press has gone through: closed, left up, or waiting for the answer. */
    enum After {
        CLOSE,
        NONE,
        WAIT_FOR_RESPONSE;

        /**
         * The lowercase enum name is the form written into dialog json, so WAIT_FOR_RESPONSE comes
         * out as "wait_for_response".
         */
        String json() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The list a body part or an option is repeated over, how many rows to a page, and the most kept at all. */
    record ForEach(String list, String alias, int perPage, int limit) {}

    /**
     * One dialog as it stands written down, still with conditions, repeats and player references in
     * place rather than worked out.
     */
    record DialogDef(String id, String namespace, String source, String title, String externalTitle, Type type,
            int columns, boolean escape, boolean pause, After after, List<BodyDef> body, List<InputDef> inputs,
            List<ButtonDef> buttons, ButtonDef exit, Map<String, List<Map<String, String>>> lists, String command,
            List<String> aliases, String permission, List<String> args, String ifMissing, String json,
            Map<String, String> defaults) {}

    /** A text body part or an item body part. */
    enum BodyKind {
        TEXT,
        ITEM
    }

    /**
     * A body part as it came off the disk, still holding any condition and any repeat over a list,
     * for the draw to work out.
     */
    record BodyDef(BodyKind kind, String text, int width, String item, String head, String name, List<String> lore,
            String model, int amount, boolean glow, boolean tooltip, boolean decorations, int itemWidth, int itemHeight, String description,
            String condition, ForEach forEach) {}

    /** Which kind of input this is: free text, a pick between options, a yes or no, or a slider. */
    enum InputKind {
        TEXT,
        OPTIONS,
        TOGGLE,
        SLIDER
    }

    /** One choice, its id, its words and whether it is the initial one. */
    record OptionDef(String id, String text, String initial) {}

    /** An input the player types or picks, its kind, its words, and how long or what shape the thing given in it may take. */
    record InputDef(String key, InputKind kind, String label, boolean labelVisible, int width, String initial,
            int maxLength, int lines, int height, List<OptionDef> options, ForEach optionsForEach, OptionDef optionTemplate,
            String onTrue, String onFalse, float min, float max, Float step, String format, boolean required, int minLength,
            String pattern, String error, String condition) {}

    /**
     * A button as the disk set it down, its caption, tooltip and actions, still holding any condition
     * and any repeat over a list.
     */
    record ButtonDef(String id, String label, String tooltip, int width, String permission, String condition,
            ForEach forEach, List<String> actions, boolean validate) {}

}
