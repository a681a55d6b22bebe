/* Stand-in for the Bukkit API (no registry serves it): a scheduled task. */
package org.bukkit.scheduler;

public interface BukkitTask {

    /** A later run no longer happens; a run in progress finishes. */
    void cancel();
}
