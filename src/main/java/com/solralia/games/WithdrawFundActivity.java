/*
 * Lets a user ask to withdraw money from their wallet balance, and shows their saved payout
 * details along with the withdrawal rules. The fields minWithdraw, withdrawStartStr and
 * withdrawEndStr start with built-in defaults. fetchAppSettings replaces them from the
 * "app-detail" reply, and both the submit checks and the time popup read them. submitWithdrawal
 * checks, in order, the time window, the amount, the stored balance and the saved account or UPI,
 * and only then posts to "withdraw". On success it lowers the balance kept in SessionManager. Time
 * strings are turned into minutes from midnight by parseWithdrawMinutes and shown back in 12-hour
 * form by formatMinutes12h.
 */
package com.solralia.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawFundActivity extends Activity {

    private ImageView btnBack;
    private TextView tvWalletBalance, tvUserName, tvUserId;
    private TextView tvMinWithdrawNote, tvWithdrawTimingNote, tvWithdrawCustomNote;
    private TextView tvSavedBankInfo, tvSavedUpiInfo, tvWithdrawButtonText;
    private EditText etWithdrawAmount;
    private LinearLayout btnWithdrawSubmit, btnUpdateBankDetails;

    private SessionManager session;
    /**
     * These defaults apply until an "app-detail" reply with success true overwrites them. The two
     * time strings are parsed again at every check rather than stored as minutes, so a new server
     * value takes effect at once.
     */
    private int minWithdraw = 500;
    private String withdrawStartStr = "10:00:00";
    private String withdrawEndStr = "19:00:00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_fund);

        session = new SessionManager(this);

        initViews();
        setupListeners();

        // Fetch latest minimum withdraw & timing from server
        fetchAppSettings();
        // onResume runs after onCreate and calls both of these methods again, so opening the
        // screen sends two settings requests.
        refreshBankDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is read again from the session each time the screen returns to the
        // foreground, so a balance or profile change made while it was hidden is shown.
        tvWalletBalance.setText("₹ " + session.getWalletBalance());
        tvUserName.setText(session.getUserName());
        tvUserId.setText(session.getUserMobile());
        // This picks up details saved in BankDetailsActivity, which both the update button and the
        // missing-details dialog open.
        refreshBankDisplay();
        fetchAppSettings();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        tvMinWithdrawNote = findViewById(R.id.tvMinWithdrawNote);
        tvWithdrawTimingNote = findViewById(R.id.tvWithdrawTimingNote);
        tvWithdrawCustomNote = findViewById(R.id.tvWithdrawCustomNote);
        tvSavedBankInfo = findViewById(R.id.tvSavedBankInfo);
        tvSavedUpiInfo = findViewById(R.id.tvSavedUpiInfo);
        tvWithdrawButtonText = findViewById(R.id.tvWithdrawButtonText);
        etWithdrawAmount = findViewById(R.id.etWithdrawAmount);
        btnWithdrawSubmit = findViewById(R.id.btnWithdrawSubmit);
        btnUpdateBankDetails = findViewById(R.id.btnUpdateBankDetails);

        tvWalletBalance.setText("₹ " + session.getWalletBalance());
        tvUserName.setText(session.getUserName());
        tvUserId.setText(session.getUserMobile());
    }

    /**
     * The three session getters must return non-null strings, because isEmpty is called on them
     * directly. Example: bank name empty, account "1234" and UPI set gives "Bank - A/C: 1234" and
     * "UPI ID: <upi>".
     */
    private void refreshBankDisplay() {
        String bankName = session.getBankName();
        String acNo = session.getBankAccountNo();
        String upi = session.getBankUpi();

        if (bankName.isEmpty() && acNo.isEmpty() && upi.isEmpty()) {
            tvSavedBankInfo.setText("Bank: Not Set (Tap Update Bank Details)");
            tvSavedUpiInfo.setText("UPI ID: Not Set");
        } else {
            tvSavedBankInfo.setText((bankName.isEmpty() ? "Bank" : bankName) + (acNo.isEmpty() ? "" : " - A/C: " + acNo));
            tvSavedUpiInfo.setText(upi.isEmpty() ? "UPI: Not Set" : "UPI ID: " + upi);
        }
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> finish());

        btnUpdateBankDetails.setOnClickListener(v ->
                startActivity(new Intent(WithdrawFundActivity.this, BankDetailsActivity.class)));

        btnWithdrawSubmit.setOnClickListener(v -> submitWithdrawal());
    }

    private void submitWithdrawal() {
        // The window is checked first, so a tap outside the allowed hours shows the popup even
        // when the amount box is empty. The check uses the device clock, not server time.
        if (!isWithinWithdrawTime()) {
            showWithdrawTimePopup(null);
            return;
        }

        String amtStr = etWithdrawAmount.getText().toString().trim();
        if (amtStr.isEmpty()) {
            Toast.makeText(this, "Please enter withdrawal amount", Toast.LENGTH_SHORT).show();
            return;
        }

        // Input that is not a whole number, such as "12.5", or that is too large for an int, such
        // as "99999999999", becomes 0. minWithdraw is only ever set to a positive value, so 0
        // always falls below it and gets the minimum toast, and so does a negative entry such as
        // "-5".
        int amount = 0;
        try {
            amount = Integer.parseInt(amtStr);
        } catch (Exception e) {
            amount = 0;
        }
        if (amount < minWithdraw) {
            Toast.makeText(this, "Minimum withdrawal amount is ₹ " + minWithdraw, Toast.LENGTH_SHORT).show();
            return;
        }

        double currentBal = session.getWalletBalanceDouble();
        // The int amount is compared with the double balance. Example: a balance of 750.5 allows
        // 750 but blocks 751.
        if (amount > currentBal) {
            Toast.makeText(this, "Insufficient balance! Available: ₹ " + session.getWalletBalance(),
                    Toast.LENGTH_LONG).show();
            return;
        }

        String acNo = session.getBankAccountNo();
        String upi = session.getBankUpi();

        // Check if bank details are set
        if (acNo.isEmpty() && upi.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("BANK DETAILS REQUIRED");
            builder.setMessage("Please update your Bank Account or UPI ID before requesting a withdrawal.");
            builder.setPositiveButton("UPDATE NOW", (dialog, which) -> {
                startActivity(new Intent(WithdrawFundActivity.this, BankDetailsActivity.class));
            });
            builder.setNegativeButton("CANCEL", null);
            builder.show();
            return;
        }

        // Disable button while the request runs
        btnWithdrawSubmit.setEnabled(false);
        // Both callbacks turn the button back on and restore this label, so the button stays
        // locked until post reaches onSuccess or onError.
        tvWithdrawButtonText.setText("SUBMITTING...");

        Map<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        params.put("token", session.getApiToken()); // Token sent under both keys
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("amount", String.valueOf(amount));
        params.put("bank_name", session.getBankName());
        params.put("account_no", acNo);
        params.put("ifsc", session.getBankIfsc());
        params.put("upi", upi);

        // The lambda needs an effectively final copy because amount is reassigned in the catch.
        final int finalAmount = amount;
        ApiClient.post("withdraw", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                btnWithdrawSubmit.setEnabled(true);
                tvWithdrawButtonText.setText("SUBMIT WITHDRAWAL REQUEST");

                // A reply with no "success" key counts as success here, unlike the settings call,
                // which defaults to false.
                if (json.optBoolean("success", true)) {
                    // Update local balance
                    session.setWalletBalance(currentBal - finalAmount);
                    tvWalletBalance.setText("₹ " + session.getWalletBalance());
                    etWithdrawAmount.setText("");
                    // A reply after the screen has closed updates the balance but shows no dialog.
                    if (isFinishing() || isDestroyed()) return;

                    AlertDialog.Builder successBuilder = new AlertDialog.Builder(WithdrawFundActivity.this);
                    successBuilder.setTitle("WITHDRAWAL REQUESTED");
                    successBuilder.setMessage("Amount ₹ " + finalAmount + " requested successfully.\n\n"
                            + "Money will be transferred to your account shortly.");
                    successBuilder.setPositiveButton("OK", null);
                    successBuilder.show();
                } else {
                    String msg = json.optString("message", "Withdrawal request failed");
                    String code = json.optString("code", "");
                    // A closed-window rejection is recognised by its code or by "withdraw time"
                    // anywhere in the message, in any case. The server's text then fills the popup
                    // in place of the local time range.
                    if ("WITHDRAW_TIME_CLOSED".equals(code) || msg.toLowerCase().contains("withdraw time")) {
                        showWithdrawTimePopup(msg);
                    } else {
                        Toast.makeText(WithdrawFundActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(String error) {
                btnWithdrawSubmit.setEnabled(true);
                tvWithdrawButtonText.setText("SUBMIT WITHDRAWAL REQUEST");
                Toast.makeText(WithdrawFundActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fields and notes change only when the reply has success true. An error leaves the current
     * values and the layout's text in place.
     */
    private void fetchAppSettings() {
        ApiClient.get("app-detail", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.optBoolean("success", false)) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        JSONObject appDetail = data.optJSONObject("appdetail");
                        if (appDetail != null) {
                            // A missing key gives 500, which is applied. A zero or negative value
                            // keeps the previous minimum.
                            int minW = appDetail.optInt("minimum_withdraw", 500);
                            if (minW > 0) {
                                minWithdraw = minW;
                            }

                            String start = appDetail.optString("withdraw_time_start", "10:00:00");
                            String end = appDetail.optString("withdraw_time_end", "19:00:00");
                            // A missing key sets the default string, while an empty string keeps
                            // whatever value was stored before.
                            if (!start.isEmpty()) withdrawStartStr = start;
                            if (!end.isEmpty()) withdrawEndStr = end;

                            int startMin = parseWithdrawMinutes(withdrawStartStr, false, 0);
                            int endMin = parseWithdrawMinutes(withdrawEndStr, true, startMin);
                            // The end is parsed against the start, so the shown range matches what
                            // isWithinWithdrawTime enforces, including the PM shift.
                            tvWithdrawTimingNote.setText("🟡 Withdrawal Time : "
                                    + formatMinutes12h(startMin) + " to " + formatMinutes12h(endMin));

                            // Read withdraw note (supports both key locations)
                            String adminNote = null;
                            // A note under appdetail wins over one under data. If neither key
                            // exists, adminNote stays null and the note view keeps its current
                            // state.
                            if (appDetail.has("withdraw_note")) {
                                adminNote = appDetail.optString("withdraw_note", "");
                            } else if (data.has("withdraw_note")) {
                                adminNote = data.optString("withdraw_note", "");
                            }

                            if (adminNote != null && tvWithdrawCustomNote != null) {
                                if (adminNote.trim().isEmpty()) {
                                    tvWithdrawCustomNote.setVisibility(View.GONE);
                                } else {
                                    tvWithdrawCustomNote.setVisibility(View.VISIBLE);
                                    tvWithdrawCustomNote.setText(adminNote);
                                }
                            }
                        }
                    }
                    // This runs whenever success is true, even without data, and then shows the
                    // minimum that is already held.
                    tvMinWithdrawNote.setText("Minimum Withdrawal Amount - " + minWithdraw + "/-");
                }
            }

            @Override public void onError(String error) { /* keep default */ }
        });
    }

    // -------------------------------------------------------
    // Parse withdraw time string to minutes from midnight.
    // Accepts 12-hour (10:00 AM) and 24-hour (07:00:00) values.
    // -------------------------------------------------------
    private int parseWithdrawMinutes(String timeStr, boolean isEnd, int startMinutes) {
        // A null string gets the same 10:00 / 19:00 fallback that an unparseable one gets below.
        if (timeStr == null) return isEnd ? 19 * 60 : 10 * 60;

        String value = timeStr.trim().toUpperCase(java.util.Locale.US);
        boolean hasAmPm = value.contains("AM") || value.contains("PM");
        // The order matters because SimpleDateFormat.parse(String) may stop before the end of the
        // text. If "HH:mm" were tried first on "07:00 PM", it would read 07:00 and drop PM, so the
        // AM/PM patterns come first. A 24-hour string fails those patterns because the marker is
        // missing.
        String[] formats = {"hh:mm a", "h:mm a", "HH:mm:ss", "HH:mm"};

        for (String format : formats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, java.util.Locale.US);
                Date date = sdf.parse(value);
                if (date == null) continue;

                // The formatter and the Calendar both use the default time zone, so HOUR_OF_DAY
                // gives back the hour that was written.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int mins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

                // If an end time without AM/PM falls before the start time and before noon
                // (for example 07:00:00 after 10:00:00), treat it as the same day's PM slot.
                // Values with AM/PM are left untouched.
                if (!hasAmPm && isEnd && mins < startMinutes && mins < 12 * 60) {
                    mins += 12 * 60;
                }
                return mins;
            } catch (Exception ignored) {
            }
        }

        // This is reached only when every pattern has thrown, for example on "noon" or "25-00".
        return isEnd ? 19 * 60 : 10 * 60;
    }

    private String formatMinutes12h(int totalMinutes) {
        // Example: 1140 gives h 19, "PM", hour 7, so "07:00 PM". 0 gives hour 0, which becomes 12,
        // so "12:00 AM".
        int h = (totalMinutes / 60) % 24;
        int m = totalMinutes % 60;
        String ampm = h >= 12 ? "PM" : "AM";
        int hour = h % 12;
        if (hour == 0) hour = 12;
        return String.format(java.util.Locale.US, "%02d:%02d %s", hour, m, ampm);
    }

    private boolean isWithinWithdrawTime() {
        int startMinutes = parseWithdrawMinutes(withdrawStartStr, false, 0);
        // A window that crosses midnight never opens. For 22:00 to 02:00, the end shifts to 14:00,
        // which is before the start, so no minute passes the test.
        int endMinutes = parseWithdrawMinutes(withdrawEndStr, true, startMinutes);

        Calendar now = Calendar.getInstance();
        // Seconds are dropped, so 18:59:59 counts as 1139 and is still inside a window that ends
        // at 19:00.
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        // Start is inclusive, end is exclusive. Example: 10:00 to 19:00 allows
        // 10:00:00 but blocks 19:00:00.
        return currentMinutes >= startMinutes && currentMinutes < endMinutes;
    }

    // -------------------------------------------------------
    // Alert popup for withdrawal time closed
    // -------------------------------------------------------
    private void showWithdrawTimePopup(String serverMsg) {
        // The popup can also be opened from the network callback, after the screen has started
        // closing. Showing a dialog on such an activity fails, so it returns early.
        if (isFinishing() || isDestroyed()) return;
        int startMinutes = parseWithdrawMinutes(withdrawStartStr, false, 0);
        int endMinutes = parseWithdrawMinutes(withdrawEndStr, true, startMinutes);

        String msg = (serverMsg != null && !serverMsg.trim().isEmpty())
                ? serverMsg
                : "👉 👉 withdraw time is between " + formatMinutes12h(startMinutes)
                + " to " + formatMinutes12h(endMinutes);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // dp values are turned into pixels. Example: at density 2.0 the padding is 48 px and the
        // corner radius is 32 px.
        int pad = (int) (24 * density);
        layout.setPadding(pad, pad, pad, (int) (16 * density));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(16 * density);
        layout.setBackground(bg);

        // Message text
        TextView tvMsg = new TextView(this);
        tvMsg.setText(msg);
        tvMsg.setTextColor(Color.parseColor("#333333"));
        tvMsg.setTextSize(17f);
        tvMsg.setLineSpacing(6f, 1.15f);
        layout.addView(tvMsg);

        // OK button (teal, right aligned)
        TextView tvOk = new TextView(this);
        tvOk.setText("Ok");
        tvOk.setTextColor(Color.parseColor("#0D9488"));
        tvOk.setTextSize(15f);
        tvOk.setTypeface(null, android.graphics.Typeface.BOLD);
        tvOk.setGravity(Gravity.END);
        tvOk.setPadding(pad, (int) (18 * density), (int) (8 * density), (int) (4 * density));
        tvOk.setOnClickListener(v -> dialog.dismiss());
        layout.addView(tvOk);

        dialog.setContentView(layout);
        // This lets the back key close the popup as well as the Ok text.
        dialog.setCancelable(true);
        dialog.show();

        if (dialog.getWindow() != null) {
            // The width is set after show(), once the window exists. Example: on a 1080 px wide
            // screen, (int)(1080 * 0.86) gives 928 px.
            int popupWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.86);
            dialog.getWindow().setLayout(popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
