/*
 * Stand-in for the Bukkit configuration API, backed by SnakeYAML (no registry serves the real one).
 * The checked exception YamlConfiguration.load throws when a file is not valid YAML or its top
 * level is not a map of keys.
 */
package org.bukkit.configuration;

/** Text that cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
