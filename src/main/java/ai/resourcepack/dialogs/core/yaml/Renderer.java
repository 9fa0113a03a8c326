package ai.resourcepack.dialogs.core.yaml;

import ai.resourcepack.dialogs.api.event.DialogCloseEvent;
import ai.resourcepack.dialogs.core.Engine;
import ai.resourcepack.dialogs.core.Session;
import ai.resourcepack.dialogs.core.click.Clicks;
import ai.resourcepack.dialogs.core.placeholder.Conditions;
import ai.resourcepack.dialogs.core.placeholder.Scope;
import ai.resourcepack.dialogs.core.placeholder.Text;
import ai.resourcepack.dialogs.core.platform.Platform;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogHiddenButton;
import ai.resourcepack.dialogs.libs.dialogruntime.DialogPackets;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Draws a dialog definition into the dialog JSON sent to the client.
 */
public final class Renderer {

    private final Engine engine;

    public Renderer(final Engine engine) {
        this.engine = engine;
    }

    /** The wire dialog, plus what the click handler needs to map values. */
    public record Drawn(JsonObject dialog, List<Defs.InputDef> inputs,
                        // input key -> option value -> display label
                        Map<String, Map<String, String>> optionLabels,
                        Defs.After after) {
    }

    /**
     * Build the dialog for {@code viewer}. Reads and mutates
     * {@code session} (paging fills it).
     *
     * @param drawing the drawing generation every click token bound into the
     *                returned dialog is tied to
     */
    public Drawn draw(final Defs.DialogDef def, final Session session,
                      final Player viewer, final long drawing) {
        final Scope base = new Scope(engine, viewer, def.id(), session.values,
                session.untrusted, null, null);

        // Paging is decided once per drawing, and rows are cached for it.
        final Map<String, List<Map<String, String>>> rowCache = new HashMap<>();
        // Paging runs before the body and buttons are expanded, because expand reads the clamped
        // "page" it writes into the session; the shared cache means the paged list is fetched once
        // for both.
        paging(def, base, session, rowCache);

        final JsonArray body = new JsonArray();
        final String error = session.values.get("error");
        // If any body text mentions {error itself, the generic validation line is not added, so
        // the message is not shown twice.
        final boolean printsOwnError = def.body().stream().anyMatch(b -> b.text() != null && b.text().contains("{error"));
        if (error != null && !error.isEmpty() && !printsOwnError) {
            // The validation line uses a fixed width of 300.
            body.add(plain(Text.json(engine.validationFormat(), base), 300));
        }
        for (final Defs.BodyDef b : def.body()) {
            for (final Scope s : expand(b.forEach(), base, rowCache)) {
                if (!Conditions.test(b.condition(), s)) continue;
                final JsonObject part = body(b, s);
                if (part != null) body.add(part);
            }
        }

        final JsonArray inputs = new JsonArray();
        final List<Defs.InputDef> collectable = new ArrayList<>();
        final Map<String, Map<String, String>> optionLabels = new HashMap<>();
        for (final Defs.InputDef in : def.inputs()) {
            if (!Conditions.test(in.condition(), base)) continue;
            final JsonObject built = input(in, base, session, rowCache, optionLabels);
            if (built == null) continue;
            inputs.add(built);
            collectable.add(in);
        }

        final List<JsonObject> rowButtons = new ArrayList<>();
        for (final Defs.ButtonDef b : def.buttons()) {
            for (final Scope s : expand(b.forEach(), base, rowCache)) {
                // The permission check sits inside the row loop, so a denied button drops every
                // one of its expanded copies.
                if (b.permission() != null && !viewer.hasPermission(b.permission())) continue;
                if (!Conditions.test(b.condition(), s)) continue;
                rowButtons.add(button(def, b, s, session, collectable, optionLabels, viewer, drawing));
            }
        }
        JsonObject exitAction = null;
        if (def.exit() != null && Conditions.test(def.exit().condition(), base)
            && (def.exit().permission() == null || viewer.hasPermission(def.exit().permission()))) {
            exitAction = button(def, def.exit(), base, session, collectable, optionLabels, viewer, drawing);
        }
        // Link dialogs are excluded because the client draws their buttons from the server's link
        // list, not from these rows.
        if (def.after() == Defs.After.SEAMLESS && rowButtons.isEmpty() && exitAction == null
            && def.type() != Defs.Type.LINKS) {
            // A seamless dialog with no button drawn gets a lone OK that closes it.
            exitAction = okButton(viewer, drawing);
        }

        final JsonObject wire = new JsonObject();
        type(wire, def, rowButtons, exitAction);

        wire.add("title", Text.json(def.title(), base));
        if (def.externalTitle() != null) wire.add("external_title", Text.json(def.externalTitle(), base));
        if (!body.isEmpty()) wire.add("body", body);
        if (!inputs.isEmpty()) wire.add("inputs", inputs);

        wire.addProperty("can_close_with_escape", def.escape());
        wire.addProperty("pause", def.pause());
        Defs.After after = def.after();
        // A button whose action never reaches the server cannot answer a
        // wait, so such a dialog closes instead of waiting.
        final boolean clientOnly = rowButtons.stream().anyMatch(Renderer::clientOnly)
            || (exitAction != null && clientOnly(exitAction));
        // Without this downgrade the client would wait for a response that a URL, copy or suggest
        // click never triggers.
        if (after == Defs.After.WAIT_FOR_RESPONSE && clientOnly) after = Defs.After.CLOSE;
        wire.addProperty("after_action", after.json());
        return new Drawn(wire, collectable, optionLabels, after);
    }

    /** A lone OK button that closes the dialog. */
    private JsonObject okButton(final Player viewer, final long drawing) {
        final JsonObject label = new JsonObject();
        label.addProperty("translate", "gui.ok");
        final JsonObject ok = new JsonObject();
        ok.add("label", label);
        final String okToken = engine.clicks().bind(viewer, engine.clickLifetime(), drawing,
            (p, e) -> engine.closeDialog(p, DialogCloseEvent.Reason.EXIT, "exit"));
        ok.add("action", Clicks.action(okToken));
        return ok;
    }

    /** True when a button's action is not a server-bound custom action. */
    private static boolean clientOnly(final JsonObject button) {
        // A button with no action object counts as server-bound here, since the instanceof test
        // fails.
        return button.get("action") instanceof JsonObject action
            && !"minecraft:dynamic/custom".equals(action.get("type").getAsString());
    }

    // -----------------------------------------------------------------------
    // The dialog type.
    // -----------------------------------------------------------------------
    private static void type(final JsonObject w, final Defs.DialogDef def,
                             final List<JsonObject> buttons, final JsonObject exitAction) {
        // Exit goes on the exit_action field where the type has one; a notice
        // with no buttons uses it as its one button.
        final Defs.Type t = def.type();

        if (t == Defs.Type.LINKS) {
            w.addProperty("type", "minecraft:server_links");
            if (exitAction != null) w.add("exit_action", exitAction);
            w.addProperty("columns", def.columns());
            w.addProperty("button_width", 150);
            return;
        }

        // A confirmation needs a yes and a no; the first two drawn buttons fill them and any
        // further buttons are dropped. With fewer than two it falls through to the other layouts.
        if (t == Defs.Type.CONFIRMATION && buttons.size() >= 2) {
            w.addProperty("type", "minecraft:confirmation");
            w.add("yes", buttons.get(0));
            w.add("no", buttons.get(1));
            return;
        }

        // An AUTO dialog with exactly one button and no exit falls through to a notice; anything
        // else with buttons, other than a NOTICE, becomes multi_action.
        if (t != Defs.Type.NOTICE && !buttons.isEmpty() && (t != Defs.Type.AUTO || buttons.size() != 1 || exitAction != null)) {
            w.addProperty("type", "minecraft:multi_action");
            final JsonArray actions = new JsonArray();
            buttons.forEach(actions::add);
            w.add("actions", actions);
            w.addProperty("columns", def.columns());
            if (exitAction != null) w.add("exit_action", exitAction);
            return;
        }
        // notice — one button, or none.
        final JsonObject only = !buttons.isEmpty() ? buttons.get(0) : exitAction;
        w.addProperty("type", "minecraft:notice");
        if (def.hideButton()) {
            // The button is drawn hidden but keeps its action.
            w.add("action", DialogHiddenButton.button(only != null && only.get("action") instanceof JsonObject a ? a : null));
        } else if (only != null) {
            w.add("action", only);
        }
    }

    // -----------------------------------------------------------------------
    // Paging and iteration.
    // -----------------------------------------------------------------------
    /**
     * The first body row, else button, with a per-page list makes the dialog
     * paged: the list sets the page count, and the clamped page, page count
     * and row count go into the session.
     */
    private void paging(final Defs.DialogDef def, final Scope scope,
                        final Session session, final Map<String, List<Map<String, String>>> cache) {
        Defs.ForEach paged = null;
        for (final Defs.BodyDef b : def.body()) {
            if (b.forEach() != null && b.forEach().perPage() > 0) { paged = b.forEach(); break; }
        }
        if (paged == null) for (final Defs.ButtonDef b : def.buttons()) {
            if (b.forEach() != null && b.forEach().perPage() > 0) { paged = b.forEach(); break; }
        }
        if (paged == null) return;

        final List<Map<String, String>> rows = rows(paged.list(), scope, cache);
        // Ceiling division with a floor of one page: 0 rows gives 1 page, 25 rows at 10 per page
        // give (25 + 9) / 10 = 3 pages.
        final int pages = Math.max(1, (rows.size() + paged.perPage() - 1) / paged.perPage());
        int page;
        try {
            page = Integer.parseInt(session.values.getOrDefault("page", "1"));
        } catch (final NumberFormatException e) {
            page = 1;
        }
        // A stored page outside 1..pages is pulled back in, so page 7 of 3 shows page 3 and page 0
        // or a negative shows page 1.
        page = Math.max(1, Math.min(pages, page));

        // The clamped page and page count go back into the session.
        session.values.put("page", String.valueOf(page));
        session.values.put("pages", String.valueOf(pages));
        session.values.put("has_next", String.valueOf(page < pages));
        session.values.put("has_prev", String.valueOf(page > 1));
        session.values.put(paged.list() + ".count", String.valueOf(rows.size()));
    }

    /**
     * Expand one body row / button over its list. A missing {@code for-each} is one
     * scope. {@code per-page} takes the current page's slice. {@code limit} caps what remains
     * (after the page slice).
     */
    private List<Scope> expand(final Defs.ForEach each, final Scope base,
                               final Map<String, List<Map<String, String>>> cache) {
        if (each == null) return List.of(base);

        final List<Map<String, String>> rows = rows(each.list(), base, cache);
        int from = 0;
        int to = rows.size();
        if (each.perPage() > 0) {
            int page = 1;
            try {
                page = Integer.parseInt(base.values.getOrDefault("page", "1"));
            } catch (final NumberFormatException ignored) {
                // keep 1
            }
            // Both bounds are capped at the row count, so a page past the end yields an empty
            // slice rather than an out-of-range index. Example: 25 rows, 10 per page, page 3 gives
            // from 20, to 25.
            from = Math.min(rows.size(), (page - 1) * each.perPage());
            to = Math.min(rows.size(), from + each.perPage());
        }
        // "limit" counts from the slice start, so with "per-page" 10 and "limit" 4 page 2 shows rows 11
        // to 14.
        if (each.limit() > 0) to = Math.min(to, from + each.limit());

        final List<Scope> scopes = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            final Map<String, String> row = new LinkedHashMap<>(rows.get(i));
            // The helper keys are added only when the row lacks them, so a list that supplies its
            // own index, first or last keeps its values. Index is 1-based and counts across the
            // whole list, not the page.
            row.putIfAbsent("index", String.valueOf(i + 1));
            row.putIfAbsent("first", String.valueOf(i == 0));
            row.putIfAbsent("last", String.valueOf(i == rows.size() - 1));
            scopes.add(base.withRow(each.alias(), row));
        }
        return scopes;
    }

    /**
     * Rows are computed once per drawing and cached by the list string.
     */
    private List<Map<String, String>> rows(final String list, final Scope scope,
                                           final Map<String, List<Map<String, String>>> cache) {
        // Keyed by the raw list string, so two rows naming the same list see the same rows even if
        // their scopes differ; the first caller's scope is the one used to compute them.
        return cache.computeIfAbsent(list, l -> engine.rows(l, scope));
    }

    // -----------------------------------------------------------------------
    // Body.
    // -----------------------------------------------------------------------
    private static JsonObject plain(final JsonElement text, final int width) {
        final JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:plain_message");
        o.add("contents", text);
        o.addProperty("width", width);
        return o;
    }

    private JsonObject body(final Defs.BodyDef b, final Scope s) {
        if (b.kind() == Defs.BodyKind.TEXT) return plain(Text.json(b.text(), s), b.width());

        final JsonObject stack = item(b, s);
        if (stack == null) return null;
        final JsonObject item = new JsonObject();
        item.addProperty("type", "minecraft:item");
        item.add("item", stack);
        if (b.description() != null) {
            final JsonObject desc = new JsonObject();
            desc.add("contents", Text.json(b.description(), s));
            desc.addProperty("width", 200);
            item.add("description", desc);
        }
        item.addProperty("show_decorations", b.decorations());
        item.addProperty("show_tooltip", b.tooltip());
        item.addProperty("width", b.itemWidth());
        item.addProperty("height", b.itemHeight());
        return item;
    }

    // -----------------------------------------------------------------------
    // Items.
    // -----------------------------------------------------------------------
    /**
     * Whether {@code name} is a lowercase item name of 1 to 32 characters.
     */
    public static boolean isItemName(final String name) {
        return name != null && name.matches("[a-z0-9_]{1,32}");
    }

    // -----------------------------------------------------------------------
    // Body item. {@code api.<name>} hands the slot to a provider plugin; anything
    // else is a vanilla material (paper when unknown), with the body's own
    // name, lore, amount, model and flags.
    // -----------------------------------------------------------------------
    /** The prefix a body item wears to hand the slot to a provider plugin. */
    static final String API_ITEM = "api.";

    private JsonObject item(final Defs.BodyDef b, final Scope s) {
        final String filled = Text.fill(b.item(), s, Text.Mode.RAW).trim();
        // The prefix check ignores case, so "API.foo" also reaches a provider; the provider name
        // is lowercased after it.
        if (filled.regionMatches(true, 0, API_ITEM, 0, API_ITEM.length())) {
            return provided(b, s, filled.substring(API_ITEM.length()));
        }
        final String idText = filled.toLowerCase(Locale.ROOT);

        Material material = Material.matchMaterial(idText);
        // Unknown names, non-item blocks and air all fall back to paper, so a bad item name never
        // drops the row.
        if (material == null || !material.isItem() || material.isAir()) {
            material = Material.PAPER;
        }

        final JsonObject stack = new JsonObject();
        stack.addProperty("id", material.getKey().toString());
        // The count is kept within 1..99; an amount of zero or less means 1.
        stack.addProperty("count", Math.max(1, Math.min(99, b.amount() > 0 ? b.amount() : 1)));

        final JsonObject components = new JsonObject();
        writeOwnFields(b, s, components);
        // A head profile is only attached to a vanilla player head; on other materials the head
        // field is ignored.
        if (b.head() != null && material == Material.PLAYER_HEAD) {
            final JsonObject profile = profile(Text.fill(b.head(), s, Text.Mode.RAW).trim());
            if (profile != null) components.add("minecraft:profile", profile);
        }
        if (!components.isEmpty()) stack.add("components", components);
        return stack;
    }

    // -----------------------------------------------------------------------
    // A plugin-provided item: the provider's stack with the body's own fields
    // laid over it.
    // -----------------------------------------------------------------------
    private JsonObject provided(final Defs.BodyDef b, final Scope s, final String rest) {
        final int colon = rest.indexOf(':');
        final String name = (colon < 0 ? rest : rest.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        // Without a colon the provider gets an empty id.
        final String id = colon < 0 ? "" : rest.substring(colon + 1).trim();
        if (!engine.hasItem(name)) {
            // No provider: warn once and leave the item out.
            engine.warnOnce(s.dialogId + " shows item api." + name + ", which no plugin provides; it is left out");
            return null;
        }
        final ItemStack provided = engine.providedItem(name, id, s);
        // A provider that returns nothing or a non-item type leaves the item out with no warning.
        if (provided == null || !provided.getType().isItem()) return null;
        return overlaid(stackJson(provided), b, s);
    }

    /**
     * Lay the body's own fields over a provided stack.
     */
    static JsonObject overlaid(final JsonObject stack, final Defs.BodyDef b, final Scope s) {
        // A provider's components object is written into directly, so the body's name, lore and
        // model replace the provider's matching entries.
        final JsonObject components = stack.has("components") && stack.get("components").isJsonObject()
            ? stack.getAsJsonObject("components") : new JsonObject();
        writeOwnFields(b, s, components);
        if (!components.isEmpty()) stack.add("components", components);
        // A written amount wins; otherwise the provider's count.
        final int count = b.amount() > 0 ? b.amount()
            : stack.has("count") && stack.get("count").isJsonPrimitive() ? stack.get("count").getAsInt() : 1;
        stack.addProperty("count", Math.max(1, Math.min(99, count)));
        return stack;
    }

    /**
     * A live stack as dialog item JSON: the runtime's own conversion when it
     * gives an id, otherwise read from the stack's type, amount and meta.
     */
    static JsonObject stackJson(final ItemStack stack) {
        final JsonObject full = DialogPackets.itemJson(stack);
        // The runtime conversion is used only when it yields an id; otherwise a smaller stack is
        // built from the Bukkit meta below.
        if (full != null && full.has("id")) return full;
        final JsonObject out = new JsonObject();
        out.addProperty("id", stack.getType().getKey().toString());
        out.addProperty("count", stack.getAmount());
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) return out;
        final JsonObject components = new JsonObject();
        // Names and lore go in as plain text, never parsed.
        if (meta.hasDisplayName()) {
            components.add("minecraft:custom_name", legacy(meta.getDisplayName()));
        }
        final List<String> lore = meta.hasLore() ? meta.getLore() : null;
        if (lore != null && !lore.isEmpty()) {
            final JsonArray lines = new JsonArray();
            for (final String line : lore) lines.add(legacy(line));
            components.add("minecraft:lore", lines);
        }
        if (meta.hasEnchants()) {
            components.addProperty("minecraft:enchantment_glint_override", true);
        }
        // Custom model data and item model may be missing from the server
        // API, so failures here are skipped; the item model is read reflectively.
        try {
            if (meta.hasCustomModelData()) {
                final JsonObject data = new JsonObject();
                final JsonArray floats = new JsonArray();
                // Legacy integer model data becomes the single float of the floats list, e.g. 1234
                // becomes [1234.0].
                floats.add(Float.valueOf(meta.getCustomModelData()));
                data.add("floats", floats);
                components.add("minecraft:custom_model_data", data);
            }
        } catch (final RuntimeException | LinkageError ignored) {
            // not available on this server
        }
        try {
            final Method has = meta.getClass().getMethod("hasItemModel");
            if (Boolean.TRUE.equals(has.invoke(meta))) {
                final Object key = meta.getClass().getMethod("getItemModel").invoke(meta);
                if (key != null) components.addProperty("minecraft:item_model", key.toString());
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // not available on this server
        }
        // A player head carries its owner's profile.
        if (meta instanceof SkullMeta skull) {
            final OfflinePlayer owner = skull.getOwningPlayer();
            final JsonObject profile = owner == null || owner.getName() == null ? null : profile(owner.getName());
            if (profile != null) components.add("minecraft:profile", profile);
        }
        if (!components.isEmpty()) out.add("components", components);
        return out;
    }

    /** A plain text component. */
    private static JsonObject legacy(final String text) {
        final JsonObject o = new JsonObject();
        o.addProperty("text", text == null ? "" : text);
        return o;
    }

    /**
     * The body's own fields, written over whatever is already in {@code components}.
     */
    private static void writeOwnFields(final Defs.BodyDef b, final Scope s, final JsonObject components) {
        if (b.name() != null) {
            components.add("minecraft:custom_name",
                Text.json(Text.component(b.name(), s).decoration(TextDecoration.ITALIC, false)));
        }
        if (!b.lore().isEmpty()) {
            final JsonArray lore = new JsonArray();
            for (final String line : b.lore()) {
                lore.add(Text.json(Text.component(line, s).decoration(TextDecoration.ITALIC, false)));
            }
            components.add("minecraft:lore", lore);
        }
        if (b.model() != null) {
            // A minecraft:item_model is a namespaced key; bare values mean minecraft:.
            final NamespacedKey key = NamespacedKey.fromString(
                Text.fill(b.model(), s, Text.Mode.RAW).trim().toLowerCase(Locale.ROOT));
            if (key != null) components.addProperty("minecraft:item_model", key.toString());
        }
        final JsonObject data = b.modelData().json(v -> Text.fill(v, s, Text.Mode.RAW));
        if (data != null) components.add("minecraft:custom_model_data", data);
        if (b.glow()) components.addProperty("minecraft:enchantment_glint_override", true);
    }

    /**
     * A profile for a player name. Empty values and SNBT give none.
     */
    private static JsonObject profile(final String head) {
        // A value starting with a brace is treated as SNBT and gives no profile.
        if (head.isEmpty() || head.startsWith("{")) return null;

        final JsonObject profile = new JsonObject();
        // The exact online name wins over the offline cache and supplies the correctly cased name
        // and the uuid.
        final Player online = Bukkit.getPlayerExact(head);
        UUID uuid = null;
        String name = head;
        if (online != null) {
            uuid = online.getUniqueId();
            name = online.getName();
            // An online player's skin goes in as a base64 "textures" property.
            try {
                final URL skin = online.getPlayerProfile().getTextures().getSkin();
                if (skin != null) {
                    // The skin URL is placed into the JSON as is, without escaping.
                    final String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
                    final JsonObject property = new JsonObject();
                    property.addProperty("name", "textures");
                    property.addProperty("value", Base64.getEncoder()
                        .encodeToString(textures.getBytes(StandardCharsets.UTF_8)));
                    final JsonArray properties = new JsonArray();
                    properties.add(property);
                    profile.add("properties", properties);
                }
            } catch (final RuntimeException ignored) {
                // unresolvable skin: the head stays untextured
            }
        } else {
            final OfflinePlayer cached = cachedOffline(head);
            if (cached != null) {
                uuid = cached.getUniqueId();
                if (cached.getName() != null) name = cached.getName();
            } else if (!head.matches("[A-Za-z0-9_]{1,16}")) {
                // Not a valid account name and nobody online or cached with it:
                // no profile.
                return null;
            }
            // A valid name the server has never seen still gets a name-only profile.
        }
        profile.addProperty("name", name);
        if (uuid != null) {
            final JsonArray id = new JsonArray();
            final long hi = uuid.getMostSignificantBits(), lo = uuid.getLeastSignificantBits();
            // The uuid goes out as four signed ints, high word first: most-significant upper and
            // lower halves, then least-significant upper and lower halves.
            id.add((int) (hi >> 32)); id.add((int) hi); id.add((int) (lo >> 32)); id.add((int) lo);
            profile.add("id", id);
        }
        return profile;
    }

    /**
     * An account this server has seen, by name, ignoring case.
     */
    private static OfflinePlayer cachedOffline(final String name) {
        // This walks every account the server knows on each lookup, and returns the first
        // case-insensitive match.
        for (final OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(name)) return offline;
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Inputs.
    // -----------------------------------------------------------------------
    private JsonObject input(final Defs.InputDef in, final Scope scope, final Session session,
                             final Map<String, List<Map<String, String>>> cache,
                             final Map<String, Map<String, String>> optionLabels) {
        final JsonElement label = Text.json(in.label(), scope);
        final String current = session.values.get(in.key());
        // A value already in the session, such as one entered before a redraw, wins over the
        // definition's initial text.
        final String initial = current != null ? current
            : in.initial() == null ? null : Text.fill(in.initial(), scope, Text.Mode.RAW);

        final JsonObject o = new JsonObject();
        o.addProperty("key", in.key());
        o.add("label", label);

        switch (in.kind()) {
            case TEXT -> {
                o.addProperty("type", "minecraft:text");
                o.addProperty("width", in.width());
                o.addProperty("label_visible", in.labelVisible());
                o.addProperty("max_length", in.maxLength());
                // The initial text is cut to max_length characters.
                o.addProperty("initial", initial == null ? "" : clip(initial, in.maxLength()));
                if (in.lines() > 0 || in.height() > 0) {
                    final JsonObject multi = new JsonObject();
                    if (in.lines() > 0) multi.addProperty("max_lines", in.lines());
                    if (in.height() > 0) multi.addProperty("height", in.height());
                    o.add("multiline", multi);
                }
            }
            case TOGGLE -> {
                o.addProperty("type", "minecraft:boolean");
                o.addProperty("initial", Conditions.truthy(initial));
                if (in.onTrue() != null) o.addProperty("on_true", in.onTrue());
                if (in.onFalse() != null) o.addProperty("on_false", in.onFalse());
            }
            case SLIDER -> {
                o.addProperty("type", "minecraft:number_range");
                o.addProperty("width", in.width());
                o.addProperty("label_format", in.format());
                o.addProperty("start", in.min());
                o.addProperty("end", in.max());
                if (in.step() != null) o.addProperty("step", in.step());
                if (initial != null) {
                    try {
                        final float v = Float.parseFloat(initial.trim());
                        // The initial value is clamped to start..end, so 150 on a 0 to 100 slider
                        // starts at 100.
                        o.addProperty("initial", Math.max(in.min(), Math.min(in.max(), v)));
                    } catch (final NumberFormatException ignored) {
                        // unparsable: no initial
                    }
                }
            }
            case OPTIONS -> {
                final JsonArray options = new JsonArray();
                final Map<String, String> labels = new LinkedHashMap<>();
                // A for-each repeats the option template over the list's rows,
                // expanded like a button; otherwise the literal options are used.
                final List<Defs.OptionDef> defs = new ArrayList<>();
                final List<Scope> scopes = new ArrayList<>();
                if (in.optionsForEach() != null) {
                    for (final Scope s : expand(in.optionsForEach(), scope, cache)) {
                        defs.add(in.optionTemplate());
                        scopes.add(s);
                    }
                } else {
                    for (final Defs.OptionDef od : in.options()) {
                        defs.add(od);
                        scopes.add(scope);
                    }
                }
                // A stored or initial value picks the option with that id;
                // otherwise each option's own initial flag decides. Only the
                // first option picked keeps the mark.
                boolean anyInitial = false;
                for (int k = 0; k < defs.size(); k++) {
                    final Defs.OptionDef od = defs.get(k);
                    final Scope s = scopes.get(k);
                    final String value = Text.fill(od.id(), s, Text.Mode.RAW).trim();
                    // Blank ids and repeated ids are skipped, so the first option with a given id
                    // is the one shown and labelled.
                    if (value.isEmpty() || labels.containsKey(value)) continue;
                    final Component display = Text.component(od.text(), s);
                    // A stored value matches an option id ignoring case and surrounding spaces.
                    boolean marked = initial != null
                        ? value.equalsIgnoreCase(initial.trim())
                        : Conditions.truthy(Text.fill(od.initial() == null ? "" : od.initial(), s, Text.Mode.RAW));
                    // Only the first option marked initial keeps the mark, so at most one option
                    // is sent with initial set.
                    if (marked && anyInitial) marked = false;
                    anyInitial |= marked;
                    labels.put(value, Platform.plain(display));
                    final JsonObject opt = new JsonObject();
                    opt.addProperty("id", value);
                    opt.add("display", Text.json(display));
                    if (marked) opt.addProperty("initial", true);
                    options.add(opt);
                }
                // An input with no options is left out.
                if (options.isEmpty()) {
                    engine.warnOnce(scope.dialogId + " input " + in.key()
                        + " has no options to show; it is left out");
                    return null;
                }
                // Labels are recorded only for inputs that are drawn, keyed by input key, so
                // clicks can map a chosen id back to its plain label.
                optionLabels.put(in.key(), labels);
                o.addProperty("type", "minecraft:single_option");
                o.addProperty("width", in.width());
                o.addProperty("label_visible", in.labelVisible());
                o.add("options", options);
            }
            default -> {
                return null;
            }
        }
        return o;
    }

    // -----------------------------------------------------------------------
    // Buttons.
    // -----------------------------------------------------------------------
    private JsonObject button(final Defs.DialogDef def, final Defs.ButtonDef b, final Scope scope,
                              final Session session, final List<Defs.InputDef> inputs,
                              final Map<String, Map<String, String>> optionLabels,
                              final Player viewer, final long drawing) {
        final JsonObject button = new JsonObject();
        button.add("label", Text.json(b.label(), scope));
        if (b.tooltip() != null) button.add("tooltip", Text.json(b.tooltip(), scope));
        button.addProperty("width", b.width());

        final JsonObject staticAction = staticAction(b, scope);
        if (staticAction != null) {
            button.add("action", staticAction);
            return button;
        }

        // Everything else is a click token the engine answers.
        final Map<String, String> row = scope.row == null ? Map.of() : Map.copyOf(scope.row);
        final String alias = scope.alias;
        final String token = engine.clicks().bind(viewer, engine.clickLifetime(), drawing,
            (p, body) -> engine.onClick(p, drawing, def, b, session, alias, row, inputs, optionLabels, body));
        button.add("action", Clicks.action(token));
        return button;
    }

    /**
     * Buttons whose action is fully static — one open_url / copy_to_clipboard /
     * suggest_command needs no round trip, so no token. Everything else runs
     * through the engine at click time.
     */
    private JsonObject staticAction(final Defs.ButtonDef b, final Scope scope) {
        // Only a button with exactly one action can skip the server; two actions, even both
        // static, go through a token.
        if (b.actions().size() != 1) return null;
        final String action = b.actions().get(0).trim();
        final String lower = action.toLowerCase(Locale.ROOT);
        final JsonObject o = new JsonObject();
        if (lower.startsWith("[url]")) {
            String url = Text.fill(action.substring(5).trim(), scope, Text.Mode.RAW);
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            o.addProperty("type", "minecraft:open_url");
            o.addProperty("url", url);
            return o;
        }
        if (lower.startsWith("[copy]")) {
            o.addProperty("type", "minecraft:copy_to_clipboard");
            o.addProperty("value", Text.fill(action.substring(6).trim(), scope, Text.Mode.RAW));
            return o;
        }
        if (lower.startsWith("[suggest]")) {
            String cmd = Text.fill(action.substring(9).trim(), scope, Text.Mode.RAW);
            o.addProperty("type", "minecraft:suggest_command");
            // A suggested command always begins with exactly one added slash when it has none.
            o.addProperty("command", cmd.startsWith("/") ? cmd : "/" + cmd);
            return o;
        }
        return null;
    }

    private static String clip(final String s, final int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
