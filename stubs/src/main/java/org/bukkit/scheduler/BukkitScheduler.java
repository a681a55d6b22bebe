/* Stand-in for the Bukkit API (no registry serves it): tasks on the main thread or a worker pool. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Delays and periods count ticks, 20 a second; the main-thread ones run one at a time. */
public interface BukkitScheduler {

    /** On the main thread, at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** On a worker thread, now. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
