/* Stand-in for the Bukkit API (no registry serves it): a place in a world. */
package org.bukkit;

/** Plain: the plug-in only hands a player's location back to playSound, so nothing is kept. */
public class Location {

    public Location(World world, double x, double y, double z) {
    }
}
