/*
 * Wallet screen: shows the balance cached in SessionManager and sends taps to the add, withdraw,
 * bank details and deposit or withdrawal history screens, plus the bottom tabs. Each time the
 * screen resumes, it shows the cached balance first and then requests the wallet endpoint. A
 * successful reply saves the new value to the session and refreshes both balance views. onCreate
 * creates the session before initViews, because initViews already reads the balance from it.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FundsActivity extends Activity {

    private ImageView btnBack;
    private TextView tvFundsBalance, tvWalletBig;
    private LinearLayout cardAddFund, cardWithdrawFund, cardBankDetails;
    private LinearLayout cardAddHistory, cardWithdrawHistory;
    private View tabHome, tabBids, tabPassbook, tabFunds, tabWhatsApp;
    /**
     * Created in onCreate before any view setup. updateBalanceDisplay, the WhatsApp tab and
     * fetchWalletFromServer all read from it.
     */
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds);

        session = new SessionManager(this);
        initViews();
        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached value at once, then asks the server for a value that may replace it.
        updateBalanceDisplay();
        fetchWalletFromServer();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvFundsBalance = findViewById(R.id.tvFundsBalance);
        tvWalletBig = findViewById(R.id.tvWalletBig);

        cardAddFund = findViewById(R.id.cardAddFund);
        cardWithdrawFund = findViewById(R.id.cardWithdrawFund);
        cardBankDetails = findViewById(R.id.cardBankDetails);
        cardAddHistory = findViewById(R.id.cardAddHistory);
        cardWithdrawHistory = findViewById(R.id.cardWithdrawHistory);

        // Bottom Tabs
        tabHome = findViewById(R.id.tabHome);
        tabBids = findViewById(R.id.tabBids);
        tabPassbook = findViewById(R.id.tabPassbook);
        tabFunds = findViewById(R.id.tabFunds);
        tabWhatsApp = findViewById(R.id.tabWhatsApp);

        // Depends on session already being set, which onCreate does before calling initViews.
        updateBalanceDisplay();
    }

    /**
     * Both views show the same session value; only the large one has the rupee sign.
     */
    private void updateBalanceDisplay() {
        tvFundsBalance.setText(" " + session.getWalletBalance());
        tvWalletBig.setText("₹ " + session.getWalletBalance());
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        cardAddFund.setOnClickListener(v -> {
            startActivity(new Intent(this, AddFundActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        cardWithdrawFund.setOnClickListener(v -> {
            startActivity(new Intent(this, WithdrawFundActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        cardBankDetails.setOnClickListener(v -> {
            startActivity(new Intent(this, BankDetailsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Both history cards open the passbook with a "filter" extra, "deposit" here and
        // "withdraw" below. The bottom passbook tab sends no filter.
        cardAddHistory.setOnClickListener(v -> {
            Intent i = new Intent(this, PassbookActivity.class);
            i.putExtra("filter", "deposit");
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        cardWithdrawHistory.setOnClickListener(v -> {
            Intent i = new Intent(this, PassbookActivity.class);
            i.putExtra("filter", "withdraw");
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Bottom nav
        tabHome.setOnClickListener(v -> {
            // CLEAR_TOP returns to an existing HomeActivity in the task instead of stacking a new
            // one, and finish() closes this screen as well.
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });
        tabBids.setOnClickListener(v -> {
            startActivity(new Intent(this, BidsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        tabPassbook.setOnClickListener(v -> {
            startActivity(new Intent(this, PassbookActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        // Builds a chat link from the session's WhatsApp number, prefixed with country code 91,
        // and adds a URL-encoded greeting. If no app can handle the link, startActivity throws and
        // the toast is shown instead.
        tabWhatsApp.setOnClickListener(v -> {
            String number = session.getWhatsAppNumber();
            if (number.isEmpty() || number.equals("0000000000")) {
                number = "0000000000";
            }
            try {
                Intent w = new Intent(Intent.ACTION_VIEW);
                w.setData(Uri.parse("https://wa.me/91" + number + "?text=" + Uri.encode("Hello PLAY HUB Support, I need help with my wallet.")));
                startActivity(w);
            } catch (Exception e) {
                Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchWalletFromServer() {
        // Skips the request only when the user id is not positive and the token is also empty.
        // Either one on its own is enough to send the request.
        if (session.getUserId() <= 0 && session.getApiToken().isEmpty()) return;

        Map<String, String> params = new HashMap<>();
        // The same token is sent under both the api_token and token keys.
        params.put("api_token", session.getApiToken());
        params.put("token", session.getApiToken());
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("mobile", session.getUserMobile());

        ApiClient.get("wallet", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Nothing changes unless success is true and data has a wallet field. A wallet
                // value that cannot be read as a number is stored as 0.
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null && data.has("wallet")) {
                        double bal = data.optDouble("wallet", 0);
                        session.setWalletBalance(bal);
                        updateBalanceDisplay();
                    }
                }
            }

            // On error, the cached balance already on screen is left as it is.
            @Override
            public void onError(String error) {
                // silent fail
            }
        });
    }
}
