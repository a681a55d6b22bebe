/*
 * Runs the shared enable and disable lifecycle. onEnable loads the settings file, hooks Vault's
 * economy only if a plugin named Vault is installed, then calls the subclass's start and disables
 * the plugin if start throws. economyReady and balance check that Vault flag before every economy
 * call. message reads its text from the loaded settings on each call and sends nothing for a
 * missing or empty entry.
 */
package net.beltaza.leaderboards;

import java.util.Map;

import net.beltaza.leaderboards.lib.SKModule;
import net.beltaza.leaderboards.lib.config.ConfigFile;
import net.beltaza.leaderboards.lib.economy.EconomyHook;
import net.beltaza.leaderboards.lib.platform.Startup;
import net.beltaza.leaderboards.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Shared plugin base: settings file, Vault economy and configurable messages.
 */
public abstract class LeaderboardsBase extends SKModule {
    private ConfigFile config;
    private EconomyHook economy;
    private boolean vault;

    /** Plugin-specific startup; an exception here disables the plugin. */
    protected abstract void start() throws Exception;

    protected void stop() {
    }


    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml").load(true, "boards");

        economy = new EconomyHook(this);
        // Checked once per enable; a Vault plugin added later is only seen after the next enable.
        vault = getServer().getPluginManager().getPlugin("Vault") != null;
        if (vault) {
            economy.hook();
        }

        try {
            // Runs after the config and economy hook exist, so subclasses can use both in start.
            start();
            Startup.melde(this);
        } catch (Exception exception) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            exception.printStackTrace();
            // The plugin disables itself on any startup failure instead of running
            // half-initialised.
            disableSelf();
        }
    }

    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** The Vault economy hook. */
    public EconomyHook economy() {
        return economy;
    }

    /** True if Vault is installed (regardless of whether an economy plugin provides it). */
    public boolean vaultPresent() {
        return vault;
    }

    /** True if Vault is installed and an economy plugin provides it. */
    public boolean economyReady() {
        // Both must hold; availability is asked on every call rather than stored at enable.
        return vault && economy.available();
    }

    /** Money balance via Vault - 0 without Vault. */
    public double balance(OfflinePlayer player) {
        // Without Vault every account's balance is 0, so a money board ranks everyone equally.
        return vault ? economy.balance(player) : 0;
    }


    /** The configurable prefix for command messages. */
    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // Guards against a null result, so the concatenation in message never writes the text
        // "null".
        return prefix == null ? "" : prefix;
    }

    /** Sends a message from the settings file's messages section (chat colors applied). */
    public void message(CommandSender target, String path, Map<String, String> placeholders) {
        String raw = config.yaml().getString("messages." + path, "");
        // A missing or empty entry switches that message off rather than sending a blank line.
        if (target == null || raw == null || raw.isEmpty()) {
            return;
        }
        // Placeholders are filled into prefix and text together, then chat colors are applied.
        target.sendMessage(Text.chat(Text.apply(prefix() + raw, placeholders)));
    }

    /** Sends a message without placeholders. */
    public void message(CommandSender target, String path) {
        message(target, path, Map.of());
    }

}
