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

/**
 * Login screen: posts mobile and password to "login", stores the returned session and opens
 * HomeActivity. The answer is read in the same shapes RegisterActivity accepts.
 */
public class LoginActivity extends Activity {

    private EditText etMobile, etPassword;
    private Button btnLogin;
    private TextView tvGoToRegister;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new SessionManager(this);

        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        tvGoToRegister = findViewById(R.id.tvGoToRegister);

        View ivLoginLogo = findViewById(R.id.ivLoginLogo);
        View llLoginFormCard = findViewById(R.id.llLoginFormCard);
        ivLoginLogo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up_bounce));
        Animation cardSlide = AnimationUtils.loadAnimation(this, R.anim.slide_up_fade);
        cardSlide.setStartOffset(150);
        llLoginFormCard.startAnimation(cardSlide);

        btnLogin.setOnClickListener(v -> attemptLogin());

        // RegisterActivity's login link finishes back to this screen.
        tvGoToRegister.setOnClickListener(v -> {
            startActivity(new Intent(this, RegisterActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    private void attemptLogin() {
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Same length-only check as registration.
        if (mobile.length() < 10) {
            Toast.makeText(this, "Please enter valid 10-digit mobile number", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "Please enter your password", Toast.LENGTH_SHORT).show();
            return;
        }

        btnLogin.setEnabled(false);
        btnLogin.setText("LOGGING IN...");

        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);

        ApiClient.post("login", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                btnLogin.setEnabled(true);
                btnLogin.setText("LOGIN");

                boolean success = response.optBoolean("success", false) || "1".equals(response.optString("status"));
                if (success) {
                    storeSession(response, mobile);
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finishAffinity();
                } else {
                    String message = response.optString("message", response.optString("error", "Login failed"));
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                btnLogin.setEnabled(true);
                btnLogin.setText("LOGIN");
                Toast.makeText(LoginActivity.this, "Connection error: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * User fields come from "data" or the top level; the id from user_id, id or user_details.id;
     * the token from token, api_token or user_details.api_token. A missing mobile falls back to
     * the typed one.
     */
    private void storeSession(JSONObject response, String mobile) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) data = response;
        JSONObject details = data.optJSONObject("user_details");

        int userId = data.optInt("user_id", data.optInt("id", 0));
        if (userId == 0 && details != null) userId = details.optInt("id", 0);

        String token = data.optString("token", data.optString("api_token", ""));
        if (token.isEmpty() && details != null) token = details.optString("api_token", "");

        session.createLoginSession(userId,
                data.optString("name", ""),
                data.optString("mobile", mobile),
                data.optString("email", ""),
                token,
                data.optDouble("wallet", 0));
    }
}
