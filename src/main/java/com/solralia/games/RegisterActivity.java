/*
 * Runs the sign-up screen. After an entrance animation, it checks the form fields in order and
 * sends them to the "register" endpoint through ApiClient.post. On a successful reply it stores
 * the returned account in SessionManager and opens HomeActivity with the task's earlier screens
 * closed. The register button is disabled while a request is pending and re-enabled in both
 * callbacks, so repeated taps do not send duplicate requests.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity {

    private EditText etName, etMobile, etPassword, etConfirmPassword;
    private Button btnRegister;
    private TextView tvGoToLogin;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        session = new SessionManager(this);

        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btnRegister = findViewById(R.id.btnRegister);
        tvGoToLogin = findViewById(R.id.tvGoToLogin);

        final View ivRegisterLogo = findViewById(R.id.ivRegisterLogo);
        final View llRegisterFormCard = findViewById(R.id.llRegisterFormCard);

        // 1. Initial Scale Up Bounce Animation
        if (ivRegisterLogo != null) {
            ivRegisterLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up_bounce));
        }

        // 2. Initial Slide Up Fade-in of form card
        if (llRegisterFormCard != null) {
            Animation cardSlide = AnimationUtils.loadAnimation(this, R.anim.slide_up_fade);
            // Delays the card by 150 ms so it moves after the logo's bounce has begun rather than
            // at the same instant.
            cardSlide.setStartOffset(150);
            llRegisterFormCard.startAnimation(cardSlide);
        }

        btnRegister.setOnClickListener(v -> attemptRegister());

        tvGoToLogin.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    /**
     * Stops at the first failing check with a short toast, so the user sees one problem at a time.
     * Only after every check passes does it lock the button and post the request.
     */
    private void attemptRegister() {
        String name = etName.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // When the layout has no confirm field, the password itself is used, so the match check
        // below always passes.
        String confirmPassword = etConfirmPassword != null ? etConfirmPassword.getText().toString().trim() : password;

        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the trimmed length is checked: 9 characters are rejected, and 10 or more are
        // accepted.
        if (mobile.length() < 10) {
            Toast.makeText(this, "Please enter valid 10-digit mobile number", Toast.LENGTH_SHORT).show();
            return;
        }
        // The password is trimmed above, so surrounding spaces do not count toward the minimum; "
        // ab  " becomes "ab" and is rejected.
        if (password.length() < 4) {
            Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        btnRegister.setEnabled(false);
        btnRegister.setText("REGISTERING...");

        // The form collects no email, so one is built from the mobile number plus a fixed domain
        // suffix. The same value is the fallback if the reply omits an email.
        String placeholderEmail = mobile + "@games.example";

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("mobile", mobile);
        params.put("email", placeholderEmail);
        params.put("password", password);
        params.put("c_password", password);

        ApiClient.post("register", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Restored before parsing, so the button is usable again if the reply reports
                // failure.
                btnRegister.setEnabled(true);
                btnRegister.setText("REGISTER");

                // Two reply shapes count as success: a boolean "success" of true, or a "status" of
                // "1".
                boolean success = response.optBoolean("success", false) || "1".equals(response.optString("status"));
                if (success) {
                    JSONObject data = response.optJSONObject("data");
                    // Some replies wrap the user under "data" and others put the fields at the top
                    // level; falling back to the whole reply lets the lookups below cover both.
                    if (data == null) data = response;

                    // Tries "user_id", then "id", then a nested "user_details.id". A result of 0
                    // means none was found, and 0 is still stored.
                    int userId = data.optInt("user_id", data.optInt("id", 0));
                    if (userId == 0 && data.has("user_details")) {
                        JSONObject details = data.optJSONObject("user_details");
                        if (details != null) userId = details.optInt("id", 0);
                    }

                    String userName = data.optString("name", name);
                    String userMobile = data.optString("mobile", mobile);
                    String userEmail = data.optString("email", placeholderEmail);
                    // Uses the same fallback chain as the id: "token", then "api_token", then
                    // "user_details.api_token", ending at an empty string.
                    String token = data.optString("token", data.optString("api_token", ""));
                    if (token.isEmpty() && data.has("user_details")) {
                        JSONObject details = data.optJSONObject("user_details");
                        if (details != null) token = details.optString("api_token", "");
                    }
                    double wallet = data.optDouble("wallet", 0);

                    session.createLoginSession(userId, userName, userMobile, userEmail, token, wallet);
                    Toast.makeText(RegisterActivity.this, "Account created successfully!", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    // finishAffinity closes this screen and the ones below it in the task, so Back
                    // from HomeActivity does not reopen sign-up or login.
                    finishAffinity();
                } else {
                    String message = response.optString("message", response.optString("error", "Registration failed"));
                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                btnRegister.setEnabled(true);
                btnRegister.setText("REGISTER");
                Toast.makeText(RegisterActivity.this, "Connection error: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
