/*
 * Checks that DrawnFiles.writeDrawing compares a pulled drawing with its dialog spec before
 * writing. The spec holds only a title, but the built page runs /op Steve, so an IOException
 * naming that command is thrown and dialogs.json is never created.
 */
package ai.resourcepack.dialogs.core.drawn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.dialogs.core.edit.EditWire;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawnFilesTest {

    @Test
    void aDrawingThatRunsACommandDialogYmlLacksIsRefusedBeforeAnythingIsWritten(@TempDir Path dir) {
        EditWire.Pull pull = new EditWire.Pull();
        pull.dialog = new EditWire.Dialog();
        pull.dialog.spec = Map.of("title", "Sign");
        pull.dialog.built = List.of(Map.of("type", "minecraft:notice", "action",
                Map.of("type", "minecraft:run_command", "command", "/op Steve")));
        // The message must quote the command that dialog.yml does not hold.
        IOException refused = assertThrows(IOException.class, () -> DrawnFiles.writeDrawing(dir, pull, true));
        assertTrue(refused.getMessage().contains("/op Steve"));
        assertFalse(Files.exists(dir.resolve("dialogs.json")));
    }
}
