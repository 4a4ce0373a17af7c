/*
 * Drives the plugin through the example server by typing command lines and checking the printed
 * text. run executes ';'-separated lines, asserts that each expected fragment appears in the
 * output, and returns the last printed loan id. One server, with its player balances, lives across
 * calls within a test.
 */
package com.example.emeraldstandard.loan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.treasury.TreasuryService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import server.ExampleServer;

class LoanCommandTest {
    @TempDir File dir;
    final List<String> out = new ArrayList<>();
    ExampleServer server;

    // Runs the lines on the example server, checks its output, returns the last new loan's id.
    String run(String lines, String... texts) throws Exception {
        // Created lazily, so setting server to null restarts it on the rewritten config.
        if (server == null) server = new ExampleServer(dir, out::add);
        out.clear();
        for (String line : lines.split(";")) server.run(line);
        for (String text : texts) assertTrue(out.toString().contains(text), text + " in " + out);
        // When no loan id was printed, the regex misses and the whole output comes back.
        return out.toString().replaceAll("(?s).*Loan id: ([-\\w]+).*", "$1");
    }

    @Test
    void startsWithHelpPlayersOnlyAndTheEnabledSwitch() throws Exception {
        // "loan info" lacks the slash, so the console sends it and gets "Players only."
        run("/loan;loan info;tab /loan apply s", "/loan claim <loanId>", "Players only.", ", secured, securedcash, [");
        Files.writeString(new File(dir, "config.yml").toPath(), "treasury:\n  enabled: false");
        server = null;
        run("/loan info;/loan help", "Loan system is disabled", "/loan info [loanId]");
    }

    @Test
    void lendsRepaysAndReturnsCollateral() throws Exception {
        run("/loan apply 100 14;/loan unsecured 50 14;/loan info", "UNSECURED | ACTIVE | rem=$100.58", "bal=$99850.00",
                "balance=$150.00");
        String id = run("/loan apply 100 14");
        run("/loan repay " + id + " 50.29;/loan info " + id, "Remaining=$50.29", "paid 1/2");
        // Balance: 150 + 100 borrowed − 2 × 50.29 repaid = 149.42.
        run("/loan repay " + id + " all;/loan info " + id, "Status=PAID", "paid 2/2", "balance=$149.42");
        String item = run("hold diamond 3;/loan secured 100 14"), cash = run("/loan apply securedcash 100 14 80");
        // 149.42 + 100 + 100 borrowed − 80 cash collateral = 269.42.
        run("/loan info " + item + ";/loan claim " + cash, "item=DIAMOND", "Repay the loan first.", "$269.42 hand=AIR");
        // The two repayments total 200.50, so 269.42 − 200.50 + 80 returned = 148.92; the third
        // claim finds no collateral.
        run("/loan repay " + item + " all;/loan repay " + cash + " all;/loan claim " + item + ";/loan claim " + cash
                + ";/loan claim " + cash, "No collateral", "$148.92 hand=AIR x 0 inventory=[DIAMOND x 3]");
    }

    @Test
    void refusalsTakeNothingOthersLoansAreNotFoundAndLateLoansDefault() throws Exception {
        run("/loan secured 1 1;give 5;hold emerald 2;/loan apply 0 1;/loan apply 1 0;/loan apply 1 91;/loan apply 90000.01 1;"
                + "/loan securedcash 1 1 6;/loan info", "Hold the", "Principal must", "Term must be 1 to 90", "can't lend",
                "can't pay", "no loans., Treasury: bal=$100000.00", "$5.00 hand=EMERALD x 2 inventory=[]]");
        long[] now = {0};
        var plugin = server.plugin;
        var treasury = new TreasuryService(plugin.getConfig());
        // A service with a settable clock replaces only the executor, and it has its own treasury
        // holding the configured balance.
        var loans = new LoanService(treasury, plugin.getServer().getServicesManager().load(Economy.class), plugin.getConfig(), () -> now[0]);
        plugin.getCommand("loan").setExecutor(new LoanCommand(loans, treasury));
        String late = run("give 60;/loan securedcash 100 14 50"), kept = run("/loan apply 100 14");
        run("/loan repay " + kept + " 50.29;as Alex;/loan repay " + late + " all", "Loan not found.");
        now[0] = 10 * 86_400_000L + 1;
        // Treasury: 100000 − 200 lent + 50.29 repaid + 50 seized cash = 99900.29.
        run("as Steve;/loan claim " + late + ";/loan info", "seized.", "DEFAULTED", kept + " | UNSECURED | ACTIVE", "bal=$99900.29");
    }
}
