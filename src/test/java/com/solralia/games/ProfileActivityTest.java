/*
 * Checks the edit-profile form. A blank name is refused locally and the button stays enabled. A
 * valid edit must then show in the header, in the stored session and in the name the server
 * returns at login.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTestBase {

    @Test // Name required; an edit reaches the server, the session and the header.
    public void editProfileRequiresNameAndUpdatesEverywhere() {
        loginSeedUser();
        ProfileActivity a = launch(ProfileActivity.class);
        // Two spaces count as empty, so the name is trimmed before the check.
        type(a, R.id.etEditName, "  ");
        click(a, R.id.btnSaveProfile);
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btnSaveProfile).isEnabled());

        type(a, R.id.etEditName, "Ravi Kumar");
        type(a, R.id.etEditEmail, "ravi@example.com");
        click(a, R.id.btnSaveProfile);
        TextView header = a.findViewById(R.id.tvProfileName);
        waitFor("new name shown", () -> "Ravi Kumar".equals(header.getText().toString()));
        assertEquals("Ravi Kumar", new SessionManager(RuntimeEnvironment.getApplication()).getUserName());
        // A fresh login reads the name back from the server, proving the edit was saved there.
        assertEquals("Ravi Kumar", call("login", "mobile=" + SEED_MOBILE + "&password=" + SEED_PASSWORD)
                .optJSONObject("data").optString("name"));
    }
}
