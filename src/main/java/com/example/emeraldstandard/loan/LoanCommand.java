/*
 * Handles the /loan command for players. Non-players are rejected and help is shown, and any other
 * work is refused while LoanService reports itself disabled; otherwise the first argument picks
 * the subcommand. Info either prints one loan by its full UUID or lists the caller's loans
 * followed by a treasury snapshot. Apply and its shortcuts parse a dollar amount into cents and a
 * term in days, then handleApply picks the LoanService call by mode. Every LoanService action
 * returns null for success or a message, which is shown as a warning.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LoanCommand implements CommandExecutor, TabCompleter {
    private final LoanService loans;
    /**
     * May be null; only the loan listing reads it, after checking for null and that it is enabled.
     */
    private final TreasuryService treasury;

    public LoanCommand(LoanService loans, TreasuryService treasury) { this.loans = loans; this.treasury = treasury; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds the sender as a Player, so later branches can message it and pass it
        // to LoanService.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Help is checked before isEnabled, so usage text is still shown while loans are disabled.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(p);
            return true;
        }

        if (!loans.isEnabled()) {
            p.sendMessage(TextUtil.warn("Loan system is disabled (treasury not configured/enabled)."));
            return true;
        }

        // Locale.ROOT keeps case-folding independent of the server locale, so "INFO" always
        // matches "info".
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> {
                if (args.length >= 2) {
                    try {
                        // UUID.fromString throws IllegalArgumentException on malformed text, which
                        // the catch below turns into a message.
                        UUID id = UUID.fromString(args[1]);
                        LoanService.Loan l = loans.getLoan(id);
                        if (l == null) { p.sendMessage(TextUtil.warn("Loan not found.")); return true; }
                        p.sendMessage(TextUtil.info("Loan " + l.id()));
                        // aprPpm is in parts per million, so dividing by 10000 gives a percent:
                        // 55000 becomes 5.5%.
                        p.sendMessage(TextUtil.info("Type=" + l.type() + " Status=" + l.status() + " APR=" + (l.aprPpm()/10000.0) + "%"));
                        // Amounts are stored in cents and shown with two decimals: 123456 prints
                        // as 1234.56.
                        p.sendMessage(TextUtil.info("Principal=$" + String.format(Locale.ROOT, "%.2f", l.principalCents()/100.0) + " Remaining=$" + String.format(Locale.ROOT, "%.2f", l.remainingCents()/100.0)));
                        p.sendMessage(TextUtil.info("Installment=$" + String.format(Locale.ROOT, "%.2f", l.installmentCents()/100.0) + " paid " + l.installmentsPaid() + "/" + l.installmentsTotal()));
                        // The due and grace fields are used as epoch milliseconds and printed by
                        // Date.toString in the server's time zone.
                        p.sendMessage(TextUtil.info("Next due: " + new Date(l.nextDueAt()) + " | Grace until: " + new Date(l.graceUntil())));
                        p.sendMessage(TextUtil.info("Collateral: cash=$" + String.format(Locale.ROOT, "%.2f", l.collateralCashCents()/100.0) + ", item=" + (l.collateralMaterial()==null?"none":l.collateralMaterial()) + ", seized=" + l.collateralSeized()));
                        return true;
                    } catch (IllegalArgumentException ex) {
                        p.sendMessage(TextUtil.warn("Loan id must be a full UUID."));
                        return true;
                    }
                }
                // Only reached with a bare "info", because every path of the id branch above
                // returns.
                List<LoanService.Loan> list = loans.loansFor(p.getUniqueId());
                if (list.isEmpty()) p.sendMessage(TextUtil.warn("You have no loans."));
                else {
                    p.sendMessage(TextUtil.info("Your loans:"));
                    for (LoanService.Loan l : list) {
                        // The full id is listed, as info, repay and claim take the full UUID.
                        p.sendMessage(TextUtil.info(l.id() + " | " + l.type() + " | " + l.status() + " | rem=$" + String.format(Locale.ROOT, "%.2f", l.remainingCents()/100.0)));
                    }
                }
                // The treasury line is appended after the listing, including when the player has
                // no loans.
                if (treasury != null && treasury.isEnabled()) {
                    TreasuryService.Snapshot t = treasury.snapshot();
                    p.sendMessage(TextUtil.info("Treasury: bal=$" + String.format(Locale.ROOT, "%.2f", t.treasuryBalanceCents()/100.0)
                            + " reserve=$" + String.format(Locale.ROOT, "%.2f", t.reserveCents()/100.0)
                            + " spendable=$" + String.format(Locale.ROOT, "%.2f", t.spendableCents()/100.0)));
                }
            }

            case "apply" -> {
                // Supported:
                // /loan apply [unsecured] <principal> <termDays>
                // /loan apply secured <principal> <termDays>
                // /loan apply securedcash <principal> <termDays> <cashCollateral>
                int i = 1;
                String mode = "unsecured";
                // The mode word is optional; if the second argument is not a mode, it is read as
                // the principal and the mode stays unsecured.
                if (args.length >= 2 && isLoanMode(args[1])) {
                    mode = args[1].toLowerCase(Locale.ROOT);
                    i = 2;
                }
                // The principal and term must sit at i and i+1; "apply secured 100" has length 3
                // with i=2, so 3 <= 3 prints usage.
                if (args.length <= i + 1) {
                    p.sendMessage(TextUtil.warn(mode.equals("unsecured") ?
                            "Usage: /loan apply [unsecured] <principal> <termDays>" :
                            (mode.equals("secured") ? "Usage: /loan apply secured <principal> <termDays>"
                                    : "Usage: /loan apply securedcash <principal> <termDays> <cashCollateral>")));
                    return true;
                }
                long principal;
                int term;
                try {
                    // Dollar signs are stripped and the amount is rounded to whole cents: "$10.5"
                    // becomes 1050.
                    principal = Math.round(Double.parseDouble(args[i].replace("$","")) * 100.0);
                    term = Integer.parseInt(args[i+1]);
                } catch (Exception ex) {
                    p.sendMessage(TextUtil.warn("Invalid amount/term."));
                    return true;
                }
                // The cash collateral, when needed, is expected right after the term.
                return handleApply(p, mode, principal, term, args, i + 2);
            }

            // Each shortcut behaves like "apply <mode>"; args[0] is passed in its typed case
            // because handleApply lowercases the mode itself.
            case "unsecured", "secured", "securedcash" -> {
                // Shortcuts:
                // /loan unsecured <principal> <termDays>
                // /loan secured <principal> <termDays>
                // /loan securedcash <principal> <termDays> <cashCollateral>
                if (args.length < 3) {
                    // The usage line repeats the typed subcommand and adds the collateral slot
                    // only for securedcash.
                    p.sendMessage(TextUtil.warn("Usage: /loan " + args[0].toLowerCase(Locale.ROOT) + " <principal> <termDays>" + (args[0].equalsIgnoreCase("securedcash") ? " <cashCollateral>" : "")));
                    return true;
                }
                long principal;
                int term;
                try {
                    principal = Math.round(Double.parseDouble(args[1].replace("$","")) * 100.0);
                    term = Integer.parseInt(args[2]);
                } catch (Exception ex) {
                    p.sendMessage(TextUtil.warn("Invalid amount/term."));
                    return true;
                }
                // For the shortcuts the collateral sits at index 3, after the principal and term.
                return handleApply(p, args[0], principal, term, args, 3);
            }

            case "repay" -> {
                if (args.length < 3) { p.sendMessage(TextUtil.warn("Usage: /loan repay <loanId> <amount|all>")); return true; }
                UUID id;
                try { id = UUID.fromString(args[1]); } catch (Exception e) { p.sendMessage(TextUtil.warn("loanId must be a full UUID.")); return true; }
                // "all" is matched case-insensitively; cents then stays 0 and the flag tells
                // LoanService to repay everything.
                boolean all = args[2].equalsIgnoreCase("all");
                long cents = 0;
                if (!all) {
                    try { cents = Math.round(Double.parseDouble(args[2].replace("$","")) * 100.0); } catch (Exception e) { p.sendMessage(TextUtil.warn("Invalid amount.")); return true; }
                }
                // A null result means the payment went through; any other string is the reason
                // shown to the player.
                String err = loans.repay(p, id, cents, all);
                p.sendMessage(err == null ? TextUtil.ok("Payment applied.") : TextUtil.warn(err));
            }

            case "claim" -> {
                if (args.length < 2) { p.sendMessage(TextUtil.warn("Usage: /loan claim <loanId>")); return true; }
                try {
                    UUID id = UUID.fromString(args[1]);
                    // Same result convention as repay: null means the collateral was handed back.
                    String err = loans.claimCollateral(p, id);
                    p.sendMessage(err == null ? TextUtil.ok("Collateral returned.") : TextUtil.warn(err));
                } catch (Exception e) {
                    p.sendMessage(TextUtil.warn("loanId must be a full UUID."));
                }
            }

            // An unknown subcommand falls back to the help listing rather than an error.
            default -> help(p);
        }
        // Returning true in every case stops Bukkit from printing the plugin.yml usage message.
        return true;
    }

    /**
     * Recognises the three loan modes case-insensitively; null is rejected before lowercasing.
     */
    private boolean isLoanMode(String s) {
        if (s == null) return false;
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "unsecured", "secured", "securedcash" -> true;
            default -> false;
        };
    }

    /**
     * Runs the LoanService call for the mode and reports the result; it returns true on every
     * path, so its callers can return it directly.
     */
    private boolean handleApply(Player p, String mode, long principal, int termDays, String[] args, int collateralIndex) {
        String err;
        switch (mode.toLowerCase(Locale.ROOT)) {
            case "unsecured" -> err = loans.applyUnsecured(p, principal, termDays);
            case "secured" -> err = loans.applySecuredItem(p, principal, termDays);
            case "securedcash" -> {
                // The securedcash mode needs one more argument than the others; the check happens
                // here so both command forms share it.
                if (args.length <= collateralIndex) {
                    p.sendMessage(TextUtil.warn("Usage: /loan apply securedcash <principal> <termDays> <cashCollateral>"));
                    return true;
                }
                long collateral;
                try {
                    // Collateral is parsed to cents the same way as the principal, so "$25"
                    // becomes 2500.
                    collateral = Math.round(Double.parseDouble(args[collateralIndex].replace("$","")) * 100.0);
                } catch (Exception ex) {
                    p.sendMessage(TextUtil.warn("Invalid collateral amount."));
                    return true;
                }
                err = loans.applySecuredCash(p, principal, termDays, collateral);
            }
            // Both callers pass only one of the three modes, so this branch is a fallback to help.
            default -> {
                help(p);
                return true;
            }
        }
        // The success text is fixed for all modes; failures show LoanService's own message.
        p.sendMessage(err == null ? TextUtil.ok("Loan approved and funded.") : TextUtil.warn(err));
        return true;
    }

    /**
     * Lists every form, including the shortcuts, in the same order as the tab completion.
     */
    private void help(Player p) {
        p.sendMessage(TextUtil.info("/loan info [loanId]"));
        p.sendMessage(TextUtil.info("/loan apply [unsecured] <principal> <termDays>"));
        p.sendMessage(TextUtil.info("/loan unsecured <principal> <termDays>  (shortcut)"));
        p.sendMessage(TextUtil.info("/loan apply secured <principal> <termDays>  (uses main-hand item collateral)"));
        p.sendMessage(TextUtil.info("/loan secured <principal> <termDays>  (shortcut)"));
        p.sendMessage(TextUtil.info("/loan apply securedcash <principal> <termDays> <cashCollateral>"));
        p.sendMessage(TextUtil.info("/loan securedcash <principal> <termDays> <cashCollateral>  (shortcut)"));
        p.sendMessage(TextUtil.info("/loan repay <loanId> <amount|all>"));
        p.sendMessage(TextUtil.info("/loan claim <loanId>"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The full lists are returned whatever partial text has been typed.
        if (args.length == 1) return List.of("info", "apply", "unsecured", "secured", "securedcash", "repay", "claim");
        if (args.length == 2 && args[0].equalsIgnoreCase("apply")) return List.of("unsecured","secured","securedcash");
        // Offers "all" and a few sample dollar amounts for the repay amount argument.
        if (args.length == 3 && args[0].equalsIgnoreCase("repay")) return List.of("all", "50", "100", "250");
        // Returning an empty list rather than null means no suggestions are offered for other
        // positions.
        return List.of();
    }
}
