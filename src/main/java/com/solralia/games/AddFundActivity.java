/*
 * Lets the user build a deposit amount, checks it against a minimum supplied by the server, and
 * asks the server for a payment order whose details are passed to PaymentActivity. onCreate wires
 * the views and listeners, then fetchAppSettings replaces the default minimum and UPI id when the
 * server answers. onResume repaints the header from SessionManager's cached values, and
 * refreshWallet then pulls the latest balance and writes it back to the session. The minDeposit
 * field is shared between the settings callback and initiateDeposit, so a submit made before the
 * settings arrive is checked against the default of 10.
 */
package com.solralia.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * AddFundActivity — Enter a deposit amount and start a payment order to add funds.
 */
public class AddFundActivity extends Activity {

    // Header
    private ImageView btnBack;
    private TextView  tvWalletBalance, tvUserName, tvUserId;

    // Minimum deposit note
    private TextView  tvMinDepositNote;

    // Form
    private EditText    etDepositAmount;
    private LinearLayout btnDepositSubmit;

    // Quick amount chips
    private TextView chip100, chip300, chip500, chip1000, chip2000;

    private SessionManager session;
    private String currentUpiId = "merchant@upi";   // will be updated from server
    /**
     * Starts at 10 and is only replaced by a positive server value, so the check in
     * initiateDeposit always has a floor above zero.
     */
    private int    minDeposit   = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);
        session = new SessionManager(this);
        initViews();
        setupListeners();
        fetchAppSettings();   // loads minimum deposit + UPI from server
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after PaymentActivity, so the cached
        // balance shows at once until refreshWallet replaces it.
        tvWalletBalance.setText("₹ " + session.getWalletBalance());
        tvUserName.setText(session.getUserName());
        tvUserId.setText(session.getUserMobile());
        refreshWallet();
    }

    private void initViews() {
        // Header
        btnBack         = findViewById(R.id.btnBack);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvUserName      = findViewById(R.id.tvUserName);
        tvUserId        = findViewById(R.id.tvUserId);
        // Note
        tvMinDepositNote = findViewById(R.id.tvMinDepositNote);
        // Form
        etDepositAmount = findViewById(R.id.etDepositAmount);
        btnDepositSubmit = findViewById(R.id.btnDepositSubmit);
        // Chips
        chip100  = findViewById(R.id.chip100);
        chip300  = findViewById(R.id.chip300);
        chip500  = findViewById(R.id.chip500);
        chip1000 = findViewById(R.id.chip1000);
        chip2000 = findViewById(R.id.chip2000);

        tvWalletBalance.setText("₹ " + session.getWalletBalance());
        tvUserName.setText(session.getUserName());
        tvUserId.setText(session.getUserMobile());
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        // Quick-amount chip tap → fill the amount field
        View.OnClickListener chipListener = v -> {
            // Each chip adds to whatever is already in the field rather than replacing it, and the
            // amount comes from these id checks, e.g. chip500 adds 100; a view with no matching id
            // adds 0.
            int amt = 0;
            int id = v.getId();
            if      (id == R.id.chip100) amt = 10;
            else if (id == R.id.chip300) amt = 50;
            else if (id == R.id.chip500) amt = 100;
            else if (id == R.id.chip1000) amt = 500;
            else if (id == R.id.chip2000) amt = 1000;
            
            String current = etDepositAmount.getText().toString().trim();
            int currentVal = 0;
            // Text that is not a valid int, such as letters or a value beyond Integer.MAX_VALUE,
            // counts as 0: with "40" in the field chip1000 gives "540", and with "abc" it gives
            // "500".
            if (!current.isEmpty()) {
                try { currentVal = Integer.parseInt(current); } catch (Exception ignored) {}
            }
            int newVal = currentVal + amt; // ADD to latest value (cumulative)
            etDepositAmount.setText(String.valueOf(newVal));
            // Moves the cursor after the new digits so typing continues at the end.
            etDepositAmount.setSelection(etDepositAmount.getText().length());
        };
        // The null checks let a layout without some chips still work; the other views are used
        // without such checks.
        if (chip100  != null) chip100.setOnClickListener(chipListener);
        if (chip300  != null) chip300.setOnClickListener(chipListener);
        if (chip500  != null) chip500.setOnClickListener(chipListener);
        if (chip1000 != null) chip1000.setOnClickListener(chipListener);
        if (chip2000 != null) chip2000.setOnClickListener(chipListener);

        // Submit Deposit — create a payment order
        btnDepositSubmit.setOnClickListener(v -> initiateDeposit());
    }

    /** Create a payment order on the server and open PaymentActivity */
    private void initiateDeposit() {
        String amtStr = etDepositAmount.getText().toString().trim();

        if (amtStr.isEmpty()) {
            Toast.makeText(this, "Please enter deposit amount", Toast.LENGTH_SHORT).show();
            return;
        }

        int amount = 0;
        // A value that fails to parse, such as "12.5", leaves amount at 0, which the minimum check
        // below always rejects because minDeposit is positive.
        try { amount = Integer.parseInt(amtStr); } catch (Exception ignored) {}

        if (amount < minDeposit) {
            Toast.makeText(this, "Minimum deposit amount is ₹ " + minDeposit, Toast.LENGTH_SHORT).show();
            return;
        }

        // Show progress
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Connecting to Payment Gateway...");
        // Not cancelable, so the dialog stays up until one of the callbacks below dismisses it.
        pd.setCancelable(false);
        pd.show();

        // Build request params
        HashMap<String, String> params = new HashMap<>();
        params.put("amount", String.valueOf(amount));
        params.put("api_token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));

        // amount is reassigned inside the try above, so it is not effectively final; the anonymous
        // callback can only capture this copy.
        final int finalAmt = amount;
        ApiClient.post("create-payment-order", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                // Dismissal is guarded because it can throw if the activity's window is gone when
                // the reply arrives.
                if (pd.isShowing()) try { pd.dismiss(); } catch (Exception ignored) {}

                if (res.optBoolean("success", false)) {
                    // Fields missing from the reply become empty strings and are passed on
                    // unchanged.
                    String orderId = res.optString("order_id", "");
                    String qrImage = res.optString("qr_image", "");
                    String bhimLink = res.optString("bhim_link", "");
                    String paytmLink = res.optString("paytm_link", "");
                    String paymentUrl = res.optString("payment_url", "");

                    // Clear the input field
                    etDepositAmount.setText("");

                    // Open PaymentActivity
                    Intent intent = new Intent(AddFundActivity.this, PaymentActivity.class);
                    intent.putExtra("order_id", orderId);
                    // Sent as a double, so the receiver has to read it with getDoubleExtra.
                    intent.putExtra("amount", (double) finalAmt);
                    intent.putExtra("qr_image", qrImage);
                    intent.putExtra("bhim_link", bhimLink);
                    intent.putExtra("paytm_link", paytmLink);
                    intent.putExtra("payment_url", paymentUrl);
                    startActivity(intent);

                } else {
                    String msg = res.optString("message", "Payment initiation failed. Please try again.");
                    Toast.makeText(AddFundActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String err) {
                if (pd.isShowing()) try { pd.dismiss(); } catch (Exception ignored) {}
                // The field keeps its text on error, so the same amount can be submitted again.
                Toast.makeText(AddFundActivity.this, "Network error: " + err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Show a dialog with the deposit amount and UPI ID */
    private void showDepositDialog(int amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("DEPOSIT INITIATED");
        String message = "Amount: ₹ " + amount
                + "\n\nUPI ID: " + currentUpiId
                + "\n\nTransfer via Google Pay, PhonePe, or Paytm.\n\n"
                + "⚡ After payment, please wait for 10 seconds and refresh the Home page.";
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> {
            etDepositAmount.setText("");
            Toast.makeText(this, "After payment, please wait for 10 seconds and refresh the Home page.", Toast.LENGTH_LONG).show();
        });
        builder.show();
    }

    /**
     * Stores the server balance in the session before repainting the header; if the reply has no
     * numeric wallet value, optDouble falls back to the cached balance, and a failed request
     * leaves the header as onResume set it.
     */
    private void refreshWallet() {
        HashMap<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));
        ApiClient.get("wallet", params, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (res.optBoolean("success", false)) {
                    double bal = res.optDouble("wallet", session.getWalletBalanceDouble());
                    session.setWalletBalance(bal);
                    tvWalletBalance.setText("₹ " + session.getWalletBalance());
                }
            }
            @Override public void onError(String err) {}
        });
    }


    /** Fetch UPI ID and minimum deposit from server */
    private void fetchAppSettings() {
        ApiClient.get("app-detail", null, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                if (res.optBoolean("success", false)) {
                    JSONObject data = res.optJSONObject("data");
                    if (data != null) {
                        JSONObject appDetail = data.optJSONObject("appdetail");
                        if (appDetail != null) {
                            // A value of 0, a negative number or a missing key (read as 10) cannot
                            // lower the floor below 1; an empty upi_id keeps the previous UPI id.
                            int minDep = appDetail.optInt("min_despoite", 10);
                            if (minDep > 0) minDeposit = minDep;
                            
                            String upi = appDetail.optString("upi_id", "");
                            if (!upi.isEmpty()) {
                                currentUpiId = upi;
                            }
                        }
                    }
                    // Update UI
                    tvMinDepositNote.setText("Minimum Deposit Amount - ₹" + minDeposit);
                }
            }
            @Override public void onError(String err) {}
        });
    }
}
