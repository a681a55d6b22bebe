/* Stand-in Minecraft server: the economy the Vault stand-in registers, balances kept in memory. */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

import net.milkbowl.vault.economy.Economy;

/** Every account starts at 0; tests and the console command "eco" set balances. */
public final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(UUID id, double balance) {
        balances.put(id, balance);
    }
}
