/*
 * Builds the storage a plugin keeps its own data in, from the `storage:` section of its settings.
 * The one form there is: a YAML file in the plugin's data folder, named by the key `file`; a
 * missing section or key gives the default name.
 */
package net.beltaza.leaderboards.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Baut den Speicher aus dem {@code storage:}-Abschnitt der Einstellungen.
 */
public final class StorageFactory {

    /** Used when the section or its `file` key is missing. */
    public static final String DEFAULT_FILE = "roster.yml";

    private StorageFactory() {
    }

    /** @param section the {@code storage:} section, may be null */
    public static YamlStorage baue(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? DEFAULT_FILE : section.getString("file", DEFAULT_FILE);
        return new YamlStorage(plugin, new File(plugin.getDataFolder(), name));
    }
}
