/* Stand-in for the Bukkit API (no registry serves it): a "namespace:key" name. */
package org.bukkit;

/** Printed as namespace:key, the form used in the stats files. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
