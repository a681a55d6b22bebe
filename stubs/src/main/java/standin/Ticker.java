/* Stand-in Minecraft server: the main thread (20 ticks a second) and the async worker pool. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One thread runs the ticks and, between them, the host's own jobs (join, click, commands ...),
 * so plug-in code runs on one thread as on a real server. A task that throws is logged and the
 * others go on.
 */
final class Ticker implements BukkitScheduler {

    private final Logger log;
    private volatile Thread mainThread;
    private volatile long tick;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(run -> daemon(run, "Async worker"));
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(run -> {
        mainThread = daemon(run, "Server thread");
        return mainThread;
    });

    Ticker(Logger log) {
        this.log = log;
    }

    /** Daemon threads, so a test that never stops the server still lets the JVM end. */
    private static Thread daemon(Runnable run, String name) {
        Thread thread = new Thread(run, name);
        thread.setDaemon(true);
        return thread;
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long next, long period) {
            this.plugin = plugin;
            this.run = run;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void runLogged() {
            try {
                run.run();
            } catch (Throwable failure) {
                log.log(Level.WARNING, "A task of " + plugin.getName() + " failed", failure);
            }
        }
    }

    void start() {
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    void stop() {
        main.shutdown();
        pool.shutdown();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            tasks.stream().filter(task -> task.next <= tick).forEach(due::add);
        }
        for (Task task : due) {
            if (!task.cancelled) {
                // A one-off task is done with this run; a timer's next run is set before it runs.
                task.cancelled = task.period == 0;
                task.next = tick + task.period;
                task.runLogged();
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable run, long delay, long period) {
        synchronized (tasks) {
            Task task = new Task(plugin, run, tick + Math.max(1, delay), period);
            tasks.add(task);
            return task;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) {
        Task task = new Task(plugin, run, 0, 0);
        pool.execute(() -> {
            if (!task.cancelled) {
                task.runLogged();
            }
        });
        return task;
    }

    /** Called when a plug-in is disabled: none of its main-thread tasks runs again. */
    void cancel(Plugin plugin) {
        synchronized (tasks) {
            tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
        }
    }

    Future<?> async(Runnable run) {
        return pool.submit(run);
    }

    /** Runs the job on the main thread and waits; on the main thread itself (or stopped) at once. */
    <T> T sync(Callable<T> job) {
        if (Thread.currentThread() == mainThread || main.isShutdown()) {
            FutureTask<T> now = new FutureTask<>(job);
            now.run();
            return await(now);
        }
        return await(main.submit(job));
    }

    static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException failed) {
            if (failed.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failed.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(failed.getCause());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        }
    }

    /** Waits (off the main thread) until n more ticks have run. */
    void ticks(int n) {
        if (Thread.currentThread() == mainThread) {
            throw new IllegalStateException("ticks() would wait for itself on the main thread");
        }
        long target = tick + n;
        while (tick < target && !main.isShutdown()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
