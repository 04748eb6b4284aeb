/*
 * Fills the registration form through fill, which always uses the same name and password and
 * varies only the mobile and the confirmation. A successful sign-up must open Home with a session
 * that matches the new account. A mismatch is refused before any request, and a mobile that is
 * already registered is refused by the server.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

    private RegisterActivity fill(String mobile, String confirm) {
        RegisterActivity reg = launch(RegisterActivity.class);
        type(reg, R.id.etName, "New Player");
        type(reg, R.id.etMobile, mobile);
        type(reg, R.id.etPassword, "abcd");
        type(reg, R.id.etConfirmPassword, confirm);
        click(reg, R.id.btnRegister);
        return reg;
    }

    /** A new account is created on the server, stored as the session, and Home opens. */
    @Test
    public void newAccountReachesHome() throws Exception {
        RegisterActivity reg = fill("9000011111", "abcd");
        waitFor("home started", () -> shadowOf(reg).peekNextStartedActivity() != null);
        nextStarted(reg, HomeActivity.class);
        SessionManager s = new SessionManager(reg);
        assertTrue(s.isLoggedIn());
        assertEquals("New Player", s.getUserName());
        assertEquals("9000011111", s.getUserMobile());
        // A new account starts with a zero wallet.
        assertEquals("0.00", s.getWalletBalance());
        // The stored token must equal the one a login with the new credentials returns.
        assertEquals(call("login", "mobile=9000011111&password=abcd").getJSONObject("data").getString("token"), token());
    }

    /** Differing passwords are refused locally; a taken mobile shows the server's message. */
    @Test
    public void mismatchAndTakenMobileAreRefused() {
        RegisterActivity reg = fill("9000022222", "abce");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.findViewById(R.id.btnRegister).isEnabled());
        RegisterActivity taken = fill(SEED_MOBILE, "abcd");
        waitFor("toast", () -> "Mobile number already registered".equals(ShadowToast.getTextOfLatestToast()));
        // Neither screen opened anything: the mismatch never reached the server, and the taken
        // mobile got an error reply.
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertNull(shadowOf(taken).getNextStartedActivity());
    }
}
