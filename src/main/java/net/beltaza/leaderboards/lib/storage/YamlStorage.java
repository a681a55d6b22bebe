/*
 * Keeps one YAML file in a plugin's data folder and nothing else: load() reads it into a fresh
 * YamlConfiguration, save() writes a whole configuration back. What goes into the file is the
 * caller's business. Errors are logged instead of thrown, so a bad file never stops the plugin
 * from starting or stopping.
 */
package net.beltaza.leaderboards.lib.storage;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine Datendatei im Plugin-Ordner, als YAML gelesen und geschrieben.
 */
public final class YamlStorage {

    private final Plugin plugin;
    private final File file;

    public YamlStorage(Plugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public File file() {
        return file;
    }

    /** Der Inhalt der Datei; leer, wenn sie fehlt oder nicht lesbar ist. */
    public YamlConfiguration load() {
        YamlConfiguration data = new YamlConfiguration();
        if (!file.isFile()) {
            return data;
        }
        try {
            data.load(file);
        } catch (IOException | InvalidConfigurationException trouble) {
            plugin.getLogger().severe("Could not read " + file.getName() + ": " + trouble);
        }
        return data;
    }

    /** Schreibt {@code data} als ganze Datei. */
    public void save(YamlConfiguration data) {
        try {
            file.getParentFile().mkdirs();
            data.save(file);
        } catch (IOException trouble) {
            plugin.getLogger().severe("Could not write " + file.getName() + ": " + trouble);
        }
    }
}
