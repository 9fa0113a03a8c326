package ai.resourcepack.dialogs.libs.common.scheduler;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling that works on Folia as well as on Spigot and Paper.
 *
 * <p>On Folia a player belongs to a region thread, and the global region has its own; the
 * schedulers for both are reached by reflection because the Bukkit API this is built against
 * doesn't have them. Elsewhere everything that isn't async runs on the main thread through the
 * Bukkit scheduler.</p>
 */
public final class Tasks {

    private static final String FOLIA = "io.papermc.paper.threadedregions.";
    private static final boolean IS_FOLIA = present(FOLIA + "RegionizedServer");

    private Tasks() {
    }

    /** A scheduled task that can be cancelled. */
    public interface Handle {
        void cancel();
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return IS_FOLIA;
    }

    /** Whether the current thread may touch this player. */
    public static boolean owns(Player player) {
        if (!IS_FOLIA) return Bukkit.isPrimaryThread();
        return (Boolean) call(null, "org.bukkit.Bukkit", "isOwnedByCurrentRegion", player);
    }

    /** Whether the current thread is the global one (the main thread off Folia). */
    public static boolean global() {
        if (!IS_FOLIA) return Bukkit.isPrimaryThread();
        return (Boolean) call(null, "org.bukkit.Bukkit", "isGlobalTickThread");
    }

    /** Runs the task on the player's thread, at once when this thread already owns the player. */
    public static void now(Plugin plugin, Player player, Runnable task) {
        if (owns(player)) task.run();
        else on(plugin, player, task);
    }

    /** Runs the task on the player's thread, on its next tick. */
    public static void on(Plugin plugin, Player player, Runnable task) {
        if (!IS_FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        // The retired callback is null: a task for a player who has left is simply dropped.
        call(scheduler(player), FOLIA + "scheduler.EntityScheduler", "run", plugin, consumer(task), null);
    }

    /** Runs the task on the player's thread after the given ticks. */
    public static void onLater(Plugin plugin, Player player, Runnable task, long ticks) {
        if (!IS_FOLIA) {
            Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
            return;
        }
        // Folia refuses delays under one tick.
        call(scheduler(player), FOLIA + "scheduler.EntityScheduler", "runDelayed", plugin, consumer(task), null,
                Math.max(1L, ticks));
    }

    /** Runs the task on the global thread, on its next tick. */
    public static void global(Plugin plugin, Runnable task) {
        if (!IS_FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        call(globalScheduler(), FOLIA + "scheduler.GlobalRegionScheduler", "run", plugin, consumer(task));
    }

    /** Runs the task on the global thread after the given ticks. */
    public static Handle globalLater(Plugin plugin, Runnable task, long ticks) {
        if (!IS_FOLIA) return handle(Bukkit.getScheduler().runTaskLater(plugin, task, ticks));
        return handle(call(globalScheduler(), FOLIA + "scheduler.GlobalRegionScheduler", "runDelayed", plugin,
                consumer(task), Math.max(1L, ticks)));
    }

    /** Runs the task off the server's threads. */
    public static void async(Plugin plugin, Runnable task) {
        if (!IS_FOLIA) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return;
        }
        call(asyncScheduler(), FOLIA + "scheduler.AsyncScheduler", "runNow", plugin, consumer(task));
    }

    /** Runs the task off the server's threads after a delay and then every period, in ticks. */
    public static Handle asyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!IS_FOLIA) return handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
        // The async scheduler counts in time rather than ticks; a tick is 50 ms.
        return handle(call(asyncScheduler(), FOLIA + "scheduler.AsyncScheduler", "runAtFixedRate", plugin,
                consumer(task), Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS));
    }

    private static Handle handle(BukkitTask task) {
        return task::cancel;
    }

    private static Handle handle(Object scheduled) {
        return () -> call(scheduled, FOLIA + "scheduler.ScheduledTask", "cancel");
    }

    private static Consumer<Object> consumer(Runnable task) {
        return scheduled -> task.run();
    }

    private static Object scheduler(Player player) {
        return call(player, "org.bukkit.entity.Entity", "getScheduler");
    }

    private static Object globalScheduler() {
        return call(null, "org.bukkit.Bukkit", "getGlobalRegionScheduler");
    }

    private static Object asyncScheduler() {
        return call(null, "org.bukkit.Bukkit", "getAsyncScheduler");
    }

    /** Calls the method of that type whose name and parameters fit the arguments. */
    private static Object call(Object target, String type, String name, Object... args) {
        try {
            for (Method m : Class.forName(type).getMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) return m.invoke(target, args);
            }
            throw new NoSuchMethodException(type + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not schedule on Folia: " + e, e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
