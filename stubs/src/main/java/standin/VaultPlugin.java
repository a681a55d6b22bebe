/* Stand-in Minecraft server: the built-in Vault stand-in, registering StandInEconomy. */
package standin;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import net.milkbowl.vault.economy.Economy;

/** Console command: eco <player> <amount>. */
public final class VaultPlugin extends JavaPlugin {

    private final StandInEconomy economy = new StandInEconomy();

    @Override
    public void onEnable() {
        // Registers its own economy provider here, unlike the real Vault, which supplies none and
        // leaves economies to other plugins.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
        StandInServer server = (StandInServer) getServer();
        server.plugins().command(this, "eco", "/eco <player> <amount>").setExecutor((sender, command, label, args) -> {
            if (args.length != 2) {
                return false;
            }
            double amount;
            try {
                amount = Double.parseDouble(args[1]);
            } catch (NumberFormatException notANumber) {
                return false;
            }
            economy.setBalance(server.idOf(args[0]), amount);
            sender.sendMessage("Balance of " + args[0] + " set to " + amount);
            return true;
        });
    }
}
