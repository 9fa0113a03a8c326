// Stand-in for the Bukkit API class org.bukkit.event.HandlerList (Minecraft is not rebuilt): the
// listeners of one event class, kept in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        int at = 0;
        // After every listener of the same or a lower priority: equal priorities run in order.
        while (at < listeners.size() && listeners.get(at).getPriority().getSlot() <= listener.getPriority().getSlot()) at++;
        listeners.add(at, listener);
        baked = listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (listeners.remove(listener)) baked = listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(r -> r.getListener() == listener)) baked = listeners.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(r -> r.getPlugin() == plugin)) baked = listeners.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) h.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }
}
