/*
 * Stand-in for the Bukkit configuration API, backed by SnakeYAML (no registry serves the real one).
 * The in-memory section: an insertion-ordered map per level (so keys keep their file order) and
 * the comment lines of each direct key. Dotted paths walk the nested sections; set() creates the
 * missing ones. YamlConfiguration extends it and reads and writes it through the public members.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();

    protected MemorySection() {
    }

    /** The section holding the last part of path; null when a parent is missing and !create. */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object child = section.values.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) return null;
                // A plain value in the way is replaced, as a path through it asks for a section.
                child = new MemorySection();
                section.values.put(key, child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * Maps become sections (sections of other configurations are copied); null entries are
     * dropped, and a dotted map key ("a.b") becomes nested sections, so every key getKeys
     * reports can be reached by its path.
     */
    private static Object wrap(Object value) {
        if (value instanceof MemorySection other) {
            MemorySection copy = new MemorySection();
            other.values.forEach((k, v) -> copy.values.put(k, wrap(v)));
            other.comments.forEach((k, v) -> copy.comments.put(k, new ArrayList<>(v)));
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            MemorySection section = new MemorySection();
            map.forEach((k, v) -> {
                if (v != null) section.set(String.valueOf(k), v);
            });
            return section;
        }
        return value;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section)
                for (String sub : section.getKeys(true)) keys.add(key + "." + sub);
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) return this;
        MemorySection holder = holder(path, false);
        return holder == null ? null : holder.values.get(lastKey(path));
    }

    @Override
    public Object get(String path, Object def) {
        Object value = get(path);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        String key = lastKey(path);
        if (value == null) {
            MemorySection holder = holder(path, false);
            if (holder != null) {
                holder.values.remove(key);
                holder.comments.remove(key);
            }
            return;
        }
        // put() on an existing key keeps its place in the file and its comments.
        holder(path, true).values.put(key, wrap(value));
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw)
            for (Object item : raw)
                // Nested lists and maps have no sensible text form and are skipped.
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character)
                    list.add(item.toString());
        return list;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection holder = holder(path, false);
        List<String> lines = holder == null ? null : holder.comments.get(lastKey(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection holder = holder(path, false);
        String key = lastKey(path);
        // Comments belong to a key; without the key there is nothing to write them above.
        if (holder == null || !holder.values.containsKey(key)) return;
        if (lines == null || lines.isEmpty()) holder.comments.remove(key);
        else holder.comments.put(key, new ArrayList<>(lines));
    }
}
