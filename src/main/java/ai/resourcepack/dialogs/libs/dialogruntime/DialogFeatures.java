package ai.resourcepack.dialogs.libs.dialogruntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Names of the dialog features a runtime can support, and a check for which of a dialog's
 * required features are not supported.
 */
public final class DialogFeatures {

    private DialogFeatures() {
    }

    public static final String CONDITIONS = "conditions", SORT = "sort", SCROLL = "scroll",
            BARS = "bars", VERTICAL_BARS = "vertical-bars", SLOTS = "slots",
            SLOT_MOVES = "slot-moves", HEADS = "heads", ROWS = "rows", GLYPHS = "glyphs";
    /** The drawing features. */
    public static final Set<String> DRAWING = Set.of(
            CONDITIONS, SORT, SCROLL, BARS, VERTICAL_BARS, SLOTS, SLOT_MOVES, HEADS, ROWS, GLYPHS);
    public static final String ICONS = "icons";
    public static final String PAGES = "pages";
    public static final String CONSOLE = "console";
    public static final String RUN = "run";
    public static final String SETTINGS = "settings";
    public static final String CLOSE_AFTER_CLICK = "close-after-click";
    public static final String QUICK_ACTION = "quick-action";

    /**
     * The features in {@code requires} that {@code supported} lacks, sorted and without duplicates;
     * null and blank names are ignored. Empty means nothing is missing.
     */
    public static List<String> missing(Collection<String> requires, Collection<String> supported) {
        // A null supported set is used only after this check; non-empty requires with null
        // supported throws.
        if (requires == null || requires.isEmpty()) {
            return List.of();
        }
        // The TreeSet both removes duplicates and sorts the names naturally, so results are stable
        // across calls.
        Set<String> out = new TreeSet<>();
        for (String need : requires) {
            if (need != null && !need.isBlank() && !supported.contains(need)) {
                out.add(need);
            }
        }
        return new ArrayList<>(out);
    }
}
