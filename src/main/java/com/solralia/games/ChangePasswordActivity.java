/*
 * Lets the user change their password: it checks the three fields locally, then posts them to the
 * edit_profile endpoint. The submit button is disabled while the request runs and is re-enabled in
 * both callbacks. The screen closes only when the reply carries a true success flag.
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

public class ChangePasswordActivity extends Activity {

    private SessionManager session;

    // Views
    private TextView btnBack;
    private EditText etOldPass, etNewPass, etConfirmPass;
    private Button btnSubmitPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        session = new SessionManager(this);

        // Bind views
        btnBack = findViewById(R.id.btnBack);
        etOldPass = findViewById(R.id.etOldPass);
        etNewPass = findViewById(R.id.etNewPass);
        etConfirmPass = findViewById(R.id.etConfirmPass);
        btnSubmitPassword = findViewById(R.id.btnSubmitPassword);

        // Back button
        btnBack.setOnClickListener(v -> finish());

        // Submit password
        btnSubmitPassword.setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        // Inputs are trimmed before they are checked, so "  ab  " becomes "ab" and fails the
        // four-character minimum.
        String oldPass = etOldPass.getText().toString().trim();
        String newPass = etNewPass.getText().toString().trim();
        String confirmPass = etConfirmPass.getText().toString().trim();

        // Validations
        if (oldPass.isEmpty()) {
            Toast.makeText(this, "Please enter your current password", Toast.LENGTH_SHORT).show();
            return;
        }
        if (newPass.length() < 4) {
            Toast.makeText(this, "New password must be at least 4 characters", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPass.equals(confirmPass)) {
            Toast.makeText(this, "New passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disable button
        btnSubmitPassword.setEnabled(false);
        btnSubmitPassword.setText("UPDATING...");

        Map<String, String> params = new HashMap<>();
        // The token goes out under both api_token and token, and the new password under both
        // new_password and password.
        params.put("api_token", session.getApiToken());
        params.put("token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("old_password", oldPass);
        params.put("new_password", newPass);
        params.put("password", newPass);

        ApiClient.post("edit_profile", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnSubmitPassword.setEnabled(true);
                btnSubmitPassword.setText("UPDATE PASSWORD");
                // A reply with no success field counts as failure; the server's message is shown
                // when it has one.
                if (!response.optBoolean("success", false)) {
                    Toast.makeText(ChangePasswordActivity.this, response.optString("message", "Password could not be updated"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(ChangePasswordActivity.this, "Password updated successfully!", Toast.LENGTH_SHORT).show();
                // The screen closes only after a confirmed success; failures leave the typed
                // fields in place so the user can retry.
                finish();
            }

            @Override
            public void onError(String msg) {
                btnSubmitPassword.setEnabled(true);
                btnSubmitPassword.setText("UPDATE PASSWORD");
                Toast.makeText(ChangePasswordActivity.this, "Password not updated: " + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
