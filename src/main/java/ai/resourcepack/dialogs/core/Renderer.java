/*
 * Builds the client dialog JSON for one viewer from a dialog definition and that viewer's session.
 * A base scope over the session values is made first, and pagination writes its page values into
 * that same map before any foreach expands. Bodies, inputs, buttons and the exit are then filtered
 * by condition and permission. Inputs are drawn before buttons because each server-bound button
 * click captures the list of drawn inputs and their option labels. One list cache is shared
 * through a single draw, so each named list is fetched at most once. Buttons become either a
 * client-side action or a bound click token that calls back into the engine.
 */
package ai.resourcepack.dialogs.core;

import ai.resourcepack.dialogs.libs.kyori.adventure.text.Component;
import ai.resourcepack.dialogs.libs.kyori.adventure.text.format.TextDecoration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

/** Turns a {@link Defs.DialogDef blueprint} plus a {@link Session} into the dialog JSON
 *  the player sees, binding a click for every button that needs the server. */
final class Renderer {

    /**
     * Supplies list rows, the validation format, the click registry, one-time warnings and the
     * click handler used during drawing.
     */
    private final Engine engine;

    Renderer(Engine engine) {
        this.engine = engine;
    }

    /** A drawn dialog: its JSON, the inputs that were drawn (for reading values back) and
     *  the plain-text option labels per single_option input. */
    record Drawn(
            JsonObject dialog,
            List<Defs.InputDef> inputs,
            Map<String, Map<String, String>> optionLabels) {
    }

    /** Draws the dialog for one viewer, expanding pagination and repeats, filtering
     *  every element by its condition and permission, and binding a click per button. */
    Drawn draw(Defs.DialogDef def, Session session, Player viewer, long generation) {
        // The scope holds session.values itself, not a copy, so the page values written by paging
        // are what expand later reads through base.values.
        Scope base = new Scope(engine, viewer, def.id(), session.values, session.untrusted, null, null);

        // Paginated foreach resolves the current page window and writes the page values.
        Map<String, List<Map<String, String>>> listCache = new HashMap<>();
        // Must run before any body or button is expanded, since expand reads the clamped "page"
        // value written here.
        paging(def, base, session, listCache);

        JsonArray body = new JsonArray();

        // A validation error is printed at the top of the body unless the body already
        // shows it through an "{error" placeholder.
        String error = session.values.get("error");
        // Checks the raw template text, so any placeholder starting with "{error" counts as
        // showing the error.
        boolean bodyShowsError = def.body().stream()
                .anyMatch(b -> b.text() != null && b.text().contains("{error"));
        // An empty error string is treated as no error; the message uses the engine's validation
        // template at a fixed width of 300.
        if (error != null && !error.isEmpty() && !bodyShowsError) {
            body.add(plain(Text.json(engine.validationFormat(), base), 300));
        }

        for (Defs.BodyDef b : def.body()) {
            // Without a foreach this yields only the base scope, so a plain body is drawn once;
            // with one, the condition is tested against each row's scope.
            for (Scope s : expand(b.forEach(), base, listCache)) {
                if (!Conditions.test(b.condition(), s)) continue;
                body.add(body(b, s));
            }
        }

        // Inputs first, so buttons know which inputs were drawn.
        JsonArray inputs = new JsonArray();
        List<Defs.InputDef> drawnInputs = new ArrayList<>();
        Map<String, Map<String, String>> optionLabels = new HashMap<>();
        for (Defs.InputDef in : def.inputs()) {
            // Input conditions are tested only in the base scope, because top-level inputs have no
            // row.
            if (!Conditions.test(in.condition(), base)) continue;
            JsonObject json = input(in, base, session, listCache, optionLabels);
            // A null result (an options input with no usable options, or an unhandled kind) leaves
            // the input out of both the JSON and drawnInputs.
            if (json == null) continue;
            inputs.add(json);
            drawnInputs.add(in);
        }

        List<JsonObject> buttons = new ArrayList<>();
        for (Defs.ButtonDef b : def.buttons()) {
            for (Scope s : expand(b.forEach(), base, listCache)) {
                // The permission does not depend on the row, so a viewer without it loses every
                // row of this button.
                if (b.permission() != null && !viewer.hasPermission(b.permission())) continue;
                if (!Conditions.test(b.condition(), s)) continue;
                // Each row gets its own button, drawn and bound in that row's scope.
                buttons.add(button(def, b, s, session, drawnInputs, optionLabels, viewer, generation));
            }
        }
        JsonObject exit = null;
        // The exit is drawn in the base scope and only when both its condition and its permission
        // pass; a null exit changes which dialog type is chosen.
        if (def.exit() != null && Conditions.test(def.exit().condition(), base)
                && (def.exit().permission() == null || viewer.hasPermission(def.exit().permission()))) {
            exit = button(def, def.exit(), base, session, drawnInputs, optionLabels, viewer, generation);
        }

        JsonObject out = new JsonObject();
        // The type can drop buttons: confirmation keeps the first two and a notice keeps only the
        // first.
        type(out, def, buttons, exit);
        out.add("title", Text.json(def.title(), base));
        if (def.externalTitle() != null) out.add("external_title", Text.json(def.externalTitle(), base));
        if (!body.isEmpty()) out.add("body", body);
        if (!inputs.isEmpty()) out.add("inputs", inputs);
        out.addProperty("can_close_with_escape", def.escape());
        out.addProperty("pause", def.pause());
        out.addProperty("after_action", def.after().json());
        // The input list and label map returned here are the same objects captured by every bound
        // button click.
        return new Drawn(out, drawnInputs, optionLabels);
    }

    /**
     * Writes the dialog type and its action fields:
     * <ul>
     *   <li>{@code links} becomes {@code server_links}, with the exit as its exit action.</li>
     *   <li>{@code confirmation} with at least two buttons uses the first two as {@code yes}
     *       and {@code no}.</li>
     *   <li>Otherwise the buttons form a {@code multi_action}, unless the type is notice,
     *       there are no buttons, or an auto dialog has one button and no exit; then it is a
     *       {@code notice}.</li>
     * </ul>
     */
    private static void type(JsonObject out, Defs.DialogDef def, List<JsonObject> buttons, JsonObject exit) {
        Defs.Type t = def.type();

        // Server links ignore the drawn buttons entirely and use a fixed button width of 150.
        if (t == Defs.Type.LINKS) {
            out.addProperty("type", "minecraft:server_links");
            if (exit != null) out.add("exit_action", exit);
            out.addProperty("columns", def.columns());
            out.addProperty("button_width", 150);
            return;
        }

        // A confirmation with only one button falls through to multi_action, and with none it
        // becomes a notice; buttons past the second, and the exit, are not shown.
        if (t == Defs.Type.CONFIRMATION && buttons.size() >= 2) {
            out.addProperty("type", "minecraft:confirmation");
            out.add("yes", buttons.get(0));
            out.add("no", buttons.get(1));
            return;
        }

        // Examples: AUTO with one button and an exit gives a multi_action listing that button plus
        // the exit; AUTO with one button and no exit gives a notice whose action is that button;
        // NOTICE with three buttons shows only the first.
        boolean flat = t == Defs.Type.NOTICE
                || buttons.isEmpty()
                || (t == Defs.Type.AUTO && buttons.size() == 1 && exit == null);
        if (flat) {
            // No real list to draw. One button shows as itself, none falls back to the exit.
            JsonObject only = !buttons.isEmpty() ? buttons.get(0) : exit;
            out.addProperty("type", "minecraft:notice");
            if (only != null) out.add("action", only);
            return;
        }

        out.addProperty("type", "minecraft:multi_action");
        JsonArray actions = new JsonArray();
        buttons.forEach(actions::add);
        out.add("actions", actions);
        out.addProperty("columns", def.columns());
        if (exit != null) out.add("exit_action", exit);
    }

    // ------------------------------------------------------------------ foreach

    /** Applies a paginated foreach, writing {@code page}, {@code pages} and the counts. */
    private void paging(Defs.DialogDef def, Scope base, Session session,
                        Map<String, List<Map<String, String>>> listCache) {
        // Only the first paginated foreach is used, with bodies searched before buttons; its list
        // alone sets the page count that every paged foreach then shares.
        Defs.ForEach paged = null;
        for (Defs.BodyDef b : def.body())
            if (b.forEach() != null && b.forEach().perPage() > 0) { paged = b.forEach(); break; }
        if (paged == null) {
            for (Defs.ButtonDef b : def.buttons())
                if (b.forEach() != null && b.forEach().perPage() > 0) { paged = b.forEach(); break; }
        }
        if (paged == null) return;

        List<Map<String, String>> rows = rows(paged.list(), base, listCache);
        // Ceiling division: 25 rows at 10 per page gives (25+9)/10 = 3 pages, and an empty list
        // still counts as one page.
        int pages = Math.max(1, (rows.size() + paged.perPage() - 1) / paged.perPage());
        int page = 1;
        try {
            // A non-numeric stored page leaves the page at 1.
            page = Integer.parseInt(session.values.getOrDefault("page", "1"));
        } catch (NumberFormatException ignored) {
        }
        // Clamps into range: a stored page of 7 with 3 pages becomes 3, and -2 becomes 1.
        page = Math.max(1, Math.min(pages, page));

        // Written into the session map, so these values survive redraws and are visible to
        // placeholders and conditions as the strings "true" or "false" for the two flags.
        session.values.put("page", String.valueOf(page));
        session.values.put("pages", String.valueOf(pages));
        session.values.put("has_next", String.valueOf(page < pages));
        session.values.put("has_prev", String.valueOf(page > 1));
        // The total row count is stored under the list name followed by ".count".
        session.values.put(paged.list() + ".count", String.valueOf(rows.size()));
    }

    /** Expands a foreach into one scope per item, honoring pagination and limit. */
    private List<Scope> expand(Defs.ForEach each, Scope base,
                               Map<String, List<Map<String, String>>> listCache) {
        // A missing foreach expands to the base scope alone.
        if (each == null) return List.of(base);
        List<Map<String, String>> rows = rows(each.list(), base, listCache);

        int from = 0;
        int to = rows.size();
        if (each.perPage() > 0) {
            int page = 1;
            try {
                // Reads the page that paging already clamped, or defaults to 1 if it cannot be
                // parsed.
                page = Integer.parseInt(base.values.getOrDefault("page", "1"));
            } catch (NumberFormatException ignored) {
            }
            // Example: page 3 at 10 per page over 25 rows gives from 20 and to 25; if a shorter
            // list shares the page, from reaches its size and no rows are drawn.
            from = Math.min(rows.size(), (page - 1) * each.perPage());
            to = Math.min(rows.size(), from + each.perPage());
        }
        // The limit counts from the start of the page window: a limit of 3 on a page starting at
        // 20 ends at 23.
        if (each.limit() > 0) to = Math.min(to, from + each.limit());

        List<Scope> out = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            // Copies the row so the added fields do not write into the cached row maps shared with
            // other expansions.
            Map<String, String> row = new LinkedHashMap<>(rows.get(i));
            // Values a row already has win. The index is 1-based over the whole list, so the first
            // row on page 3 at 10 per page has index 21; "first" and "last" are also relative to
            // the whole list.
            row.putIfAbsent("index", String.valueOf(i + 1));
            row.putIfAbsent("first", String.valueOf(i == 0));
            row.putIfAbsent("last", String.valueOf(i == rows.size() - 1));
            // The row scope keeps the same session values map as the base scope.
            out.add(base.withRow(each.alias(), row));
        }
        return out;
    }

    private List<Map<String, String>> rows(String list, Scope base,
                                           Map<String, List<Map<String, String>>> listCache) {
        // The cache is keyed by list name for one draw, so several blocks over the same list reuse
        // one fetch and the same row maps.
        return listCache.computeIfAbsent(list, name -> engine.rows(name, base));
    }

    // ------------------------------------------------------------------ bodies

    private static JsonObject plain(JsonElement contents, int width) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:plain_message");
        o.add("contents", contents);
        o.addProperty("width", width);
        return o;
    }

    private JsonObject body(Defs.BodyDef b, Scope s) {
        // Any kind other than TEXT is drawn as an item body.
        if (b.kind() == Defs.BodyKind.TEXT) {
            return plain(Text.json(b.text(), s), b.width());
        }

        JsonObject o = new JsonObject();
        o.addProperty("type", "minecraft:item");
        o.add("item", item(b, s));
        if (b.description() != null) {
            JsonObject d = new JsonObject();
            d.add("contents", Text.json(b.description(), s));
            // Item descriptions use a fixed width of 200.
            d.addProperty("width", 200);
            o.add("description", d);
        }
        o.addProperty("show_decorations", b.decorations());
        o.addProperty("show_tooltip", b.tooltip());
        o.addProperty("width", b.itemWidth());
        o.addProperty("height", b.itemHeight());
        return o;
    }

    private JsonObject item(Defs.BodyDef b, Scope s) {
        // The item id may contain placeholders; it is filled raw, trimmed and lowercased before
        // being matched to a material.
        String itemId = Text.fill(b.item(), s, Text.Mode.RAW).trim().toLowerCase(Locale.ROOT);
        Material material = Material.matchMaterial(itemId);
        // Unknown ids, non-item materials and air all fall back to paper, so an item body always
        // shows some item.
        if (material == null || !material.isItem() || material.isAir()) material = Material.PAPER;

        JsonObject stack = new JsonObject();
        stack.addProperty("id", material.getKey().toString());
        // The stack count is clamped to 1..99: an amount of 0 becomes 1 and 200 becomes 99.
        stack.addProperty("count", Math.max(1, Math.min(99, b.amount())));

        JsonObject components = new JsonObject();
        if (b.name() != null) {
            // Names and lore are written without the default italics.
            components.add("minecraft:custom_name",
                    Text.json(Text.component(b.name(), s).decoration(TextDecoration.ITALIC, false)));
        }
        if (!b.lore().isEmpty()) {
            JsonArray lore = new JsonArray();
            for (String line : b.lore())
                lore.add(Text.json(Text.component(line, s).decoration(TextDecoration.ITALIC, false)));
            components.add("minecraft:lore", lore);
        }
        if (b.model() != null) {
            // If the filled model string is not a valid namespaced key, fromString gives null and
            // no item model is written.
            NamespacedKey key = NamespacedKey.fromString(
                    Text.fill(b.model(), s, Text.Mode.RAW).trim().toLowerCase(Locale.ROOT));
            if (key != null) components.addProperty("minecraft:item_model", key.toString());
        }
        if (b.glow()) components.addProperty("minecraft:enchantment_glint_override", true);
        // The head only applies when the resolved material is a player head; a head name on any
        // other item is ignored.
        if (b.head() != null && material == Material.PLAYER_HEAD) {
            JsonObject profile = profile(Text.fill(b.head(), s, Text.Mode.RAW).trim());
            if (profile != null) components.add("minecraft:profile", profile);
        }
        // The components object is added only when at least one component was set.
        if (!components.isEmpty()) stack.add("components", components);
        return stack;
    }

    /**
     * The {@code minecraft:profile} component for a skull, or {@code null} when the name
     * cannot resolve to anything. Online players also get their skin texture; known
     * players get their uuid.
     */
    private static JsonObject profile(String name) {
        if (name.isEmpty() || name.startsWith("{")) return null;
        JsonObject profile = new JsonObject();

        // Online players are checked first so that a current skin can be included.
        Player online = Bukkit.getPlayerExact(name);
        UUID id = null;
        String shown = name;
        if (online != null) {
            id = online.getUniqueId();
            shown = online.getName();
            try {
                // Any runtime failure while reading textures is swallowed, and the profile keeps
                // its name and uuid without properties.
                URL skin = online.getPlayerProfile().getTextures().getSkin();
                if (skin != null) {
                    // The textures property holds the textures JSON, base64-encoded.
                    String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + skin + "\"}}}";
                    JsonObject texture = new JsonObject();
                    texture.addProperty("name", "textures");
                    texture.addProperty("value", Base64.getEncoder()
                            .encodeToString(json.getBytes(StandardCharsets.UTF_8)));
                    JsonArray properties = new JsonArray();
                    properties.add(texture);
                    profile.add("properties", properties);
                }
            } catch (RuntimeException ignored) {
                // A profile without textures still names the right player.
            }
        } else {
            // Not online: the known offline players are searched for a uuid and the stored
            // spelling of the name.
            OfflinePlayer cached = cachedOffline(name);
            if (cached != null) {
                id = cached.getUniqueId();
                if (cached.getName() != null) shown = cached.getName();
            } else if (!name.matches("[A-Za-z0-9_]{1,16}")) {
                return null; // Not a valid username.
            } // else: a valid name goes out without an id.
        }

        // The shown name uses the online or stored player's own capitalization when one was found.
        profile.addProperty("name", shown);
        if (id != null) {
            // The uuid as four ints, most significant first.
            JsonArray ints = new JsonArray();
            long hi = id.getMostSignificantBits();
            long lo = id.getLeastSignificantBits();
            // Example: uuid 00000001-0002-0003-0004-000000000005 gives hi 0x0000000100020003 and
            // lo 0x0004000000000005, written as 1, 131075, 262144, 5.
            ints.add((int) (hi >> 32));
            ints.add((int) hi);
            ints.add((int) (lo >> 32));
            ints.add((int) lo);
            profile.add("id", ints);
        }
        return profile;
    }

    /** A previously seen offline player, for resolving a known name to its uuid. */
    private static OfflinePlayer cachedOffline(String name) {
        // A linear, case-insensitive scan over every offline player on each call; the first match
        // is returned.
        for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    // ------------------------------------------------------------------ inputs

    private JsonObject input(Defs.InputDef in, Scope s, Session session,
                             Map<String, List<Map<String, String>>> listCache,
                             Map<String, Map<String, String>> optionLabels) {
        JsonElement label = Text.json(in.label(), s);
        // A value already in the session wins over the configured initial, so a redraw keeps what
        // the player entered.
        String current = session.values.get(in.key());
        String initial = current != null ? current
                : in.initial() == null ? null : Text.fill(in.initial(), s, Text.Mode.RAW);

        JsonObject o = new JsonObject();
        o.addProperty("key", in.key());
        o.add("label", label);

        switch (in.kind()) {
            case TEXT -> {
                o.addProperty("type", "minecraft:text");
                o.addProperty("width", in.width());
                o.addProperty("label_visible", in.labelVisible());
                o.addProperty("max_length", in.maxLength());
                // The initial text is clipped to the maximum length: with max 5, "abcdefgh"
                // becomes "abcde"; no initial gives an empty string.
                o.addProperty("initial", initial == null ? "" : clip(initial, in.maxLength()));
                // The multiline block is written only when lines or height is positive, and only
                // with the fields that are set.
                if (in.lines() > 0 || in.height() > 0) {
                    JsonObject multiline = new JsonObject();
                    if (in.lines() > 0) multiline.addProperty("max_lines", in.lines());
                    if (in.height() > 0) multiline.addProperty("height", in.height());
                    o.add("multiline", multiline);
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
                        // An unparseable initial is left out; a parsed one is clamped, so with
                        // range 0..10 an initial of "15" becomes 10.
                        float f = Float.parseFloat(initial.trim());
                        o.addProperty("initial", Math.max(in.min(), Math.min(in.max(), f)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            case OPTIONS -> {
                JsonArray entries = new JsonArray();
                Map<String, String> labels = new LinkedHashMap<>();

                // A dynamic options block stamps the template once per row.
                List<Defs.OptionDef> defs = new ArrayList<>();
                List<Scope> scopes = new ArrayList<>();
                // The same option template is stamped once per row, each time with that row's
                // scope.
                if (in.optionsForEach() != null) {
                    // The expansion honors the options foreach's own per-page and limit settings.
                    for (Scope row : expand(in.optionsForEach(), s, listCache)) {
                        defs.add(in.optionTemplate());
                        scopes.add(row);
                    }
                } else {
                    for (Defs.OptionDef od : in.options()) {
                        defs.add(od);
                        scopes.add(s);
                    }
                }

                boolean anyInitial = false;
                for (int i = 0; i < defs.size(); i++) {
                    Defs.OptionDef od = defs.get(i);
                    Scope os = scopes.get(i);
                    // Ids are filled per row and trimmed; empty ids and repeats are skipped, so
                    // the first option with a given id wins, and the labels map also serves as the
                    // seen-set.
                    String id = Text.fill(od.id(), os, Text.Mode.RAW).trim();
                    if (id.isEmpty() || labels.containsKey(id)) continue;

                    // Each display component is used twice: as the JSON display and as the
                    // plain-text label.
                    Component display = Text.component(od.text(), os);
                    // The first option wins when several claim to be initial.
                    boolean isInitial = initial != null
                            ? id.equalsIgnoreCase(initial.trim())
                            : Conditions.truthy(Text.fill(od.initial() == null ? "" : od.initial(), os, Text.Mode.RAW));
                    // When a session value exists, it selects the option whose id matches it
                    // case-insensitively; otherwise each option's own initial template decides.
                    // Only the first match keeps the initial flag.
                    if (isInitial && anyInitial) isInitial = false;
                    anyInitial |= isInitial;

                    // Plain-text label per option id, kept alongside the drawn dialog.
                    labels.put(id, Platform.plain(display));

                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", id);
                    entry.add("display", Text.json(display));
                    if (isInitial) entry.addProperty("initial", true);
                    entries.add(entry);
                }
                // Reached when every option was skipped or the dynamic list had no rows; the null
                // return keeps the input out of the drawn inputs.
                if (entries.isEmpty()) {
                    // No options resolved, so the input is left out.
                    engine.warnOnce(s.dialogId + " input " + in.key()
                            + " has no options to show; it is left out");
                    return null;
                }

                // Labels are stored only for options inputs that are actually drawn.
                optionLabels.put(in.key(), labels);
                o.addProperty("type", "minecraft:single_option");
                o.addProperty("width", in.width());
                o.addProperty("label_visible", in.labelVisible());
                o.add("options", entries);
            }
            // Input kinds not handled above are left out of the dialog.
            default -> {
                return null;
            }
        }
        return o;
    }

    // ------------------------------------------------------------------ buttons

    private JsonObject button(Defs.DialogDef def, Defs.ButtonDef b, Scope s, Session session,
                              List<Defs.InputDef> inputs, Map<String, Map<String, String>> optionLabels,
                              Player viewer, long generation) {
        JsonObject o = new JsonObject();
        // Label and tooltip are rendered in the row scope, so repeated buttons can show their
        // row's values.
        o.add("label", Text.json(b.label(), s));
        if (b.tooltip() != null) o.add("tooltip", Text.json(b.tooltip(), s));
        o.addProperty("width", b.width());

        // URL, clipboard and suggest buttons never need a trip through the server.
        JsonObject staticAction = staticAction(b, s);
        // Client-side actions return early and bind no click token.
        if (staticAction != null) {
            o.add("action", staticAction);
            return o;
        }

        // An immutable snapshot of the row, so the click handler sees the row values as they were
        // when drawn.
        Map<String, String> row = s.row == null ? Map.of() : Map.copyOf(s.row);
        String alias = s.alias;

        // The binding is tied to the viewer, the engine's click lifetime and this draw's
        // generation; when the click arrives, the handler forwards the clicker and payload
        // together with the captured dialog, button, session, alias, row, drawn inputs and option
        // labels.
        String token = engine.clicks().bind(viewer, engine.clickLifetime(), generation,
                (clicker, json) -> engine.onClick(clicker, generation, def, b, session, alias, row,
                        inputs, optionLabels, json));

        // The returned token becomes the button's server-bound action.
        JsonObject action = Clicks.action(token);
        o.add("action", action);
        return o;
    }

    /** URL, clipboard and suggest buttons act directly on the client; {@code null} otherwise. */
    private JsonObject staticAction(Defs.ButtonDef b, Scope s) {
        // Only a button with exactly one action can act on the client; a URL action combined with
        // any other action goes through the server.
        if (b.actions().size() != 1) return null;
        String a = b.actions().get(0).trim();
        String lower = a.toLowerCase(Locale.ROOT);
        JsonObject o = new JsonObject();

        // The prefix is matched case-insensitively, but the target is cut from the original
        // string, so its case is kept; 5 is the length of "[url]".
        if (lower.startsWith("[url]")) {
            String url = Text.fill(a.substring(5).trim(), s, Text.Mode.RAW);
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
            o.addProperty("type", "minecraft:open_url");
            o.addProperty("url", url);
            return o;
        }
        if (lower.startsWith("[copy]")) {
            o.addProperty("type", "minecraft:copy_to_clipboard");
            // 6 is the length of "[copy]"; the copied value is filled raw in the button's scope.
            o.addProperty("value", Text.fill(a.substring(6).trim(), s, Text.Mode.RAW));
            return o;
        }
        if (lower.startsWith("[suggest]")) {
            // 9 is the length of "[suggest]".
            String command = Text.fill(a.substring(9).trim(), s, Text.Mode.RAW);
            o.addProperty("type", "minecraft:suggest_command");
            // A leading slash is added when missing, so "spawn" becomes "/spawn".
            o.addProperty("command", command.startsWith("/") ? command : "/" + command);
            return o;
        }
        return null;
    }

    private static String clip(String s, int max) {
        // Cuts by UTF-16 char count, matching String.length.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
