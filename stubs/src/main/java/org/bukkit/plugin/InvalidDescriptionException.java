// Stand-in for the Bukkit API class org.bukkit.plugin.InvalidDescriptionException (Minecraft is not
// rebuilt): a plugin.yml that lacks or misspells what a plug-in needs.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
