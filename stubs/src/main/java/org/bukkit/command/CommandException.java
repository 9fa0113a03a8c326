// Stand-in for the Bukkit API class org.bukkit.command.CommandException (Minecraft is not rebuilt).
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
