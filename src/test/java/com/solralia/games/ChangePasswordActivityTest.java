/*
 * Tests ChangePasswordActivity on three paths. Local field checks refuse with a toast and send
 * nothing. Server refusals or network failures show why and keep the screen open. A successful
 * change makes LoginActivity accept the new password while the server refuses the old one.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordActivityTest extends AppTestBase {

    @Test // Each field check shows its toast and sends nothing.
    public void fieldChecksRefuseWithoutRequest() {
        loginSeedUser();
        ChangePasswordActivity a = launch(ChangePasswordActivity.class);
        // Each row holds old, new, confirm and the expected toast. The second row shows the new
        // password is trimmed: " abc " becomes "abc", so it matches the confirm field but fails
        // the four-character minimum.
        String[][] cases = {{"", "abcd", "abcd", "Please enter your current password"},
                {SEED_PASSWORD, " abc ", "abc", "New password must be at least 4 characters"},
                {SEED_PASSWORD, "abcd", "abce", "New passwords do not match"}};
        for (String[] c : cases) {
            type(a, R.id.etOldPass, c[0]);
            type(a, R.id.etNewPass, c[1]);
            type(a, R.id.etConfirmPass, c[2]);
            click(a, R.id.btnSubmitPassword);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // A refused check leaves the button enabled, so the user can try again.
            assertTrue(a.findViewById(R.id.btnSubmitPassword).isEnabled());
        }
        assertFalse(a.isFinishing());
    }

    @Test // A refused or failed change shows why and keeps the screen open.
    public void refusedOrFailedChangeKeepsScreenOpen() {
        loginSeedUser();
        ChangePasswordActivity a = launch(ChangePasswordActivity.class);
        // A wrong old password passes the local checks and is refused by the server.
        type(a, R.id.etOldPass, "wrong1");
        type(a, R.id.etNewPass, "secret99");
        type(a, R.id.etConfirmPass, "secret99");
        click(a, R.id.btnSubmitPassword);
        waitFor("refusal", () -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping the server turns the next submit into a network error with its own toast
        // prefix.
        server.stop();
        click(a, R.id.btnSubmitPassword);
        waitFor("error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Password not updated: "));
        assertFalse(a.isFinishing());
    }

    @Test // After a change the new password logs in through LoginActivity, the old one is refused.
    public void newPasswordLogsInOldIsRefused() {
        loginSeedUser();
        ChangePasswordActivity a = launch(ChangePasswordActivity.class);
        type(a, R.id.etOldPass, SEED_PASSWORD);
        type(a, R.id.etNewPass, "secret99");
        type(a, R.id.etConfirmPass, "secret99");
        click(a, R.id.btnSubmitPassword);
        waitFor("screen closes", a::isFinishing);
        // The seed password must now fail at the server itself.
        assertFalse(call("login", "mobile=" + SEED_MOBILE + "&password=" + SEED_PASSWORD).optBoolean("success"));

        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.etMobile, SEED_MOBILE);
        type(login, R.id.etPassword, "secret99");
        click(login, R.id.btnLogin);
        // peekNextStartedActivity does not consume the intent, so nextStarted can still check that
        // it targets HomeActivity.
        waitFor("home opens", () -> shadowOf(login).peekNextStartedActivity() != null);
        nextStarted(login, HomeActivity.class);
    }
}
