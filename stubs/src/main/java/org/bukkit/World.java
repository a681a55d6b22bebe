/* Stand-in for the Bukkit API (no registry serves it): a world, here only its name and folder. */
package org.bukkit;

import java.io.File;

public interface World {

    String getName();

    File getWorldFolder();
}
