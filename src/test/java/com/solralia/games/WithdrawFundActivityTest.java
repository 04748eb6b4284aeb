/*
 * Drives WithdrawFundActivity under Robolectric through helpers inherited from AppTestBase: each
 * test logs in the seed user, enters an amount and taps submit, then checks toasts, dialogs, the
 * saved session and direct wallet and passbook calls. Refusals, a successful withdrawal and a
 * reply that arrives after the screen has closed are each covered by one test.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WithdrawFundActivityTest extends AppTestBase {

    // Balance, minimum, bank details and the withdraw window refuse a request.
    @Test
    public void refusesOverBalanceBelowMinimumWithoutBankAndOutsideWindow() {
        loginSeedUser();
        WithdrawFundActivity w = launch(WithdrawFundActivity.class);
        // Waits for the minimum from app settings to appear, so the refusals below are judged
        // against loaded settings.
        waitFor("app settings", () -> texts(w).contains("Minimum Withdrawal Amount - 500/-"));
        // The later wallet check expects 5000, so 6000 is over the balance.
        submit(w, "6000");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Insufficient balance"));
        submit(w, "400");
        assertEquals("Minimum withdrawal amount is ₹ 500", ShadowToast.getTextOfLatestToast());
        // 1000 passes the balance and minimum checks, but no bank details are saved yet, so the
        // bank dialog is expected.
        submit(w, "1000");
        AlertDialog bank = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BANK DETAILS REQUIRED", shadowOf(bank).getTitle().toString());
        bank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the activity started by the click is recorded before
        // nextStarted checks it.
        shadowOf(Looper.getMainLooper()).idle();
        nextStarted(w, BankDetailsActivity.class);

        // The test expects a request at 23:59 to be refused with the withdraw-window popup.
        setLocalTime(23, 59);
        submit(w, "1000");
        Dialog popup = ShadowDialog.getLatestDialog();
        ViewGroup content = popup.findViewById(android.R.id.content);
        // Relies on the popup's layout: its message is the first child of the content's first
        // child.
        TextView msg = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(msg.getText().toString().endsWith("withdraw time is between 12:00 AM to 11:59 PM"));
        // The wallet is still 5000, so none of the refused requests took money.
        assertEquals(5000, call("wallet", "token=" + token()).optDouble("wallet"), 0);
    }

    // A valid withdrawal lowers both balances, shows the dialog and adds a passbook row.
    @Test
    public void withdrawalLowersBalanceAndAddsPassbookRow() {
        loginSeedUser();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // With bank details in the session, the bank dialog is skipped and the request goes on.
        session.saveBankDetails("Demo Player", "State Bank", "123456789", "SBIN0001", "demo@upi");
        WithdrawFundActivity w = launch(WithdrawFundActivity.class);
        submit(w, "1000");
        // The reply arrives off the main thread, so the test polls for the dialog title.
        waitFor("withdrawal dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "WITHDRAWAL REQUESTED".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // 5000 minus 1000, kept with two decimals.
        assertEquals("4000.00", session.getWalletBalance());
        assertTrue(texts(w).contains("₹ 4000.00"));
        assertEquals(4000, call("wallet", "token=" + token()).optDouble("wallet"), 0);
        // The row at index 0 is expected to be this withdrawal.
        JSONObject row = call("passbook", "token=" + token()).optJSONArray("data").optJSONObject(0);
        assertEquals("Withdraw request", row.optString("remark"));
        assertEquals(1000, row.optDouble("amount"), 0);
    }

    // A reply that arrives after the screen has closed updates the balance, shows no dialog.
    @Test
    public void replyAfterLeavingShowsNoDialog() {
        loginSeedUser();
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        session.saveBankDetails("Demo Player", "State Bank", "123456789", "SBIN0001", "demo@upi");
        ActivityController<WithdrawFundActivity> c = launch(WithdrawFundActivity.class, new Intent());
        synchronized (server) { // the stand-in answers only once the screen is gone
            submit(c.get(), "1000");
            // The screen is destroyed while this thread still holds the server's lock, so the
            // reply can only come afterwards.
            c.pause().stop().destroy();
        }
        waitFor("balance", () -> "4000.00".equals(session.getWalletBalance()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void submit(WithdrawFundActivity w, String amount) {
        type(w, R.id.etWithdrawAmount, amount);
        click(w, R.id.btnWithdrawSubmit);
    }
}
