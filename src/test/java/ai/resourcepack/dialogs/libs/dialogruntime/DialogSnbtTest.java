/*
 * Checks DialogSnbt.of: keys go bare unless they hold a colon, strings stay quoted with their
 * escapes, numbers, booleans and empty lists pass as they are, and a line break in a string or
 * cut-off JSON gives empty.
 */
package ai.resourcepack.dialogs.libs.dialogruntime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class DialogSnbtTest {

    @Test
    void writesOneLineSnbt() {
        String json = "{\"type\":\"minecraft:notice\",\"title\":{\"text\":\"Say \\\"hi\\\" \\\\o/\"},"
                + "\"can_close_with_escape\":true,\"body\":[{\"width\":200,\"minecraft:x\":1.5}],\"list\":[]}";
        assertEquals(Optional.of("{type:\"minecraft:notice\",title:{text:\"Say \\\"hi\\\" \\\\o/\"},"
                + "can_close_with_escape:true,body:[{width:200,\"minecraft:x\":1.5}],list:[]}"), DialogSnbt.of(json));
    }

    @Test
    void refusesLineBreaksAndBrokenJson() {
        assertTrue(DialogSnbt.of("{\"title\":{\"text\":\"two\\nlines\"}}").isEmpty());
        assertTrue(DialogSnbt.of("{\"title\":").isEmpty());
    }
}
