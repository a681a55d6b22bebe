/* Stand-in Minecraft server: an online player, recording what it is sent. */
package standin;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Messages and sounds are printed as "[Steve] text" / "[Steve] sound name" and kept in lists for
 * tests. Statistics come from the stats file at join; tests may change them with setStatistic.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<Statistic, Integer> stats;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private final StandInInventory own = new StandInInventory(null, 36, "Inventory");
    private volatile InventoryView view;

    StandInPlayer(StandInServer server, String name, Map<Statistic, Integer> stats) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.stats = new EnumMap<>(stats);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getLastPlayed() {
        return server.lastPlayed(id);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Log.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permits(name, permission);
    }

    @Override
    public void closeInventory() {
        view = null;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView opened = new StandInInventory.View((StandInInventory) inventory);
        view = opened;
        return opened;
    }

    @Override
    public boolean performCommand(String command) {
        return server.command(this, command);
    }

    @Override
    public synchronized int getStatistic(Statistic statistic) {
        return stats.getOrDefault(statistic, 0);
    }

    public synchronized void setStatistic(Statistic statistic, int value) {
        stats.put(statistic, value);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
        Log.print("[" + name + "] sound " + sound);
    }

    @Override
    public Location getLocation() {
        return new Location(server.getWorlds().get(0), 0, 64, 0);
    }

    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia.");
    }

    /** Every message received, in order; tests may clear it. */
    public List<String> messages() {
        return messages;
    }

    /** Every sound name played to this player, in order. */
    public List<String> sounds() {
        return sounds;
    }

    /** The open inventory view, or null. */
    public InventoryView view() {
        return view;
    }

    /** The player's own 36 slots, the lower part of a click's raw slots. */
    public Inventory inventory() {
        return own;
    }

    @Override
    public String toString() {
        return name;
    }
}
