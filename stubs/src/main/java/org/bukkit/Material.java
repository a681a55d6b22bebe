/* Stand-in for the Bukkit API (no registry serves it): the materials the plug-in and its tests use. */
package org.bukkit;

import java.util.Locale;

/** Only the constants in use, each with its item and block flag. */
public enum Material {
    AIR(false, true),
    PAPER(true, false),
    PLAYER_HEAD(true, true),
    STONE(true, true),
    DIRT(true, true),
    GRASS_BLOCK(true, true),
    COBBLESTONE(true, true),
    OAK_PLANKS(true, true),
    OAK_LOG(true, true),
    DIAMOND_PICKAXE(true, false),
    DIAMOND_SWORD(true, false),
    IRON_SWORD(true, false),
    BOW(true, false),
    GOLD_INGOT(true, false),
    EMERALD(true, false),
    DIAMOND(true, false),
    SKELETON_SKULL(true, true),
    ZOMBIE_HEAD(true, true),
    CLOCK(true, false),
    BARRIER(true, false),
    ARROW(true, false),
    SPECTRAL_ARROW(true, false),
    COMPASS(true, false),
    OAK_SIGN(true, true),
    BOOK(true, false),
    WRITABLE_BOOK(true, false),
    NETHER_STAR(true, false),
    SUNFLOWER(true, true),
    GRAY_STAINED_GLASS_PANE(true, true),
    BLACK_STAINED_GLASS_PANE(true, true),
    BREAD(true, false),
    WATER(false, true),
    LEGACY_STONE(true, true);

    private final boolean item;
    private final boolean block;

    Material(boolean item, boolean block) {
        this.item = item;
        this.block = block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Case is ignored and a "minecraft:" prefix is allowed; null when there is no such material. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
