/*
 * Tests BankDetailsActivity against the StubServer. The first test types six fields and saves
 * them. It checks the same values in SessionManager and in the server's bank-details reply. It
 * then logs out, logs in again and expects a new screen to refill from the server. The second test
 * saves with no login and then with the server stopped, and checks that neither toast reports
 * success.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BankDetailsActivityTest extends AppTestBase {

    // Details are saved locally and posted, and a fresh session loads them from the server.
    @Test
    public void savesLocallyAndOnServerAndReloadsThem() {
        loginSeedUser();
        BankDetailsActivity a = launch(BankDetailsActivity.class);
        // ids and values pair by index, and the joins below compare all six in this order as one
        // string.
        int[] ids = {R.id.etHolderName, R.id.etBankName, R.id.etAccountNo, R.id.etIfsc, R.id.etUpiId, R.id.etPaytmNo};
        String[] values = {"Demo Player", "State Bank", "123456789", "SBIN0001234", "demo@upi", "9000000001"};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], values[i]);
        click(a, R.id.btnSaveBank);
        // The toast is the only sign the save finished, because the reply comes back on another
        // thread.
        waitFor("saved", () -> "Bank details saved successfully!".equals(ShadowToast.getTextOfLatestToast()));
        SessionManager s = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals(String.join("|", values), String.join("|", s.getBankHolder(), s.getBankName(),
                s.getBankAccountNo(), s.getBankIfsc(), s.getBankUpi(), s.getBankPaytm()));
        JSONObject d = call("bank-details", "token=" + token()).optJSONObject("data");
        assertEquals(String.join("|", values), String.join("|", d.optString("account_holder_name"), d.optString("bank_name"),
                d.optString("account_no"), d.optString("ifsc_code"), d.optString("upi_id"), d.optString("paytm_number")));

        // Logging out and back in gives a new session and a new screen, so the filled fields must
        // come from the server reply.
        s.logout();
        loginSeedUser();
        BankDetailsActivity fresh = launch(BankDetailsActivity.class);
        // etPaytmNo is the last field in the order, so the loop below runs once it is filled.
        waitFor("loaded", () -> ((TextView) fresh.findViewById(R.id.etPaytmNo)).getText().toString().equals(values[5]));
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], ((TextView) fresh.findViewById(ids[i])).getText().toString());
        // The session still holds the account number after the reload.
        assertEquals("123456789", s.getBankAccountNo());
    }

    // A refused save or a network error is not reported as saved.
    @Test
    public void refusedOrFailedSaveIsNotReportedAsSaved() {
        // No loginSeedUser here, so the request carries no valid token and the server refuses it
        // with "Invalid token".
        BankDetailsActivity a = launch(BankDetailsActivity.class);
        type(a, R.id.etAccountNo, "123456789");
        click(a, R.id.btnSaveBank);
        waitFor("refusal", () -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
        // With the server down, the second save fails and its toast must say the details were kept
        // only on the phone.
        server.stop();
        click(a, R.id.btnSaveBank);
        waitFor("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved on this phone only: "));
    }
}
