/*
 * Wires the loan feature together on enable: it writes the default config if absent, looks up the
 * Vault economy, and hands one shared treasury to both the loan service and the /loan command
 * object, which serves as both executor and tab completer.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.loan.LoanCommand;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.treasury.TreasuryService;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.java.JavaPlugin;

public final class EmeraldStandardPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        saveDefaultConfig();
        Economy economy = getServer().getServicesManager().load(Economy.class);
        // Startup goes on, and LoanService.isEnabled then reports false.
        if (economy == null) getLogger().warning("No Vault economy: loans stay disabled.");
        TreasuryService treasury = new TreasuryService(getConfig());
        LoanCommand command = new LoanCommand(new LoanService(treasury, economy, getConfig(), System::currentTimeMillis), treasury);
        getCommand("loan").setExecutor(command);
        getCommand("loan").setTabCompleter(command);
    }
}
