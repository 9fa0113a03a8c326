// Stand-in for the Bukkit API class org.bukkit.event.EventException (Minecraft is not rebuilt).
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
