package ai.resourcepack.dialogs.core.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.TestEngine;
import ai.resourcepack.standin.StandInPlayer;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises the Text placeholder filler against Scopes for one joined player. Values are looked up
 * in the scope's own map, then in a withMore fallback, then in row bindings, with defaults and
 * choice lists written inside the braces. Keys marked as player input keep their MiniMessage tags
 * as literal text, and JSON mode escapes filled values so the result stays valid JSON. Also checks
 * how Text tells JSON components from MiniMessage and when it reports a JSON problem.
 */
class TextTest {

    @TempDir
    static File folder;
    static TestEngine host;
    static StandInPlayer player;

    @BeforeAll
    static void start() throws Exception {
        host = new TestEngine(folder, "");
        player = host.join("Steve");
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    /**
     * Copies values into a mutable HashMap; untrusted names the keys that came from player input.
     */
    static Scope scope(Map<String, String> values, Set<String> untrusted) {
        return new Scope(host.engine, player, "test:x", new HashMap<>(values), untrusted, null, null);
    }

    @Test
    void fillsPlaceholdersAsTheyAreWritten() {
        // name is set in both maps and the scope's own value Al "B" wins over the fallback's
        // hidden.
        Scope s = scope(Map.of("name", "Al \"B\"", "n", "2", "blank", " "), Set.of())
                .withMore(Map.of("name", "hidden", "other", "more")::get);
        // Traced: {nobody} has no value and is left as written, blank is only a space so
        // {blank|none} gives none, n is 2 so the choice gives two, other comes from the fallback
        // and player is Steve.
        assertEquals("Al \"B\" {nobody} none two more Steve",
                Text.fill("{name} {nobody} {blank|none} {n?1=one|2=two|many} {other} {player}", s, Text.Mode.RAW));
        // withRow binds the prefix row to a map with only id, so row.id gives 7 and row.name stays
        // unfilled.
        assertEquals("7 {row.name}", Text.fill("{row.id} {row.name}", s.withRow("row", Map.of("id", "7")), Text.Mode.RAW));
        // In JSON mode the quotes in Al "B" are escaped, keeping the string literal intact.
        assertEquals("{\"text\":\"Al \\\"B\\\"\"}", Text.fill("{\"text\":\"{name}\"}", s, Text.Mode.JSON));
    }

    @Test
    void playerInputShowsAsWrittenInMiniMessageAndJson() {
        Scope s = scope(Map.of("typed", "<red>hi", "set", "<red>hi"), Set.of("typed"));
        // typed is player input, so its tag shows as written; set is not, so its tag is read as
        // MiniMessage and only hi remains.
        assertEquals("<red>hi hi", Text.plain("{typed} {set}", s));
        JsonObject json = Text.json("{\"text\":\"{typed}\",\"color\":\"gold\"}", s).getAsJsonObject();
        assertEquals("<red>hi", json.get("text").getAsString());
        assertEquals("gold", json.get("color").getAsString());
    }

    @Test
    void tellsJsonComponentsFromMiniMessage() {
        assertTrue(Text.isJson("[\"a\", {\"text\":\"b\"}]"));
        assertFalse(Text.isJson("{player} joined"));
        // Text that is not trying to be JSON gets no problem, while an unclosed object gets one
        // and is not JSON.
        assertNull(Text.jsonProblem("{player} joined"));
        assertNotNull(Text.jsonProblem("{\"text\":1"));
        assertFalse(Text.isJson("{\"text\":1"));
    }
}
