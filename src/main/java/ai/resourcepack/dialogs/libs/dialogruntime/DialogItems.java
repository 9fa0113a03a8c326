package ai.resourcepack.dialogs.libs.dialogruntime;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Draws item slots marked {@code "insertion":"rp:item:<container>:<slot>"} as the glyph of the
 * stack lying there for the viewer, with the held glyph before it on the slot a stack was picked
 * up from. The marked text keeps its own font, so the drawing decides which icon font it is.
 */
public final class DialogItems {
    public static final String ITEM = "rp:item:";

    /** Pictures of items from other packs: the glyph drawn for an item model, or null. */
    public interface Pictures {
        String glyph(String model);
    }

    private DialogItems() {
    }

    /** Whether the drawing reads the viewer's own slots. */
    public static boolean perPlayer(String json) {
        return json != null && json.contains(ITEM);
    }

    /**
     * The JSON with each item slot drawn. {@code icons} are the drawing's own sprites for custom
     * items, by item model; {@code pictures} may be null.
     */
    public static String fill(String json, Function<DialogSlots.Key, ItemStack> reader, DialogSlots.Key held,
                              Map<String, Integer> icons, Pictures pictures) {
        return DialogConditions.marked(json, ITEM, (slot, spec) -> {
            Optional<DialogSlots.Key> key = DialogSlots.Key.parse(spec.trim());
            ItemStack stack = key.map(reader).orElse(null);
            String text = stack == null || stack.getType().isAir() ? "" : glyph(stack, icons, pictures);
            slot.addProperty("text", key.isPresent() && key.get().equals(held) ? (char) DialogItemIcons.HELD + text : text);
            return true;
        });
    }

    /** The drawing's own sprite for the item's model, else another pack's picture, else the vanilla icon. */
    static String glyph(ItemStack stack, Map<String, Integer> icons, Pictures pictures) {
        String model = model(stack);
        if (model != null) {
            Integer sprite = icons.get(model);
            if (sprite != null) return String.valueOf((char) (DialogItemIcons.BASE + sprite));
            String picture = pictures == null ? null : pictures.glyph(model);
            if (picture != null) return picture;
        }
        // An item without an icon of its own gets the fallback glyph.
        return String.valueOf(DialogItemIcons.glyph(stack.getType().getKey().toString()));
    }

    /** The stack's item model, read reflectively: servers before 1.21.4 have none. */
    private static String model(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        try {
            if (!Boolean.TRUE.equals(meta.getClass().getMethod("hasItemModel").invoke(meta))) return null;
            Object key = meta.getClass().getMethod("getItemModel").invoke(meta);
            return key == null ? null : key.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
