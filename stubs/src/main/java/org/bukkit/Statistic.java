/* Stand-in for the Bukkit API (no registry serves it): the statistics the plug-in reads live. */
package org.bukkit;

public enum Statistic {
    DEATHS,
    PLAY_ONE_MINUTE,
    MOB_KILLS,
    PLAYER_KILLS
}
