/*
 * Runs a UPI payment screen for one order. It reads the order id, amount, QR image, deep links and
 * checkout URL from the launching intent and shows them. It then offers app-targeted UPI launches,
 * a chooser launch and an in-app WebView checkout. A five-minute countdown marks QR expiry, while
 * a main-thread Handler polls the status endpoint every 3.5 seconds between onResume and onPause.
 * Polls and the manual button both go through checkPaymentStatus. A reply reporting success runs
 * onPaymentSuccess, which stops the timer and polling, adds the amount to the session's stored
 * wallet balance and shows a blocking dialog that finishes with RESULT_OK.
 */
package com.solralia.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

public class PaymentActivity extends Activity {

    private ImageView btnPaymentBack;
    private TextView tvPaymentTitle, tvPayableAmount, tvOrderId;
    private TextView tvQrTimer, tvStatusMessage, btnOpenInAppWeb;
    private ImageView ivPaymentQr;
    private ProgressBar pbQrLoading;
    
    /**
     * The native container and the WebView are swapped so that one of them is visible at a time.
     * The back button uses the WebView's visibility to decide which one is showing.
     */
    private ScrollView nativePaymentContainer;
    private WebView inAppPaymentWebView;
    
    private LinearLayout btnPayPhonePe, btnPayGPay, btnPayPaytm, btnPayOtherUpi, btnCheckPaymentStatus;

    private SessionManager session;

    /**
     * These default to empty strings, and onCreate maps null extras to "", so the later isEmpty
     * checks never see null.
     */
    private String orderId = "";
    private double amount = 0;
    private String qrImage = "";
    private String bhimLink = "";
    private String paytmLink = "";
    private String paymentUrl = "";

    private CountDownTimer timer;
    private Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * isChecking keeps status requests to one at a time. isPaymentCompleted stops polling and
     * makes onPaymentSuccess run its work once.
     */
    private boolean isChecking = false;
    private boolean isPaymentCompleted = false;

    // Live polling: every 3.5 seconds
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself only while payment is incomplete, so the first success
            // ends the loop even if a post is already queued.
            if (!isPaymentCompleted) {
                checkPaymentStatus(false);
                // The delay counts from when a request is sent, not from its reply. A tick that
                // lands while a request is still in flight is dropped by the isChecking guard in
                // checkPaymentStatus.
                statusHandler.postDelayed(this, 3500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        session = new SessionManager(this);

        // Retrieve payment details from the intent
        Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("order_id") != null ? intent.getStringExtra("order_id") : "";
            // A missing amount falls back to 0 and is displayed as "₹ 0.00".
            amount = intent.getDoubleExtra("amount", 0);
            qrImage = intent.getStringExtra("qr_image") != null ? intent.getStringExtra("qr_image") : "";
            bhimLink = intent.getStringExtra("bhim_link") != null ? intent.getStringExtra("bhim_link") : "";
            paytmLink = intent.getStringExtra("paytm_link") != null ? intent.getStringExtra("paytm_link") : "";
            paymentUrl = intent.getStringExtra("payment_url") != null ? intent.getStringExtra("payment_url") : "";
        }

        // initViews must run first because setupData and setupListeners dereference the view
        // fields. The timer starts once the QR is shown.
        initViews();
        setupData();
        setupListeners();
        startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isPaymentCompleted) {
            // post runs one check right away, and the runnable then repeats every 3.5 s. onResume
            // follows onCreate, so polling begins on the first display.
            statusHandler.post(statusRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is hidden. The countdown keeps running, since it is only
        // cancelled in onDestroy or on success.
        statusHandler.removeCallbacks(statusRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
        statusHandler.removeCallbacks(statusRunnable);
    }

    private void initViews() {
        btnPaymentBack = findViewById(R.id.btnPaymentBack);
        tvPaymentTitle = findViewById(R.id.tvPaymentTitle);
        tvPayableAmount = findViewById(R.id.tvPayableAmount);
        tvOrderId = findViewById(R.id.tvOrderId);
        tvQrTimer = findViewById(R.id.tvQrTimer);
        tvStatusMessage = findViewById(R.id.tvStatusMessage);
        btnOpenInAppWeb = findViewById(R.id.btnOpenInAppWeb);
        ivPaymentQr = findViewById(R.id.ivPaymentQr);
        pbQrLoading = findViewById(R.id.pbQrLoading);
        
        nativePaymentContainer = findViewById(R.id.nativePaymentContainer);
        inAppPaymentWebView = findViewById(R.id.inAppPaymentWebView);

        btnPayPhonePe = findViewById(R.id.btnPayPhonePe);
        btnPayGPay = findViewById(R.id.btnPayGPay);
        btnPayPaytm = findViewById(R.id.btnPayPaytm);
        btnPayOtherUpi = findViewById(R.id.btnPayOtherUpi);
        btnCheckPaymentStatus = findViewById(R.id.btnCheckPaymentStatus);
    }

    private void setupData() {
        // Format amount
        tvPayableAmount.setText(String.format("₹ %.2f", amount));
        tvOrderId.setText("Order ID: " + orderId);

        // Decode and display QR image
        if (!qrImage.isEmpty()) {
            try {
                // Everything up to the first comma is dropped so that a data URI works as input.
                // For example, "data:image/png;base64,AAAA" becomes "AAAA", while bare base64
                // passes through unchanged.
                String base64Data = qrImage.contains(",") ? qrImage.substring(qrImage.indexOf(",") + 1) : qrImage;
                byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                // If the bytes do not form an image, decodeByteArray returns null and the spinner
                // stays visible.
                if (bitmap != null) {
                    ivPaymentQr.setImageBitmap(bitmap);
                    pbQrLoading.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Invalid base64 throws here; the spinner is hidden and the QR view stays empty.
                pbQrLoading.setVisibility(View.GONE);
            }
        } else {
            pbQrLoading.setVisibility(View.GONE);
        }

        // Setup WebView for Gateway
        WebSettings settings = inAppPaymentWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        inAppPaymentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If it's a custom upi scheme, handle intent routing natively
                if (url.startsWith("upi://") || url.startsWith("tez://") || url.startsWith("phonepe://") || url.startsWith("paytmmp://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    private void setupListeners() {
        btnPaymentBack.setOnClickListener(v -> {
            // The first press leaves the gateway page and restores the native screen and its
            // title; only a press on the native screen closes the activity.
            if (inAppPaymentWebView.getVisibility() == View.VISIBLE) {
                inAppPaymentWebView.setVisibility(View.GONE);
                nativePaymentContainer.setVisibility(View.VISIBLE);
                tvPaymentTitle.setText("SCAN & PAY");
            } else {
                finish();
            }
        });

        // Click pay via PhonePe
        btnPayPhonePe.setOnClickListener(v -> launchUpiApp("com.phonepe.app", bhimLink));

        // Click pay via GooglePay
        btnPayGPay.setOnClickListener(v -> launchUpiApp("com.google.android.apps.nbu.paisa.user", bhimLink));

        // Click pay via Paytm
        btnPayPaytm.setOnClickListener(v -> {
            // This button prefers the dedicated link and falls back to the BHIM link. launchUpiApp
            // shows a toast if both are empty.
            String link = !paytmLink.isEmpty() ? paytmLink : bhimLink;
            launchUpiApp("net.one97.paytm", link);
        });

        // Click pay via generic UPI app (prompts chooser)
        btnPayOtherUpi.setOnClickListener(v -> {
            if (!bhimLink.isEmpty()) {
                try {
                    // The chooser lets the user pick any installed handler for the link.
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(bhimLink)), "Pay with UPI App");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, "No UPI app found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "UPI link not available", Toast.LENGTH_SHORT).show();
            }
        });

        // Manual Status Check
        btnCheckPaymentStatus.setOnClickListener(v -> checkPaymentStatus(true));

        // Open web checkout page
        btnOpenInAppWeb.setOnClickListener(v -> {
            if (!paymentUrl.isEmpty()) {
                nativePaymentContainer.setVisibility(View.GONE);
                inAppPaymentWebView.setVisibility(View.VISIBLE);
                tvPaymentTitle.setText("GATEWAY CHECKOUT");
                inAppPaymentWebView.loadUrl(paymentUrl);
            } else {
                Toast.makeText(this, "Checkout URL not available", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void launchUpiApp(String packageName, String upiUrl) {
        if (upiUrl == null || upiUrl.isEmpty()) {
            Toast.makeText(this, "UPI link unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl));
            // setPackage limits the intent to one app. If that app is missing, startActivity
            // throws, and the catch retries the same URL through an unrestricted chooser.
            intent.setPackage(packageName);
            startActivity(intent);
        } catch (Exception e) {
            // Package not installed, fall back to standard chooser
            try {
                Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl)), "Complete Payment");
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Please install UPI app or scan QR code", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startTimer() {
        // 300000 ms is five minutes with one-second ticks. For example, 125000 ms left gives 125
        // s, shown as "02:05". onFinish only changes the text and shows a toast; status polling
        // continues.
        timer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                long mins = seconds / 60;
                long secs = seconds % 60;
                tvQrTimer.setText(String.format("⏱ QR expires in %02d:%02d", mins, secs));
            }

            public void onFinish() {
                tvQrTimer.setText("⚠️ QR Code has expired");
                Toast.makeText(PaymentActivity.this, "Payment session expired. Please create a new deposit.", Toast.LENGTH_LONG).show();
            }
        }.start();
    }

    private void checkPaymentStatus(boolean isUserTriggered) {
        // Nothing is sent while a request is pending, after completion, or with no order id. In
        // that last case the manual button shows no message either.
        if (isChecking || isPaymentCompleted || orderId.isEmpty()) return;
        isChecking = true;

        // Only manual checks write pending or waiting messages. Silent polls change the UI only
        // when they find a success.
        if (isUserTriggered) {
            tvStatusMessage.setText("Verifying payment with bank...");
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("api_token", session.getApiToken());

        ApiClient.get("check-payment-status", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The flag is cleared on both success and error so the next poll or tap can send
                // again.
                isChecking = false;
                if (response.optBoolean("success", false)) {
                    String status = response.optString("status", "");
                    // Only SUCCESS or COMPLETED, in any letter case, counts as paid. Any other
                    // status, including a missing one, is treated as pending.
                    if ("SUCCESS".equalsIgnoreCase(status) || "COMPLETED".equalsIgnoreCase(status)) {
                        // The server's amount is credited when present; otherwise the intent
                        // amount is used.
                        double successAmount = response.optDouble("amount", amount);
                        onPaymentSuccess(successAmount);
                    } else {
                        if (isUserTriggered) {
                            tvStatusMessage.setText("Payment pending. Please complete in UPI app.");
                            Toast.makeText(PaymentActivity.this, "Payment is still pending. Complete transfer in UPI app.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // A reply with success false is reported as still waiting rather than as an
                    // error.
                    if (isUserTriggered) {
                        tvStatusMessage.setText("Waiting for confirmation...");
                    }
                }
            }

            @Override
            public void onError(String error) {
                isChecking = false;
                if (isUserTriggered) {
                    Toast.makeText(PaymentActivity.this, "Network error checking status", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void onPaymentSuccess(double successAmount) {
        // This guard makes sure the local balance is credited only once, even if two success
        // replies arrive.
        if (isPaymentCompleted) return;
        isPaymentCompleted = true;

        // Cancel timer and polling
        if (timer != null) timer.cancel();
        statusHandler.removeCallbacks(statusRunnable);

        // Update active local balance
        double currentBal = session.getWalletBalanceDouble();
        // The new balance is the stored balance plus the paid amount. For example, 150.00 + 100.00
        // = 250.00, and both figures appear in the dialog.
        double newBal = currentBal + successAmount;
        session.setWalletBalance(newBal);
        // A reply that arrives after the screen has closed credits the balance but shows nothing.
        if (isFinishing() || isDestroyed()) return;

        // Success popup
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🎉 PAYMENT SUCCESSFUL!");
        builder.setMessage("₹ " + String.format("%.2f", successAmount) + " has been successfully credited to your wallet!\n\nYour new balance: ₹ " + String.format("%.2f", newBal));
        // The dialog cannot be dismissed, so the user must press Done, which reports RESULT_OK to
        // the caller and closes the screen.
        builder.setCancelable(false);
        builder.setPositiveButton("Done", (dialog, which) -> {
            setResult(RESULT_OK);
            finish();
        });
        builder.show();
    }
}
