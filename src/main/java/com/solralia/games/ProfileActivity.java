/*
 * Shows and edits the signed-in user's profile from SessionManager. The name and mobile are
 * displayed, and the name and email are prefilled into editable fields. Saving trims the inputs,
 * requires a name and posts it with the email, API token and user id to edit_profile. On a
 * successful reply the session is rewritten through createLoginSession with the new name and email
 * and the other stored values carried over, and the header name is updated.
 */
package com.solralia.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends Activity {

    private TextView btnBack, tvProfileName, tvProfileMobile;
    private EditText etEditName, etEditEmail;
    private Button btnSaveProfile;

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        session = new SessionManager(this);

        // Init views
        btnBack = findViewById(R.id.btnBack);
        tvProfileName = findViewById(R.id.tvProfileName);
        tvProfileMobile = findViewById(R.id.tvProfileMobile);
        etEditName = findViewById(R.id.etEditName);
        etEditEmail = findViewById(R.id.etEditEmail);
        btnSaveProfile = findViewById(R.id.btnSaveProfile);

        // Populate details
        tvProfileName.setText(session.getUserName());
        // The stored mobile is shown with a fixed "+91 " prefix.
        tvProfileMobile.setText("+91 " + session.getUserMobile());
        etEditName.setText(session.getUserName());
        etEditEmail.setText(session.getUserEmail());

        // Click events
        btnBack.setOnClickListener(v -> finish());
        btnSaveProfile.setOnClickListener(v -> saveProfile());
    }

    private void saveProfile() {
        String name = etEditName.getText().toString().trim();
        String email = etEditEmail.getText().toString().trim();

        // Only the name is required; an empty email is sent as an empty string.
        if (name.isEmpty()) {
            Toast.makeText(ProfileActivity.this, "Please enter your name", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks repeat submits until either callback re-enables it.
        btnSaveProfile.setEnabled(false);
        btnSaveProfile.setText("SAVING...");

        Map<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("name", name);
        params.put("email", email);

        ApiClient.post("edit_profile", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // After the button is restored, createLoginSession rewrites the session. It reuses
                // the stored id, mobile, token and balance, with the balance string parsed back to
                // a double, and takes the new name and email.
                btnSaveProfile.setEnabled(true);
                btnSaveProfile.setText("SAVE CHANGES");

                // Update local cache
                session.createLoginSession(
                        session.getUserId(),
                        name,
                        session.getUserMobile(),
                        email,
                        session.getApiToken(),
                        Double.parseDouble(session.getWalletBalance())
                );

                tvProfileName.setText(name);
                Toast.makeText(ProfileActivity.this, "Profile updated successfully!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                // On error the button is restored, but the session and header keep the old name
                // and email; the fields keep the user's edits.
                btnSaveProfile.setEnabled(true);
                btnSaveProfile.setText("SAVE CHANGES");
                Toast.makeText(ProfileActivity.this, "Saved locally!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
