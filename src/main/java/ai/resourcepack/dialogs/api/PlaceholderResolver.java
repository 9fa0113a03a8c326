/*
 * Single-method interface, so a lambda can turn a raw placeholder argument into text for one
 * viewer.
 */
package ai.resourcepack.dialogs.api;

import org.bukkit.entity.Player;

/** Resolves plugin-specific placeholders. */
@FunctionalInterface
public interface PlaceholderResolver {
    String resolve(Player viewer, DialogContext context, String rawArgument);
}
