/*
 * The one place that schedules. On Bukkit and Paper every call goes to the Bukkit scheduler; on
 * Folia, which refuses that scheduler, timers and delayed tasks run on the global region, async
 * work on the async scheduler, and work for a player on that player's entity scheduler. Callers
 * get a Task they can cancel without knowing which scheduler is behind it. Delays are in ticks.
 */
package net.beltaza.leaderboards.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Plant Aufgaben auf Bukkit/Paper und auf Folia. */
public final class Scheduler {

    /** Eine geplante Aufgabe, die sich abbrechen laesst. */
    public interface Task {
        void cancel();
    }

    /** Once per class load - the server type cannot change while it runs. */
    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** Laeuft der Server auf Folia? */
    public static boolean folia() {
        return FOLIA;
    }

    /** Wiederholt {@code task} alle {@code period} Ticks, zuerst nach {@code delay}. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia refuses a delay or period below 1 tick.
            ScheduledTask handle = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    scheduled -> task.run(), Math.max(1, delay), Math.max(1, period));
            return handle::cancel;
        }
        BukkitTask handle = Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period);
        return handle::cancel;
    }

    /** Fuehrt {@code task} einmal nach {@code delay} Ticks aus. */
    public static Task later(Plugin plugin, Runnable task, long delay) {
        if (FOLIA) {
            ScheduledTask handle = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                    scheduled -> task.run(), Math.max(1, delay));
            return handle::cancel;
        }
        BukkitTask handle = Bukkit.getScheduler().runTaskLater(plugin, task, delay);
        return handle::cancel;
    }

    /** Abseits des Hauptthreads ausfuehren. */
    public static void async(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /** Im globalen Kontext ausfuehren - auf Bukkit der Hauptthread. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Im Kontext des Spielers ausfuehren, wo seine Daten und sein Inventar sicher sind. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) {
            // No retired callback: a player who left needs no menu or sample any more.
            player.getScheduler().execute(plugin, task, null, 1L);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
