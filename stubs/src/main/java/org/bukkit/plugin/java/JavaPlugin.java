/* Stand-in for the Bukkit API (no registry serves it): the base class of a plug-in's main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginSetup;

/**
 * The host creates the main class; the no-argument constructor takes what the host prepared for
 * it (server, plugin.yml, data folder, class loader), so a plug-in cannot be created by hand.
 */
public abstract class JavaPlugin implements Plugin {

    private final PluginSetup setup;
    private final Logger logger;

    protected JavaPlugin() {
        setup = PluginSetup.current();
        logger = setup.logger();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The command of that name from this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = setup.server().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public Server getServer() {
        return setup.server();
    }

    @Override
    public String getName() {
        return setup.description().getName();
    }

    @Override
    public File getDataFolder() {
        return setup.dataFolder();
    }

    @Override
    public InputStream getResource(String path) {
        // Only the plug-in's own jar or folder is searched, never the server's class path.
        URL url = setup.loader() == null ? null : setup.loader().findResource(path);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            // No cached jar handle, so a replaced jar is read afresh.
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    @Override
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File target = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            logger.severe("Could not save " + path + " to " + target + ": " + failed);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return setup.description();
    }
}
