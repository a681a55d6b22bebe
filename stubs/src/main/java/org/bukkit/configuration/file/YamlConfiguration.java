/*
 * Stand-in for the Bukkit configuration API, backed by SnakeYAML (no registry serves the real one).
 * Loads YAML text into a MemorySection: the values through SnakeYAML's safe loader, the comment
 * lines above each key from SnakeYAML's node tree (comment processing on). Saving writes the tree
 * itself, key by key, so each key's comments land above it at its indentation; SnakeYAML renders
 * the keys and leaf values (block style, 2-space indent). Blank lines and inline comments are lost.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/** A configuration read from and written to YAML. */
public class YamlConfiguration extends MemorySection {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    public YamlConfiguration() {
    }

    /** Loads a file (UTF-8), replacing the current contents; a missing file is a FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Loads YAML text and closes the reader; the contents are replaced only when it parses. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (reader) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        }
        Object data;
        try {
            // Yaml instances are not thread-safe, so each load makes its own.
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text.toString());
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()));
        }
        if (data != null && !(data instanceof Map))
            throw new InvalidConfigurationException("The top level is not a map of keys.");

        for (String key : getKeys(false)) set(key, null);
        if (data != null)
            ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
        readComments(text.toString());
    }

    private void readComments(String text) {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        Node root;
        try {
            root = new Yaml(options).compose(new StringReader(text));
        } catch (YAMLException e) {
            // The values are loaded already; a comment SnakeYAML cannot place only costs the comments.
            return;
        }
        if (root instanceof MappingNode mapping) readComments(mapping, "");
    }

    private void readComments(MappingNode mapping, String prefix) {
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            // SnakeYAML hangs the comment lines above a key (the file's header too, for the
            // first key) on the key node; blank lines come as BLANK_LINE and are left out.
            List<String> lines = new ArrayList<>();
            if (key.getBlockComments() != null)
                for (CommentLine line : key.getBlockComments())
                    if (line.getCommentType() == CommentType.BLOCK) {
                        String value = line.getValue();
                        lines.add(value.startsWith(" ") ? value.substring(1) : value);
                    }
            if (!lines.isEmpty()) setComments(path, lines);
            if (tuple.getValueNode() instanceof MappingNode child && isConfigurationSection(path))
                readComments(child, path + ".");
        }
    }

    /** Like load(File), but errors are logged and give an empty configuration (a missing file only at FINE). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // "Load it if it is there" is a normal use, so a missing file is not reported loudly.
            LOGGER.log(Level.FINE, "No file " + file + ", the configuration stays empty.");
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Like load(Reader), but errors are logged and give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load a configuration: " + e.getMessage());
        }
        return config;
    }

    /** Writes saveToString() as UTF-8; the folder must exist. */
    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The configuration as YAML, each key below its comment lines. */
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        // Long texts stay on one line instead of being folded at 80 columns.
        options.setSplitLines(false);
        StringBuilder out = new StringBuilder();
        write(this, "", new Yaml(options), out);
        return out.toString();
    }

    private static void write(ConfigurationSection section, String indent, Yaml yaml, StringBuilder out) {
        for (String key : section.getKeys(false)) {
            for (String line : section.getComments(key))
                out.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
            Object value = section.get(key);
            ConfigurationSection child = value instanceof ConfigurationSection s ? s : null;
            if (child != null && !child.getKeys(false).isEmpty()) {
                out.append(indent).append(yaml.dump(key).trim()).append(":\n");
                write(child, indent + "  ", yaml, out);
                continue;
            }
            // SnakeYAML renders the key with its value (quoting and lists included); every
            // non-empty line is then moved to this key's indentation.
            String text = yaml.dump(Collections.singletonMap(key, child != null ? Map.of() : value));
            for (String line : text.split("\n"))
                out.append(line.isEmpty() ? "" : indent + line).append('\n');
        }
    }
}
