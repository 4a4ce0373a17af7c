/*
 * Holds the treasury balance in cents, read once from config and changed only by withdraw and
 * deposit; snapshot reports how much sits above the reserve and may be lent.
 */
package com.example.emeraldstandard.treasury;

import org.bukkit.configuration.file.FileConfiguration;

public final class TreasuryService {
    public record Snapshot(long treasuryBalanceCents, long reserveCents, long spendableCents) {}

    private final boolean enabled;
    private final long reserveCents;
    private long balanceCents;

    public TreasuryService(FileConfiguration config) {
        enabled = config.getBoolean("treasury.enabled");
        // Config gives dollars, so 12.34 becomes 1234 cents.
        balanceCents = Math.round(config.getDouble("treasury.balance") * 100.0);
        reserveCents = Math.round(config.getDouble("treasury.reserve") * 100.0);
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Spendable floors at zero: a balance of 5000 with a reserve of 8000 gives 0, not -3000.
     */
    public Snapshot snapshot() { return new Snapshot(balanceCents, reserveCents, Math.max(0, balanceCents - reserveCents)); }

    public void withdraw(long cents) { balanceCents -= cents; }

    public void deposit(long cents) { balanceCents += cents; }
}
