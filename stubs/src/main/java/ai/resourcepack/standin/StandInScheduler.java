// Part of the stand-in host (Minecraft is not rebuilt): the scheduler behind
// org.bukkit.scheduler.BukkitScheduler. Sync tasks run on the main thread when their tick comes;
// async ones on a pool of other threads, their ticks counted as 50 ms.
package ai.resourcepack.standin;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sync tasks wait in a queue ordered by due tick until heartbeat runs them on the main thread, and
 * async ones go from a single timer thread to a cached pool; both kinds are tracked by id so they
 * can be cancelled per plug-in.
 */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    /** Sync tasks by the tick they are due, then by id. */
    private final PriorityQueue<Task> due = new PriorityQueue<>((a, b) -> a.tick != b.tick ? Long.compare(a.tick, b.tick) : Integer.compare(a.id, b.id));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Stand-in scheduler timer"));
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("Stand-in async task"));

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " #" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable work;
        final boolean sync;
        final long period;
        long tick;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin owner, Runnable work, boolean sync, long period) {
            this.owner = owner;
            this.work = work;
            this.sync = sync;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                work.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", e);
            }
            if (period <= 0) tasks.remove(id);
        }
    }

    private Task add(Plugin plugin, Runnable work, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, work, sync, period);
        tasks.put(task.id, task);
        if (sync) {
            task.tick = server.currentTick() + Math.max(1, delay);
            synchronized (due) {
                due.add(task);
            }
        } else if (period > 0) {
            task.future = timer.scheduleAtFixedRate(() -> pool.execute(task), Math.max(0, delay) * 50, period * 50, TimeUnit.MILLISECONDS);
        } else {
            task.future = timer.schedule(() -> pool.execute(task), Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    /** Runs the sync tasks due by this tick; on the main thread. */
    void heartbeat(long tick) {
        while (true) {
            Task task;
            synchronized (due) {
                if (due.isEmpty() || due.peek().tick > tick) return;
                task = due.poll();
            }
            if (task.cancelled) continue;
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.tick = tick + task.period;
                synchronized (due) {
                    due.add(task);
                }
            }
        }
    }

    void shutdown() {
        tasks.values().forEach(Task::cancel);
        timer.shutdownNow();
        pool.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    /**
     * A negative period repeats every tick here, whereas CraftBukkit's scheduler runs a task given
     * a period below -1 only once.
     */
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}
