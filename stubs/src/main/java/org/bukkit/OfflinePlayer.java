/* Stand-in for the Bukkit API (no registry serves it): a player known by id, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** null for an id the server never saw. */
    String getName();

    /** Milliseconds since the epoch; 0 if never played. */
    long getLastPlayed();
}
