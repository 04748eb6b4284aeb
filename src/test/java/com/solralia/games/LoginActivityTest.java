/*
 * Exercises the login form end to end. submit fills the seed mobile and a given password and taps
 * login; each test then waits for the server's reply. Success must store the session and open
 * Home. A refused password must leave both the session and the screen unchanged.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity submit(String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.etMobile, SEED_MOBILE);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnLogin);
        return login;
    }

    /** The seed user logs in, the session is stored and HomeActivity opens. */
    @Test
    public void seedUserLogsInToHome() throws Exception {
        LoginActivity login = submit(SEED_PASSWORD);
        waitFor("home started", () -> shadowOf(login).peekNextStartedActivity() != null);
        nextStarted(login, HomeActivity.class);
        SessionManager s = new SessionManager(login);
        assertTrue(s.isLoggedIn());
        assertEquals("Demo Player", s.getUserName());
        assertEquals(SEED_MOBILE, s.getUserMobile());
        assertEquals("5000.00", s.getWalletBalance());
        // A fresh login for the same user returns the token the app stored, so the session holds
        // the server's token.
        assertEquals(call("login", "mobile=" + SEED_MOBILE + "&password=" + SEED_PASSWORD)
                .getJSONObject("data").getString("token"), token());
    }

    /** A wrong password shows the server's message and stays; the link opens Register. */
    @Test
    public void wrongPasswordStaysAndLinkOpensRegister() {
        LoginActivity login = submit("wrong");
        // The toast text comes from the server's reply, so the wait covers the round trip.
        waitFor("toast", () -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new SessionManager(login).isLoggedIn());
        click(login, R.id.tvGoToRegister);
        nextStarted(login, RegisterActivity.class);
    }
}
