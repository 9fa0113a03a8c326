/*
 * Checks how Conditions.test judges condition strings against one shared Scope for Steve whose
 * values cover numbers, booleans, a zero, a word and a value that itself holds an operator. Blank
 * or null conditions hold; a placeholder holds unless it is false, zero or unset; comparisons
 * treat numbers by value and words without case.
 */
package ai.resourcepack.dialogs.core.placeholder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConditionsTest {

    @TempDir
    static File folder;
    /**
     * Built once in start and shared by both tests, since neither changes the values.
     */
    static TestEngine host;
    static Scope scope;

    @BeforeAll
    static void start() throws Exception {
        host = new TestEngine(folder, "");
        // sneaky holds the text "2 == 2", used to show that a filled value is not parsed again as
        // a condition.
        scope = new Scope(host.engine, host.join("Steve"), "test:x", new HashMap<>(Map.of(
                "page", "2", "on", "true", "off", "false", "zero", "0", "color", "Red", "sneaky", "2 == 2")),
                Set.of(), null, null);
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @Test
    void valuesHoldUnlessBlankFalseOrZero() {
        // A null or blank condition counts as true.
        assertTrue(Conditions.test(null, scope) && Conditions.test(" ", scope));
        assertTrue(Conditions.test("{on}", scope) && Conditions.test("{player}", scope));
        assertFalse(Conditions.test("{off}", scope) || Conditions.test("{zero}", scope) || Conditions.test("{unset}", scope));
        assertTrue(Conditions.test("!{unset}", scope));
        assertFalse(Conditions.test("!{on}", scope));
    }

    @Test
    void comparesNumbersByValueAndWordsIgnoringCase() {
        // page is "2", so "== 2.0" holds because both sides are read as the number 2.
        assertTrue(Conditions.test("{page} > 1", scope) && Conditions.test("{page} == 2.0", scope));
        assertFalse(Conditions.test("{page} >= 3", scope) || Conditions.test("{page} < 2", scope));
        assertTrue(Conditions.test("{color} == red", scope) && Conditions.test("{color} != blue", scope));
        // Words have no order, and a value's own operator is only text.
        assertFalse(Conditions.test("{color} > 1", scope) || Conditions.test("{sneaky} == 2", scope));
        // With page at 2, the leading ! makes this comparison come out false.
        assertFalse(Conditions.test("!{page} <= 5", scope));
    }
}
