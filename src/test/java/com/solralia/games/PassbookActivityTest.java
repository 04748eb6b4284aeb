/*
 * Creates one entry of each kind through server calls, then checks the full passbook, the rotate
 * button, and the withdraw and deposit views chosen by the filter extra.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;

public class PassbookActivityTest extends AppTestBase {

    // Labelled rows for bid, winning, deposit and withdraw; filter extra; rotate button.
    @Test
    public void showsLabelledRowsFiltersThemAndRotates() {
        loginSeedUser();
        String t = "token=" + token();
        // The bid, its result, a paid 200 deposit and a 600 withdrawal give one row of each kind.
        // The expected 4690 matches 5000 - 10 + 100 + 200 - 600, where the win pays the 10 bid
        // points at the 1 : 10 single rate.
        call("place-bid", t + "&market_id=1&market_name=MOONLIGHT&session=OPEN&game_mode_id=single_digit"
                + "&game_type=single_digit&bids=" + enc("[{\"digits\":\"5\",\"points\":10}]"));
        call("admin/result", "market_id=1&result=456-5");
        // The order id from create-payment-order is marked paid on the test server so that the
        // deposit appears as a row.
        server.setOrderPaid(call("create-payment-order", t + "&amount=200").optString("order_id"));
        call("withdraw", t + "&amount=600");

        PassbookActivity all = launch(PassbookActivity.class);
        waitFor("rows", () -> texts(all).contains("Withdraw Points"));
        String s = texts(all);
        for (String label : new String[] {"Bid ( MOONLIGHT )", "Winning ( MOONLIGHT )", "Deposit Points", "4690"}) {
            assertTrue(label, s.contains(label));
        }
        click(all, R.id.btnRotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, all.getRequestedOrientation());

        String w = filtered("withdraw", "Withdraw Points");
        assertFalse(w.contains("Bid (") || w.contains("Winning") || w.contains("Deposit"));
        String d = filtered("deposit", "Deposit Points");
        assertFalse(d.contains("Bid (") || d.contains("Winning") || d.contains("Withdraw"));
    }

    /**
     * Launches a new passbook with the given filter extra and waits for the label that the filter
     * should keep.
     */
    private String filtered(String filter, String label) {
        Activity a = launch(PassbookActivity.class, new Intent().putExtra("filter", filter)).get();
        waitFor(label, () -> texts(a).contains(label));
        return texts(a);
    }
}
