/* Stand-in for the Vault API (no registry serves it): the economy service; only the balance is read. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    String getName();

    double getBalance(OfflinePlayer player);
}
