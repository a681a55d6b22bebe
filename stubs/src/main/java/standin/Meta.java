/* Stand-in Minecraft server: the item meta behind ItemStack (ItemMeta, and SkullMeta for heads). */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Plain values; ItemStack keeps its own copy and hands out copies. */
public class Meta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private final EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public static Meta forType(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public Meta copy() {
        Meta copy = this instanceof Skull skull ? new Skull(skull.owner) : new Meta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.flags.addAll(flags);
        return copy;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty()
                && !(this instanceof Skull skull && skull.owner != null);
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        // An empty list is kept here as empty lore, while Bukkit's item meta stores null for it,
        // so its getLore then gives null.
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public void addItemFlags(ItemFlag... added) {
        flags.addAll(List.of(added));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    /** A player head's meta; the owner gives the skin. */
    public static final class Skull extends Meta implements SkullMeta {

        private OfflinePlayer owner;

        Skull() {
        }

        Skull(OfflinePlayer owner) {
            this.owner = owner;
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            // Gives back the very object that was set, while Bukkit looks the player up again from
            // the stored profile.
            return owner;
        }
    }
}
