/*
 * Keeps one YAML file in a plugin's data folder and nothing else: load() reads it into a fresh
 * YamlConfiguration, save() writes a whole configuration back. What goes into the file is the
 * caller's business. A file that cannot be read is copied aside as <name>.broken before anything
 * can overwrite it, and every error is logged instead of thrown, so a bad file never stops the
 * plugin from starting or stopping.
 */
package net.beltaza.leaderboards.lib.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
            return data;
        } catch (IOException | InvalidConfigurationException trouble) {
            plugin.getLogger().severe("Could not read " + file.getName() + ": " + trouble);
            keepBrokenCopy();
            // A half-filled configuration would be saved back as if it were complete.
            return new YamlConfiguration();
        }
    }

    /** Schreibt {@code data} als ganze Datei; false, wenn das nicht ging (geloggt). */
    public boolean save(YamlConfiguration data) {
        File parent = file.getAbsoluteFile().getParentFile();
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            parent.mkdirs();
            // Written beside the file and moved over it, so a crash mid-write leaves the old file
            // intact instead of a truncated one.
            data.save(temp);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException trouble) {
            plugin.getLogger().severe("Could not write " + file.getName() + ": " + trouble);
            return false;
        }
    }

    /** Die kaputte Datei aufheben - der naechste save() ersetzt sie sonst. */
    private void keepBrokenCopy() {
        File broken = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".broken");
        try {
            Files.copy(file.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().severe("Kept a copy as " + broken.getName() + " - the plugin starts "
                    + "with an empty " + file.getName() + ".");
        } catch (IOException trouble) {
            plugin.getLogger().severe("Could not keep a copy of " + file.getName() + ": " + trouble);
        }
    }
}
