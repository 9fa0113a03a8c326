/*
 * Checks the rp:if, rp:row and rp:bar markers and the {name} placeholders in drawn dialog JSON
 * against one fixed set of values and one granted permission, vip. Values come through a lookup
 * that gives an empty Optional for an unknown name.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** The markers and placeholders drawn dialogs carry. */
class DialogMarkersTest {

    private static final Map<String, String> VALUES = Map.of("coins", "12", "mode", "Dark", "blank", " ",
            "shop", "[{\"name\":\"Sword\",\"value\":\"sword\"},\"Bow\"]");
    private static final Function<String, Optional<String>> LOOKUP = name -> Optional.ofNullable(VALUES.get(name));
    private static final Predicate<String> PERMS = Set.of("vip")::contains;

    @Test
    void conditionsKeepOnlyWhatHolds() {
        String json = "{\"body\":[{\"text\":\"a\",\"insertion\":\"rp:if:perm:vip && {coins} >= 10\"},"
                + "{\"text\":\"b\",\"insertion\":\"rp:if:perm:admin\"}],"
                + "\"label\":{\"text\":\"c\",\"insertion\":\"rp:if:!{mode}\"}}";
        // Component a holds (vip, and 12 >= 10) and loses only its marker; b fails and leaves the
        // array; the label fails because Dark is not blank, and as an object field it stays with
        // empty text.
        assertEquals("{\"body\":[{\"text\":\"a\"}],\"label\":{\"text\":\"\"}}", DialogConditions.strip(json, LOOKUP, PERMS));
        assertTrue(DialogConditions.test("{mode} == dark", LOOKUP, PERMS));
        assertTrue(DialogConditions.test("perm:admin || {coins} < 20", LOOKUP, PERMS));
        // Comparing Dark with dark above ignores case; an unknown name or a blank value makes a
        // condition false, and 12 equals 12.0 as a number, so != fails.
        assertFalse(DialogConditions.test("{missing} >= 0", LOOKUP, PERMS));
        assertFalse(DialogConditions.test("{blank}", LOOKUP, PERMS));
        assertFalse(DialogConditions.test("{coins} != 12.0", LOOKUP, PERMS));
    }

    @Test
    void placeholdersFillWithFallbacksAndChoices() {
        assertTrue(DialogPlaceholders.any("{\"text\":\"{coins}\"}"));
        assertFalse(DialogPlaceholders.any("{\"text\":\"none\"}"));
        // Only string values are filled, not the {coins} key; a blank value takes the fallback
        // none, the mode choice matches dark ignoring case, and the unknown name takes the
        // trailing ? fallback.
        assertEquals("{\"text\":\"12 coins, none, Night, ?\",\"{coins}\":1}", DialogPlaceholders.fill(
                "{\"text\":\"{coins} coins, {blank|none}, {mode?dark=Night|light=Day}, {missing?a=b|?}\",\"{coins}\":1}", LOOKUP));
        // Choices compare as numbers, so 1 picks the 1.0 entry.
        assertEquals(Optional.of("first"), DialogPlaceholders.choose("1.0=first|2=second", Optional.of("1")));
        assertEquals(Optional.empty(), DialogPlaceholders.choose("1=first", Optional.of("3")));
    }

    @Test
    void rowsShowWhileTheirItemAnswers() {
        Function<String, Optional<String>> rows = name -> LOOKUP.apply(name).or(() -> DialogRows.item(name, Map.of(), LOOKUP));
        // shop_1 is the first item's value and shop_1_name its name; the plain string item answers
        // for itself as shop_2.
        assertEquals(Optional.of("sword"), rows.apply("shop_1"));
        assertEquals(Optional.of("Sword"), rows.apply("shop_1_name"));
        assertEquals(Optional.of("Bow"), rows.apply("shop_2"));
        assertEquals(Optional.of("given"), DialogRows.item("shop_1", Map.of("shop", "[\"given\"]"), LOOKUP));
        String json = "[{\"text\":\"1\",\"insertion\":\"rp:row:shop_1\"},{\"text\":\"3\",\"insertion\":\"rp:row:shop_3\"}]";
        // shop_3 has no item, so that component is dropped and the kept one loses its marker.
        assertEquals("[{\"text\":\"1\"}]", DialogRows.strip(json, rows));
    }

    @Test
    void barsDrawTheirLevels() {
        String json = "{\"text\":\"\",\"insertion\":\"rp:bar:{\\\"value\\\":\\\"13\\\",\\\"max\\\":20,\\\"cells\\\":4,\\\"glyphs\\\":\\\"-+#\\\"}\"}";
        // 13 of 20 over 4 cells is 2.6 cells: two full #, one part-filled + and one empty - give
        // ##+-.
        assertEquals("{\"text\":\"##+-\"}", DialogBars.fill(json));
        assertEquals("", DialogBars.draw("{\"value\":\"{x}\",\"max\":20,\"glyphs\":\"-#\"}"));
    }
}
