/*
 * Finds JSON objects whose "insertion" string starts with the sort marker, blanks them, and turns
 * the JSON spec after the marker into lookup values. apply parses the dialog, lets collect gather
 * specs while it rewrites the tree, then builds a Scroll from each spec with a "list" field and
 * runs arrange on the rest. arrange filters children by their "show" conditions, sorts them with
 * the first order whose condition holds, and emits page and slot entries. The Sorted result layers
 * these values and scrolls in front of the caller's lookup through over(). Within one apply call,
 * each distinct condition string is evaluated only once.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DialogSorts {
    public static final String SORT = "rp:sort:";

    private DialogSorts() {}

    static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,23}");
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"), ROW = Pattern.compile("(\\d{1,3})(?:_([a-z0-9_]+))?");
    static final int MAX_ITEM = 999;
    private static final int MAX_CHILDREN = 64, MAX_SLOTS = 64, MAX_ORDERS = 16, MAX_KEYS = 8;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * This is only a substring test, so a false match costs nothing more than a parse, and apply
     * returns the input unchanged if parsing fails.
     */
    public static boolean any(String json) { return json != null && json.contains(SORT); }

    public record Sorted(String json, Map<String, String> values, List<Scroll> scrolls) {
        public Sorted(String json, Map<String, String> values) { this(json, values, List.of()); }
        /**
         * Keys are lowercased, and sorted values take priority over scrolls. A scroll that returns
         * null does not own the key, which differs from an empty Optional, so the next scroll is
         * tried. If no scroll owns it, the original name goes to the underlying lookup.
         */
        public Function<String, Optional<String>> over(Function<String, Optional<String>> lookup) {
            if (values.isEmpty() && scrolls.isEmpty()) return lookup;
            return name -> {
                String key = name.toLowerCase(Locale.ROOT), mine = values.get(key);
                if (mine != null) return Optional.of(mine);
                for (Scroll scroll : scrolls) { Optional<String> row = scroll.answer(key, lookup); if (row != null) return row; }
                return lookup.apply(name);
            };
        }
    }

    public record Scroll(String list, int offset, int count) {
        Optional<String> answer(String key, Function<String, Optional<String>> lookup) {
            // Example: list "items", offset 2, count 10. Key "items_1_name" becomes item 3 and
            // asks the lookup for "items_3_name". Key "items_1" answers "3", and "items_9" answers
            // "" because item 11 exceeds the count.
            if (!key.startsWith(list + "_")) return null;
            Matcher m = ROW.matcher(key.substring(list.length() + 1));
            if (!m.matches()) return null;
            int row = Integer.parseInt(m.group(1)); if (row < 1) return null;
            int item = row + offset; String field = m.group(2);
            if (count >= 0 && field == null) return Optional.of(item <= count ? String.valueOf(item) : "");
            // When count is -1, bare row keys reach this point and are forwarded too, but only up
            // to MAX_ITEM.
            if (item > MAX_ITEM) return Optional.of("");
            return lookup.apply(list + "_" + item + (field == null ? "" : "_" + field));
        }
    }

    public static Sorted apply(String json, Function<String, Optional<String>> lookup, Predicate<String> permission) {
        if (!any(json)) return new Sorted(json, Map.of());
        JsonElement root;
        try { root = JsonParser.parseString(json); }
        catch (JsonParseException | IllegalStateException e) { return new Sorted(json, Map.of()); }
        List<JsonObject> specs = new ArrayList<>(); collect(root, specs);
        Map<String, String> values = new LinkedHashMap<>(); Map<String, Boolean> known = new HashMap<>();
        // A null or blank condition counts as true. Results are memoised in known, so a condition
        // used by several pieces, orders or rules is tested only once.
        Predicate<String> holds = c -> c == null || c.isBlank() || known.computeIfAbsent(c, k -> DialogConditions.test(k, lookup, permission));
        List<Scroll> scrolls = new ArrayList<>();
        for (JsonObject spec : specs) {
            if (spec.has("list")) { Scroll scroll = scroll(spec, lookup); if (scroll != null) scrolls.add(scroll); }
            else values.putAll(arrange(spec, lookup, holds));
        }
        // Longer list names are asked first. For key "a_1_2", a scroll for "a_1" claims it as row
        // 2 before a scroll for "a" could read it as row 1 with field "2".
        scrolls.sort((a, b) -> b.list().length() - a.list().length());
        // Serialises the rewritten tree, so every marker object appears as an empty text
        // component.
        return new Sorted(GSON.toJson(root), values, List.copyOf(scrolls));
    }

    static Scroll scroll(JsonObject spec, Function<String, Optional<String>> lookup) {
        String list = string(spec, "list"); if (list == null || !NAME.matcher(list).matches()) return null;
        int start = whole(string(spec, "start"), lookup, 1);
        String count = string(spec, "count");
        // Start is clamped to 1..MAX_ITEM and stored as an offset, so start "3" gives offset 2 and
        // row 1 shows item 3. A missing count becomes -1, which means bare row keys are not
        // answered here.
        return new Scroll(list, Math.min(Math.max(start, 1), MAX_ITEM) - 1,
            count == null ? -1 : Math.min(Math.max(whole(count, lookup, 0), 0), MAX_ITEM));
    }

    /**
     * Placeholders are filled, commas removed and the value floored, then clamped to ±MAX_ITEM.
     * For example, "1,250.7" becomes 999, and non-numeric text gives the fallback.
     */
    private static int whole(String text, Function<String, Optional<String>> lookup, int fallback) {
        if (text == null) return fallback;
        String filled = DialogConditions.fill(text, lookup).trim().replace(",", "");
        if (!NUMBER.matcher(filled).matches()) return fallback;
        double n = Math.floor(Double.parseDouble(filled));
        return n > MAX_ITEM ? MAX_ITEM : n < -MAX_ITEM ? -MAX_ITEM : (int)n;
    }

    private static void collect(JsonElement element, List<JsonObject> out) {
        if (element.isJsonArray()) { for (JsonElement child : element.getAsJsonArray()) collect(child, out); return; }
        if (!element.isJsonObject()) return;
        JsonObject obj = element.getAsJsonObject();
        JsonElement insertion = obj.get("insertion");
        if (insertion != null && insertion.isJsonPrimitive() && insertion.getAsString().startsWith(SORT)) {
            try {
                JsonElement spec = JsonParser.parseString(insertion.getAsString().substring(SORT.length()));
                if (spec.isJsonObject()) out.add(spec.getAsJsonObject());
            } catch (JsonParseException | IllegalStateException ignored) {}
            // The key set is copied before removal so the object is not changed while it is being
            // iterated. Because the method returns next, specs nested inside a marker object are
            // never collected.
            for (String key : new ArrayList<>(obj.keySet())) obj.remove(key);
            obj.add("text", new JsonPrimitive(""));
            return;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) collect(entry.getValue(), out);
    }

    /**
     * Slot values are indexes into the original children array, not positions in the sorted list.
     * Example: 10 shown pieces, 4 slots, page "5". That gives 3 pages with the page clamped to 3,
     * so slot_1 and slot_2 hold the 9th and 10th sorted indexes, while slot_3 and slot_4 are "".
     */
    static Map<String, String> arrange(JsonObject spec, Function<String, Optional<String>> lookup, Predicate<String> holds) {
        String name = string(spec, "name");
        if (name == null || !NAME.matcher(name).matches()) return Map.of();
        JsonArray children = array(spec, "children"); int count = Math.min(children.size(), MAX_CHILDREN);
        List<JsonObject> pieces = new ArrayList<>();
        // Non-object children become empty objects so that indexes stay aligned with the children
        // array.
        for (int i = 0; i < count; i++) { JsonElement c = children.get(i); pieces.add(c.isJsonObject() ? c.getAsJsonObject() : new JsonObject()); }
        List<String> keys = new ArrayList<>(); List<Boolean> desc = new ArrayList<>();
        JsonArray orders = array(spec, "orders");
        for (int o = 0; o < Math.min(orders.size(), MAX_ORDERS); o++) {
            if (!orders.get(o).isJsonObject()) continue;
            JsonObject order = orders.get(o).getAsJsonObject();
            // Only the first order whose "if" holds supplies keys, because of the break below. If
            // no order applies, the list of keys is empty and the children keep their original
            // order.
            if (!holds.test(string(order, "if"))) continue;
            JsonArray ks = array(order, "keys");
            for (int k = 0; k < Math.min(ks.size(), MAX_KEYS); k++) {
                if (!ks.get(k).isJsonObject()) continue;
                String prop = string(ks.get(k).getAsJsonObject(), "prop");
                // Only a JSON boolean true makes a key descending, so the string "true" sorts
                // ascending.
                if (prop != null) { keys.add(prop); JsonElement d = ks.get(k).getAsJsonObject().get("desc"); desc.add(d != null && d.isJsonPrimitive() && d.getAsJsonPrimitive().isBoolean() && d.getAsBoolean()); }
            }
            break;
        }
        // Only pieces whose "show" condition holds take part in sorting and paging.
        List<Integer> shown = new ArrayList<>(); Map<Integer, List<String>> sortBy = new HashMap<>();
        for (int i = 0; i < pieces.size(); i++) {
            JsonObject piece = pieces.get(i); if (!holds.test(string(piece, "show"))) continue;
            shown.add(i); List<String> vs = new ArrayList<>();
            for (String key : keys) vs.add(value(piece, key, lookup, holds));
            sortBy.put(i, vs);
        }
        // List.sort is stable, so pieces that tie on every key stay in child order.
        shown.sort((a, b) -> { List<String> va = sortBy.get(a), vb = sortBy.get(b); for (int index = 0; index < keys.size(); index++) { int c = compare(va.get(index), vb.get(index)); if (c != 0) return desc.get(index) ? -c : c; } return 0; });
        int slots = Math.max(1, Math.min(MAX_SLOTS, integer(spec, "slots", 1))), pages = Math.max(1, (shown.size() + slots - 1) / slots);
        String asked = string(spec, "page");
        Double wanted = asked == null ? null : number(DialogConditions.fill(asked, lookup));
        // A missing or non-numeric page gives page 1, and any other value is floored and clamped
        // to 1..pages.
        int page = wanted == null ? 1 : (int)Math.max(1, Math.min(pages, Math.floor(wanted)));
        Map<String, String> out = new LinkedHashMap<>();
        out.put(name + "_page", String.valueOf(page)); out.put(name + "_pages", String.valueOf(pages)); out.put(name + "_count", String.valueOf(shown.size()));
        for (int k = 0; k < slots; k++) { int at = (page - 1) * slots + k; out.put(name + "_slot_" + (k + 1), at < shown.size() ? String.valueOf(shown.get(at)) : ""); }
        return out;
    }

    private static String value(JsonObject piece, String prop, Function<String, Optional<String>> lookup, Predicate<String> holds) {
        JsonElement props = piece.get("props"); if (props == null || !props.isJsonObject()) return "";
        JsonElement p = props.getAsJsonObject().get(prop); if (p == null || !p.isJsonObject()) return "";
        JsonArray rules = array(p.getAsJsonObject(), "rules");
        // The first rule whose condition holds wins, and otherwise the base "value" is used. A
        // missing property yields "", which compares as text.
        for (JsonElement r : rules) if (r.isJsonObject() && holds.test(string(r.getAsJsonObject(), "if"))) { String v = string(r.getAsJsonObject(), "value"); return v == null ? "" : DialogConditions.fill(v, lookup); }
        String v = string(p.getAsJsonObject(), "value"); return v == null ? "" : DialogConditions.fill(v, lookup);
    }

    /**
     * Numbers sort before text and compare by value, so "9" comes before "10" and "5" before
     * "abc". Text compares case-insensitively after trimming.
     */
    static int compare(String a, String b) {
        Double x = number(a), y = number(b);
        if (x != null && y != null) return x.doubleValue() == y.doubleValue() ? 0 : x.doubleValue() < y.doubleValue() ? -1 : 1;
        if (x != null) return -1; if (y != null) return 1;
        return Integer.signum(a.trim().toLowerCase(Locale.ROOT).compareTo(b.trim().toLowerCase(Locale.ROOT)));
    }

    private static Double number(String s) {
        if (s == null) return null; String t = s.trim(); if (!NUMBER.matcher(t).matches()) return null;
        // Overflowing input such as "1e400" parses as infinity and is treated as text.
        double d = Double.parseDouble(t); return Double.isFinite(d) ? d : null;
    }

    private static String string(JsonObject o, String key) { JsonElement e = o.get(key); return e != null && e.isJsonPrimitive() ? e.getAsString() : null; }
    private static int integer(JsonObject o, String key, int fallback) { JsonElement e = o.get(key); return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback; }
    private static JsonArray array(JsonObject o, String key) { JsonElement e = o.get(key); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
}
