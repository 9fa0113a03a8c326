package ai.resourcepack.dialogs.api;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/** Supplies the rows of a dynamic list, one map of column values per row. */
@FunctionalInterface
public interface ListProvider {
    /**
     * Each map is one row; a clicked button reads its own row through ClickContext.row().
     */
    List<Map<String, String>> rows(Player viewer, DialogContext context);
}
