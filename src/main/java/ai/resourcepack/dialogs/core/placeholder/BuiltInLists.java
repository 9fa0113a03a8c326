package ai.resourcepack.dialogs.core.placeholder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** The lists a dialog can repeat over without anyone providing them. */
public final class BuiltInLists {

    private BuiltInLists() {
    }

    /**
     * The rows of a built-in list; null when no list of that name is built in.
     *
     * <p>{@code players}: the online players the viewer can see, each with {@code id} and
     * {@code text} (so an options template reads them as they are), {@code name} and {@code uuid}.</p>
     */
    public static List<Map<String, String>> rows(String name, Scope scope) {
        if (!name.toLowerCase(Locale.ROOT).equals("players")) return null;
        List<Map<String, String>> rows = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!scope.viewer.canSee(p)) continue;
            // The plain name, never the display name, which a player may have chosen.
            rows.add(Map.of("id", p.getName(), "text", p.getName(), "name", p.getName(),
                    "uuid", p.getUniqueId().toString()));
        }
        return rows;
    }
}
