/*
 * Stand-in for the Bukkit configuration API, backed by SnakeYAML (no registry serves the real one).
 * A tree of keys addressed by dotted paths ("board.size"), with the comment lines above each key.
 * Only the members the plug-in calls are declared; MemorySection implements them.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A node of a configuration: its keys, values, nested sections and comments. */
public interface ConfigurationSection {

    /** Keys in file order; deep adds the dotted paths of everything nested below. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    /** The nested section at path, or null when absent or a plain value. */
    ConfigurationSection getConfigurationSection(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes it, a Map becomes a section, missing parents are created. */
    void set(String path, Object value);

    String getString(String path);

    /** The text at path (numbers and booleans as text), or def. */
    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** The list at path as text; an empty list when absent. */
    List<String> getStringList(String path);

    /** The comment lines above the key at path (without "# "); empty when none. */
    List<String> getComments(String path);

    /** Replaces the comment lines above an existing key; null or empty removes them. */
    void setComments(String path, List<String> comments);
}
