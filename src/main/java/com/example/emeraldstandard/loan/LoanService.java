/*
 * Lends treasury money to players through Vault and tracks each loan as an immutable Loan record
 * in integer cents. apply checks term, principal and collateral, takes the collateral, pays out
 * the principal, and works out interest and installments. repay and claimCollateral find the loan
 * through own and getLoan, so any overdue default is applied before they act. Every change stores
 * a fresh record through update, and time comes only from the injected clock.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Loans kept in memory. apply, repay and claim return null on success, else the reason to show. */
public final class LoanService {
    private static final long DAY_MS = 86_400_000L;

    /**
     * Times are clock milliseconds, aprPpm is the yearly rate in parts per million, and
     * remainingCents counts down from owedCents.
     */
    public record Loan(UUID id, UUID borrower, String type, long aprPpm, long principalCents, long owedCents,
                       long remainingCents, long installmentCents, int installmentsTotal, long periodMs, long firstDueAt,
                       long graceMs, long collateralCashCents, ItemStack collateralItem, boolean collateralSeized) {
        public String status() { return remainingCents == 0 ? "PAID" : collateralSeized ? "DEFAULTED" : "ACTIVE"; }
        /**
         * Counts whole installments only: with owed 10058 paid in 5029s, it gives 0 after 5000 is
         * paid and 1 after 5029. The zero-remaining case is needed because the rounded-up
         * installment can make the last one short.
         */
        public int installmentsPaid() { return remainingCents == 0 ? installmentsTotal : (int) ((owedCents - remainingCents) / installmentCents); }
        public long nextDueAt() { return firstDueAt + installmentsPaid() * periodMs; }
        public long graceUntil() { return nextDueAt() + graceMs; }
        public Material collateralMaterial() { return collateralItem == null ? null : collateralItem.getType(); }
    }

    /**
     * Insertion-ordered, and update re-puts the same key, so loansFor keeps the order in which
     * loans were taken.
     */
    private final Map<UUID, Loan> loans = new LinkedHashMap<>();
    private final TreasuryService treasury;
    private final Economy economy;
    private final FileConfiguration config;
    private final LongSupplier clock;

    public LoanService(TreasuryService treasury, Economy economy, FileConfiguration config, LongSupplier clock) {
        this.treasury = treasury; this.economy = economy; this.config = config; this.clock = clock;
    }

    public boolean isEnabled() { return treasury.isEnabled() && economy != null; }

    public String applyUnsecured(Player p, long principal, int termDays) { return apply(p, "unsecured", principal, termDays, 0); }
    public String applySecuredItem(Player p, long principal, int termDays) { return apply(p, "secured", principal, termDays, 0); }
    public String applySecuredCash(Player p, long principal, int termDays, long cash) { return apply(p, "securedcash", principal, termDays, cash); }

    private String apply(Player p, String type, long principal, int termDays, long cash) {
        int maxDays = config.getInt("loans.max-term-days");
        if (principal <= 0) return "Principal must be above $0.";
        if (termDays < 1 || termDays > maxDays) return "Term must be 1 to " + maxDays + " days.";
        // The reserve can't be lent: a balance of $1000 with a reserve of $200 allows at most
        // $800.
        if (principal > treasury.snapshot().spendableCents()) return "The treasury can't lend that much.";
        ItemStack item = type.equals("secured") ? p.getInventory().getItemInMainHand() : null;
        if (item != null && item.getType() == Material.AIR) return "Hold the collateral item in your main hand.";
        // Cash is the first thing taken, so any earlier refusal takes nothing.
        if (type.equals("securedcash") && (cash <= 0 || !take(p, cash))) return "You can't pay that cash collateral.";
        // The hand is emptied only after every check passes, and the ItemStack itself is kept for
        // claimCollateral to give back.
        if (item != null) p.getInventory().setItemInMainHand(null);
        treasury.withdraw(principal);
        economy.depositPlayer(p, principal / 100.0);

        long apr = config.getInt("loans.apr-ppm." + type);
        // Simple daily interest rounded to a cent: 10000 at 150000 ppm for 14 days adds 10000 ×
        // 0.15 × 14 / 365 = 57.53, rounded to 58, so owed is 10058.
        long owed = principal + Math.round(principal * (apr / 1_000_000.0) * termDays / 365.0);
        // Always at least one: 14 days at 7 days per installment gives 2, and at 30 it gives 0,
        // which is raised to 1.
        int installments = Math.max(1, termDays / config.getInt("loans.installment-days"));
        long period = termDays * DAY_MS / installments;
        // The installment rounds up (10058 over 2 is 5029), and the first payment is due one
        // period after now.
        Loan l = new Loan(UUID.randomUUID(), p.getUniqueId(), type.toUpperCase(Locale.ROOT), apr, principal, owed, owed,
                (owed + installments - 1) / installments, installments, period, clock.getAsLong() + period,
                config.getInt("loans.grace-days") * DAY_MS, cash, item, false);
        loans.put(l.id(), l);
        p.sendMessage(TextUtil.info("Loan id: " + l.id()));
        return null;
    }

    /** An unpaid loan read past its grace period defaults, and its collateral is seized. */
    public Loan getLoan(UUID id) {
        // Reading is what defaults a loan: an ACTIVE one past graceUntil pays its cash collateral
        // into the treasury and is stored as seized, with remaining unchanged. It then reads
        // DEFAULTED, so the deposit happens once; an item stays in the record, but claimCollateral
        // refuses it.
        Loan l = loans.get(id);
        if (l == null || !l.status().equals("ACTIVE") || clock.getAsLong() <= l.graceUntil()) return l;
        treasury.deposit(l.collateralCashCents());
        return update(l, l.remainingCents(), l.collateralCashCents(), l.collateralItem(), true);
    }

    public List<Loan> loansFor(UUID player) {
        // Re-reads each loan through getLoan, so overdue loans come back already defaulted.
        return List.copyOf(loans.values()).stream().filter(l -> l.borrower().equals(player)).map(l -> getLoan(l.id())).toList();
    }

    public String repay(Player p, UUID id, long cents, boolean all) {
        Loan l = own(p, id);
        if (l == null) return "Loan not found.";
        if (l.remainingCents() == 0) return "That loan is already paid.";
        if (all) cents = l.remainingCents();
        if (cents <= 0 || cents > l.remainingCents()) return "Pay above $0, at most what remains.";
        // The player is charged before the treasury is credited.
        if (!take(p, cents)) return "You don't have that much.";
        treasury.deposit(cents);
        update(l, l.remainingCents() - cents, l.collateralCashCents(), l.collateralItem(), l.collateralSeized());
        return null;
    }

    public String claimCollateral(Player p, UUID id) {
        Loan l = own(p, id);
        if (l == null) return "Loan not found.";
        if (l.collateralSeized()) return "The collateral was seized.";
        if (l.collateralCashCents() == 0 && l.collateralItem() == null) return "No collateral to claim.";
        if (l.remainingCents() > 0) return "Repay the loan first.";
        economy.depositPlayer(p, l.collateralCashCents() / 100.0);
        if (l.collateralItem() != null) p.getInventory().addItem(l.collateralItem());
        // Clearing both collateral fields makes a repeat claim answer "No collateral to claim."
        update(l, 0, 0, null, false);
        return null;
    }

    private Loan own(Player p, UUID id) {
        Loan l = getLoan(id);
        // Another player's loan reads as not found, after getLoan has already applied any default.
        return l != null && l.borrower().equals(p.getUniqueId()) ? l : null;
    }

    private boolean take(Player p, long cents) {
        return economy.has(p, cents / 100.0) && economy.withdrawPlayer(p, cents / 100.0).transactionSuccess();
    }

    private Loan update(Loan l, long remaining, long cash, ItemStack item, boolean seized) {
        Loan n = new Loan(l.id(), l.borrower(), l.type(), l.aprPpm(), l.principalCents(), l.owedCents(), remaining,
                l.installmentCents(), l.installmentsTotal(), l.periodMs(), l.firstDueAt(), l.graceMs(), cash, item, seized);
        loans.put(n.id(), n);
        return n;
    }
}
