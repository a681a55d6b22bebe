/* Stand-in for the Paper API (no registry serves it): a region-scheduler task; unused on the stand-in. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER
    }
}
