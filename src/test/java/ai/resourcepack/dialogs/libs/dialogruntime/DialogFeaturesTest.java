/*
 * Checks DialogFeatures.missing: given slots, rows, bars, slots, a blank and a null with rows
 * known, it gives bars and slots, sorted and once each; an empty list with a null known set gives
 * an empty list.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DialogFeaturesTest {

    @Test
    void missingIsSortedWithoutDuplicatesOrBlanks() {
        assertEquals(List.of("bars", "slots"), DialogFeatures.missing(
                Arrays.asList("slots", "rows", "bars", "slots", " ", null), Set.of("rows")));
        assertEquals(List.of(), DialogFeatures.missing(List.of(), null));
    }
}
