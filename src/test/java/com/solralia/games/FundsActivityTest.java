/*
 * Sets a local balance that does not match the server's, then opens FundsActivity and waits for
 * the server balance to replace it. It then taps each card and tab and checks which screen starts
 * and its filter extra.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FundsActivityTest extends AppTestBase {

    // The balance is refreshed from the server; cards and tabs open their screens.
    @Test
    public void refreshesBalanceAndOpensItsScreens() {
        loginSeedUser();
        // A local balance of 12 means the 5000.00 shown can only come from the server.
        new SessionManager(RuntimeEnvironment.getApplication()).setWalletBalance(12);
        FundsActivity a = launch(FundsActivity.class);
        waitFor("server balance", () -> ((TextView) a.findViewById(R.id.tvWalletBig)).getText().toString().equals("₹ 5000.00"));
        assertEquals(" 5000.00", ((TextView) a.findViewById(R.id.tvFundsBalance)).getText().toString());

        // Each row holds a view id, the activity it must start, and the expected "filter" extra or
        // null.
        Object[][] routes = {
            {R.id.cardAddFund, AddFundActivity.class, null},
            {R.id.cardWithdrawFund, WithdrawFundActivity.class, null},
            {R.id.cardBankDetails, BankDetailsActivity.class, null},
            {R.id.cardAddHistory, PassbookActivity.class, "deposit"},
            {R.id.cardWithdrawHistory, PassbookActivity.class, "withdraw"},
            {R.id.tabBids, BidsActivity.class, null},
            {R.id.tabPassbook, PassbookActivity.class, null},
        };
        for (Object[] r : routes) {
            click(a, (Integer) r[0]);
            // nextStarted consumes each intent, so every tap is checked against its own start.
            assertEquals(r[2], nextStarted(a, (Class) r[1]).getStringExtra("filter"));
        }
    }
}
