/*
 * Tests bidding in GameActivity. The first test goes from a HomeActivity market card through
 * GameModesActivity into Single mode and places two bids. It checks the wallet on the server, in
 * the session and on screen, then finds both bids in BidListActivity. The second test covers
 * number rules and session-section visibility per mode, then a session past its open time, the
 * empty-slip and balance refusals, and reset, and confirms nothing reached the server.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends AppTestBase {

    /**
     * Counts the children of the bid grid, which the tests treat as one row per added bid.
     */
    private static int rows(GameActivity game) {
        return ((ViewGroup) game.findViewById(R.id.llGridContainer)).getChildCount();
    }

    private static void addBid(GameActivity game, String digits, String points) {
        type(game, R.id.etDigits, digits);
        type(game, R.id.etPoints, points);
        click(game, R.id.btnAddBid);
    }

    /**
     * Opens GameActivity directly with market id 1 and the given name, mode and times, without
     * going through the mode screen.
     */
    private static GameActivity game(String mode, String market, String open, String close) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("market_id", 1).putExtra("market_name", market).putExtra("game_mode_id", mode)
                .putExtra("open_time", open).putExtra("close_time", close);
        return launch(GameActivity.class, i).get();
    }

    // Market card -> Single mode -> two bids placed -> wallet lowered -> listed in Bid History.
    @Test
    public void placesBidsFromMarketCardAndListsThemInHistory() {
        loginSeedUser();
        HomeActivity home = launch(HomeActivity.class);
        ViewGroup markets = home.findViewById(R.id.llMarketsContainer);
        waitFor("market cards", () -> markets.getChildCount() == 3);
        markets.getChildAt(0).performClick();
        runAnimations();
        GameModesActivity modes = follow(home, GameModesActivity.class);
        ((ViewGroup) ((ViewGroup) modes.findViewById(R.id.llGridContainer)).getChildAt(0)).getChildAt(0).performClick();
        runAnimations();
        GameActivity game = follow(modes, GameActivity.class);
        assertTrue(texts(game).contains("SUNRISE DAY - Single"));
        addBid(game, "5", "100");
        addBid(game, "7", "50");
        assertEquals("Total: 150", ((TextView) game.findViewById(R.id.tvTotalAmount)).getText().toString());
        click(game, R.id.btnPlaceBet);
        // The confirmation dialog appears only after the server accepts the slip.
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // 5000 seed balance minus 100 and 50 gives 4850.
        assertEquals(4850.0, call("wallet", "token=" + token()).optDouble("wallet"), 0.001);
        assertEquals("4850.00", new SessionManager(game).getWalletBalance());
        assertEquals("4850.00", ((TextView) game.findViewById(R.id.tvWalletGame)).getText().toString());
        // The slip is emptied after a successful placement.
        assertEquals(0, rows(game));

        BidsActivity bids = launch(BidsActivity.class);
        click(bids, R.id.cardBidHistory);
        BidListActivity list = follow(bids, BidListActivity.class);
        waitFor("bid cards", () -> texts(list).contains("SINGLE"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("SUNRISE DAY OPEN\nGame Type\nSINGLE\nDigit\n7\nPoint\n50"));
        assertTrue(shown, shown.contains("SUNRISE DAY OPEN\nGame Type\nSINGLE\nDigit\n5\nPoint\n100"));
    }

    // Numbers per mode, session per mode and time, reset, empty slip, balance check.
    @Test
    public void refusesBadNumbersEmptyOrOverBalanceSlipsAndPastOpenSession() {
        // Each row holds a mode, a number it must refuse and one it must accept. For example,
        // single_panna refuses 112 while double_panna accepts it.
        String[][] cases = {{"single_digit", "12", "5"}, {"single_panna", "112", "123"},
                {"double_panna", "123", "112"}, {"triple_panna", "112", "111"}, {"jodi_digit", "5", "68"},
                {"half_sangam", "12-3", "6-990"}, {"full_sangam", "123-45", "123-990"}};
        for (String[] c : cases) {
            // Opening at 03:00 PM with the clock at 12:30 keeps the open session available in
            // every mode.
            GameActivity game = game(c[0], "SUNRISE DAY", "03:00 PM", "05:00 PM");
            // Jodi and sangam modes have no session choice, so their session section must be GONE.
            boolean noSession = c[0].contains("jodi") || c[0].contains("sangam");
            assertEquals(c[0], noSession, game.findViewById(R.id.sessionSection).getVisibility() == View.GONE);
            int toasts = ShadowToast.shownToastCount();
            addBid(game, c[1], "10");
            assertEquals(c[0], 0, rows(game));
            // A refused number shows exactly one toast and adds no row.
            assertEquals(c[0], toasts + 1, ShadowToast.shownToastCount());
            addBid(game, c[2], "10");
            assertEquals(c[0], 1, rows(game));
        }

        loginSeedUser();
        // MOONLIGHT opened at 11:00 AM and the clock reads 12:30, so tapping OPEN leaves CLOSE
        // selected.
        GameActivity game = game("single_digit", "MOONLIGHT", "11:00 AM", "06:00 PM");
        click(game, R.id.btnSessionOpen);
        assertTrue(game.findViewById(R.id.btnSessionClose).isSelected());
        assertFalse(game.findViewById(R.id.btnSessionOpen).isSelected());
        click(game, R.id.btnPlaceBet);
        assertEquals("Please add at least one bid", ShadowToast.getTextOfLatestToast());
        // 3000 + 2001 = 5001, one point over the seed balance of 5000.
        addBid(game, "5", "3000");
        addBid(game, "6", "2001");
        click(game, R.id.btnPlaceBet);
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        // The unchanged label shows no placement was started.
        assertEquals("PLACE BET", ((TextView) game.findViewById(R.id.btnPlaceBet)).getText().toString());
        click(game, R.id.btnReset);
        assertEquals(0, rows(game));
        assertTrue(texts(game).contains("Total: 0"));
        // The seed user still has no bids on the server after all these refusals.
        assertEquals(0, call("bids", "token=" + token()).optJSONArray("data").length());
    }
}
