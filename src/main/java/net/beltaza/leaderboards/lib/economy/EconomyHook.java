/*
 * Reads balances through Vault's Economy service. Vault only offers the service; an economy
 * plug-in registers the provider, and it may do so after this plug-in started. So the provider
 * is looked up on every call instead of being kept, and hook() only reports what is there at
 * start. Only call these methods when Vault is installed, else the Economy class is missing.
 */
package net.beltaza.leaderboards.lib.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Der Zugang zu Vaults Economy. */
public final class EconomyHook {

    private final Plugin plugin;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Sucht die Economy und meldet, ob eine da ist. */
    public void hook() {
        Economy economy = provider();
        if (economy != null) {
            plugin.getLogger().info("Economy hooked through Vault: " + economy.getName() + ".");
        } else {
            plugin.getLogger().info("Vault is installed, but no economy is registered yet - "
                    + "money boards wait for one.");
        }
    }

    /** Ist gerade eine Economy registriert? */
    public boolean available() {
        return provider() != null;
    }

    /** Kontostand des Spielers, 0 ohne Economy. */
    public double balance(OfflinePlayer player) {
        Economy economy = provider();
        return economy == null ? 0 : economy.getBalance(player);
    }

    private static Economy provider() {
        RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        return registration == null ? null : registration.getProvider();
    }
}
