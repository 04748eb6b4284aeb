/*
 * Drives HomeActivity against the configured server. A shared launcher waits until the wallet
 * shows a given balance before each test reads screen texts. The tests cover the dashboard data
 * and market order, three refresh routes that must pick up server changes, every drawer entry and
 * external intent, and logout. Server state changes through call(...) after launch, so every check
 * waits with waitFor instead of reading at once.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTestBase {

    /**
     * This home text from the seed data must appear both in the support text and in the marquee.
     */
    private static final String HOME_TEXT = "Welcome! Results are declared daily on time.";

    /**
     * Blocks until the wallet TextView equals the balance with one leading space, e.g. " 5000.00",
     * which is the displayed format.
     */
    private HomeActivity home(String wallet) {
        HomeActivity home = launch(HomeActivity.class);
        waitFor("wallet " + wallet, () -> text(home, R.id.tvWalletBalance).equals(" " + wallet));
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Wallet from the server, sorted market cards with results and status, home text. */
    @Test
    public void dashboardShowsWalletMarketsAndHomeText() {
        loginSeedUser();
        // A stale stored balance of 1 is written first, so the wait for " 5000.00" passes only
        // once the server's value has replaced it.
        new SessionManager(RuntimeEnvironment.getApplication()).setWalletBalance(1);
        HomeActivity home = home("5000.00");
        waitFor("markets and home text", () -> texts(home).contains("EARLY BIRD") && text(home, R.id.tvSupportText).equals(HOME_TEXT));
        assertEquals(HOME_TEXT, text(home, R.id.tvHomeMarquee));
        String all = texts(home);
        // The three card blocks must appear in the order SUNRISE DAY, MOONLIGHT, EARLY BIRD, and
        // each block also fixes that card's result and status line.
        int sunrise = all.indexOf("SUNRISE DAY\n***-**-***\nBetting is Running Now\n");
        int moon = all.indexOf("MOONLIGHT\n456-5*-***\nRunning for close\n");
        int early = all.indexOf("EARLY BIRD\n123-68-990\nBetting is Closed for Today\n");
        assertTrue(all, sunrise >= 0 && sunrise < moon && moon < early);
    }

    /** Refresh button, home tab and pull-down each reload wallet and markets. */
    @Test
    public void refreshRoutesReloadWalletAndMarkets() {
        loginSeedUser();
        HomeActivity home = home("5000.00");
        View sv = home.findViewById(R.id.svMainHome);
        // The third route imitates a pull-down on the scroll view: a touch goes down at y=100,
        // moves to 200 and is released at 300.
        Runnable[] routes = {() -> click(home, R.id.btnRefresh), () -> click(home, R.id.tabHome), () -> {
            for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 300}}) {
                sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
            }
        }};
        for (int i = 0; i < routes.length; i++) {
            // Each round first changes the server: a 100-point bid lowers the wallet and a new
            // result is declared for market 3. After route i the wallet must read 4900 - 100*i,
            // e.g. " 4700.00" for i = 2, and result "12i-4" must show masked as "12i-4*-***".
            call("place-bid", "token=" + token() + "&market_id=1&bids=" + enc("[{\"digits\":\"5\",\"points\":100}]"));
            call("admin/result", "market_id=3&result=12" + i + "-4");
            routes[i].run();
            String wallet = " " + (4900 - 100 * i) + ".00", result = "12" + i + "-4*-***";
            waitFor("refresh " + i, () -> text(home, R.id.tvWalletBalance).equals(wallet) && texts(home).contains(result));
        }
    }

    /** Drawer entries, share, WhatsApp, support call and logout. */
    @Test
    public void drawerOpensScreensLinksAndLogsOut() {
        loginSeedUser();
        HomeActivity home = home("5000.00");
        waitFor("app detail", () -> text(home, R.id.tvSupportText).equals(HOME_TEXT));
        Object[][] entries = {{R.id.menuProfile, ProfileActivity.class}, {R.id.menuWithdrawHistory, PassbookActivity.class},
                {R.id.menuTransactions, PassbookActivity.class}, {R.id.menuWithdrawRequest, WithdrawFundActivity.class},
                {R.id.menuBankDetails, BankDetailsActivity.class}, {R.id.menuCharts, ChartsActivity.class},
                {R.id.menuTimeTable, TimeTableActivity.class}, {R.id.menuChangePassword, ChangePasswordActivity.class},
                {R.id.menuNotice, NoticeBoardActivity.class}, {R.id.menuGameRates, GameRatesActivity.class}};
        // The drawer is reopened before each entry. Of these entries only Withdraw History passes
        // the filter extra "withdraw"; the others pass none.
        for (Object[] e : entries) {
            click(home, R.id.btnMenu);
            assertEquals(View.VISIBLE, home.findViewById(R.id.drawerMenu).getVisibility());
            click(home, (Integer) e[0]);
            Intent next = nextStarted(home, (Class) e[1]);
            assertEquals(e[0].equals(R.id.menuWithdrawHistory) ? "withdraw" : null, next.getStringExtra("filter"));
        }
        click(home, R.id.menuShare);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(home, R.id.menuWhatsApp);
        Intent wa = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://wa.me/919123456780?"));
        click(home, R.id.bannerSupport);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:9123456781", dial.getAction() + " " + dial.getDataString());
        click(home, R.id.menuLogout);
        // Logout goes through a confirmation dialog. Once its positive button runs and the main
        // looper drains, the session must be cleared and Login must open.
        Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("YES, LOG OUT", yes.getText().toString());
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new SessionManager(home).isLoggedIn());
        nextStarted(home, LoginActivity.class);
    }
}
