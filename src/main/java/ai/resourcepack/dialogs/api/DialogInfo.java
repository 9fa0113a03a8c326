/*
 * Record holding a dialog's id, source, optional command and permission, and lists of args and
 * inputs.
 */
package ai.resourcepack.dialogs.api;

import java.util.List;
import java.util.Optional;

public record DialogInfo(
        String id,
        String source,
        Optional<String> command,
        Optional<String> permission,
        List<String> args,
        List<String> inputs
) {
}
