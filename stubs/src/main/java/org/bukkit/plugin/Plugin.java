/* Stand-in for the Bukkit API (no registry serves it): a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    /** plugins/<name>/ in the server folder; not created until something is saved there. */
    File getDataFolder();

    /** A file packed with the plug-in (its jar or classes folder); null when absent. */
    InputStream getResource(String path);

    /** Copies a packed file into the data folder; replace=false leaves an existing file alone. */
    void saveResource(String path, boolean replace);

    Logger getLogger();

    PluginDescriptionFile getDescription();

    Server getServer();
}
