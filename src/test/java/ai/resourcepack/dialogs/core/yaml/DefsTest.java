/*
 * Checks parsing of Defs.After words and the JSON that Defs.ModelData builds from its lists of raw
 * entries.
 */
package ai.resourcepack.dialogs.core.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class DefsTest {

    @Test
    void afterParsesLooselyAndRefusesUnknownWords() {
        // Parsing trims spaces and ignores case, so this padded mixed-case word still matches.
        assertEquals(Defs.After.WAIT_FOR_RESPONSE, Defs.After.parse(" Wait-For-Response "));
        assertEquals(Defs.After.NONE, Defs.After.parse("stay"));
        assertNull(Defs.After.parse("later"));
        // The game knows no seamless: it goes out as none.
        assertEquals("none", Defs.After.SEAMLESS.json());
    }

    @Test
    void modelDataSortsAutoEntriesByKindAndDropsEmptyOnes() {
        // The first list holds auto entries: 1 goes to floats, true to flags, x to strings, and
        // {gone} fills to nothing and is dropped; NaN, maybe and the typed lists' other entries
        // show bad values dropped, while " y " keeps its spaces and #ff0000 becomes 16711680.
        Defs.ModelData data = new Defs.ModelData(List.of("1", "true", "x", "{gone}"), List.of("2", "NaN"),
                List.of("maybe"), List.of(" y "), List.of("#ff0000"));
        assertEquals("{\"floats\":[1.0,2.0],\"flags\":[true],\"strings\":[\"x\",\" y \"],\"colors\":[16711680]}",
                data.json(s -> s.replace("{gone}", "")).toString());
        // NONE yields null rather than an empty object.
        assertNull(Defs.ModelData.NONE.json(s -> s));
    }
}
