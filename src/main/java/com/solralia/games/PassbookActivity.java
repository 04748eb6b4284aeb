/*
 * Fetches the user's wallet transactions from the passbook endpoint and renders each one as a
 * five-column table row built in code: date, description, balance before, amount and balance
 * after. Each row's credit or debit status picks the amount colour. Raw server remarks are reduced
 * to a few short labels, such as a bid or a winning with the market name in capitals. A button
 * flips between portrait and landscape for the wide table.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassbookActivity extends Activity {
    private ImageView btnBack, btnRotate;
    private TextView tvEmptyPassbook;
    private ProgressBar pbPassbook;
    private LinearLayout llPassbookRows;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passbook);

        session = new SessionManager(this);

        // Initialize Views
        btnBack = findViewById(R.id.btnBack);
        btnRotate = findViewById(R.id.btnRotate);
        tvEmptyPassbook = findViewById(R.id.tvEmptyPassbook);
        pbPassbook = findViewById(R.id.pbPassbook);
        llPassbookRows = findViewById(R.id.llPassbookRows);

        // Navigation actions
        btnBack.setOnClickListener(v -> finish());
        // Requests the opposite of the current orientation. Once requested, the activity stays
        // locked there instead of following the sensor.
        btnRotate.setOnClickListener(v -> {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        loadPassbook();
    }

    /**
     * Clears any previous rows and shows the spinner before the request, so a reload never appends
     * to an old table. All four identifying values are sent even when the session holds empty
     * ones.
     */
    private void loadPassbook() {
        pbPassbook.setVisibility(View.VISIBLE);
        tvEmptyPassbook.setVisibility(View.GONE);
        llPassbookRows.removeAllViews();

        Map<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        params.put("token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));

        ApiClient.get("passbook", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                pbPassbook.setVisibility(View.GONE);
                // A missing or empty data array shows the empty-state view with the text the
                // layout already gives it.
                JSONArray list = response.optJSONArray("data");
                // The "filter" extra (withdraw or deposit) keeps only the rows whose remark names
                // that kind, the same test formatParticulars makes.
                String filter = getIntent().getStringExtra("filter");

                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        if (item == null) continue;
                        if (filter != null && !item.optString("remark", "").toLowerCase().contains(filter)) continue;
                        addTableRow(item);
                    }
                    if (llPassbookRows.getChildCount() == 0) tvEmptyPassbook.setVisibility(View.VISIBLE);
                } else {
                    tvEmptyPassbook.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error) {
                pbPassbook.setVisibility(View.GONE);
                // On failure the same empty-state view is reused with the error.
                tvEmptyPassbook.setText("Could not load transactions: " + error);
                tvEmptyPassbook.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each value has fallbacks because field names vary: date, then created_at; before_wallet,
     * then prev; after_wallet, then balance; missing amounts show as zero.
     */
    private void addTableRow(JSONObject item) {
        String dateStr = item.optString("date", "");
        if (dateStr.isEmpty()) {
            String createdAt = item.optString("created_at", "");
            // Keeps the leading yyyy-MM-dd part of a timestamp. Anything shorter than 10
            // characters shows "Today".
            if (createdAt.length() >= 10) {
                dateStr = createdAt.substring(0, 10);
            } else {
                dateStr = "Today";
            }
        }

        String particulars = item.optString("remark", "Transaction");
        String type = item.optString("type", "debit").toLowerCase();
        // A missing type defaults to debit. A remark containing "won" makes the row a credit even
        // when type says debit; for example, type "debit" with remark "Won Bet on X" counts as
        // credit.
        boolean isCredit = type.contains("credit") || particulars.toLowerCase().contains("won");

        String amountStr = item.optString("amount", "0.00");
        String beforeWallet = item.optString("before_wallet", item.optString("prev", "0.00"));
        String afterWallet = item.optString("after_wallet", item.optString("balance", "0.00"));

        // Exact number formatting
        String beforeFmt = formatNumberClean(beforeWallet);
        String amountFmt = formatNumberClean(amountStr);
        String afterFmt = formatNumberClean(afterWallet);

        // Format particulars titles
        String displayParticulars = formatParticulars(particulars, isCredit);
        // The chevron depends on "bid" appearing anywhere in the raw remark, not on the formatted
        // label.
        boolean hasInfo = particulars.toLowerCase().contains("bid");

        // Create Row Container
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        row.setLayoutParams(rowParams);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setMinimumHeight(dpToPx(48)); // Minimum row height
        row.setBackgroundColor(Color.WHITE);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        // Cell 1: Date
        TextView tvDate = new TextView(this);
        // Columns share width by weight 1.2 : 3.0 : 1.2 : 1.2 : 1.2, a total of 7.8. The
        // description gets 3/7.8, about 38%, of the space left after the fixed 1 dp dividers.
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        tvDate.setLayoutParams(p1);
        tvDate.setText(dateStr);
        tvDate.setTextColor(Color.parseColor("#2D3748"));
        tvDate.setTextSize(12);
        tvDate.setGravity(android.view.Gravity.CENTER);
        row.addView(tvDate);

        // Vertical Divider 1
        row.addView(createVerticalDivider());

        // Cell 2: Particulars (with amber down-chevron for Bid rows)
        LinearLayout llCell2 = new LinearLayout(this);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
        llCell2.setLayoutParams(p2);
        llCell2.setOrientation(LinearLayout.HORIZONTAL);
        llCell2.setGravity(android.view.Gravity.CENTER_VERTICAL);
        llCell2.setPadding(dpToPx(10), dpToPx(8), dpToPx(8), dpToPx(8));

        TextView tvParticulars = new TextView(this);
        // Weight 1 lets the text take the whole cell except the chevron's fixed 14 dp plus its
        // margins.
        LinearLayout.LayoutParams pParticulars = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        tvParticulars.setLayoutParams(pParticulars);
        tvParticulars.setText(displayParticulars);
        tvParticulars.setTextColor(Color.parseColor("#1A202C"));
        tvParticulars.setTextSize(12);
        tvParticulars.setLineSpacing(2.0f, 1.0f);
        llCell2.addView(tvParticulars);

        if (hasInfo) {
            ImageView chevronIcon = new ImageView(this);
            LinearLayout.LayoutParams pIcon = new LinearLayout.LayoutParams(dpToPx(14), dpToPx(14));
            pIcon.setMargins(dpToPx(4), 0, dpToPx(4), 0);
            chevronIcon.setLayoutParams(pIcon);
            chevronIcon.setImageResource(R.drawable.ic_chevron_down_amber);
            chevronIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            llCell2.addView(chevronIcon);
        }
        row.addView(llCell2);

        // Vertical Divider 2
        row.addView(createVerticalDivider());

        // Cell 3: Before
        TextView tvBefore = new TextView(this);
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        tvBefore.setLayoutParams(p3);
        tvBefore.setText(beforeFmt);
        tvBefore.setTextColor(Color.parseColor("#2D3748"));
        tvBefore.setTextSize(12);
        tvBefore.setGravity(android.view.Gravity.CENTER);
        row.addView(tvBefore);

        // Vertical Divider 3
        row.addView(createVerticalDivider());

        // Cell 4: Amount (color-coded, bold)
        TextView tvAmount = new TextView(this);
        LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        tvAmount.setLayoutParams(p4);
        tvAmount.setText(amountFmt);
        // The amount colour is chosen by isCredit alone.
        tvAmount.setTextColor(Color.parseColor(isCredit ? "#15803D" : "#DC2626"));
        tvAmount.setTextSize(13);
        tvAmount.setTypeface(null, Typeface.BOLD);
        tvAmount.setGravity(android.view.Gravity.CENTER);
        row.addView(tvAmount);

        // Vertical Divider 4
        row.addView(createVerticalDivider());

        // Cell 5: After
        TextView tvAfter = new TextView(this);
        LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        tvAfter.setLayoutParams(p5);
        tvAfter.setText(afterFmt);
        tvAfter.setTextColor(Color.parseColor("#2D3748"));
        tvAfter.setTextSize(12);
        tvAfter.setGravity(android.view.Gravity.CENTER);
        row.addView(tvAfter);

        // Each transaction adds two children to the container, the row and a 1 dp bottom line, so
        // the container holds twice as many views as rows.
        llPassbookRows.addView(row);

        // Bottom Border Divider
        View rowBottomLine = new View(this);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)
        );
        rowBottomLine.setLayoutParams(rlp);
        rowBottomLine.setBackgroundColor(Color.parseColor("#E2E8F0"));
        llPassbookRows.addView(rowBottomLine);
    }

    /**
     * A 1 dp line stretched to the row's height. A new view is made for every use because a view
     * can have only one parent.
     */
    private View createVerticalDivider() {
        View div = new View(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dpToPx(1), LinearLayout.LayoutParams.MATCH_PARENT);
        div.setLayoutParams(p);
        div.setBackgroundColor(Color.parseColor("#E2E8F0"));
        return div;
    }

    /**
     * Rules are tried in order and the first match wins. A remark that fits none is shown
     * unchanged, and a blank one becomes a generic credit or debit label.
     */
    private String formatParticulars(String remark, boolean isCredit) {
        if (remark == null || remark.trim().isEmpty()) {
            return isCredit ? "Credit Points" : "Debit Points";
        }
        remark = remark.trim();

        // 1. Bid (Market ...) or Bid (Market: ...)
        if (remark.toLowerCase().startsWith("bid (") || remark.toLowerCase().startsWith("bid(")) {
            int start = remark.indexOf('(');
            int end = remark.lastIndexOf(')');
            String inner = "";
            // For example, "Bid (Day Market: 123)" takes "Day Market: 123" from between the outer
            // brackets, cuts it at ":" and returns "Bid ( DAY MARKET )". Without a closing
            // bracket, the text after the first three characters is used.
            if (start != -1 && end > start) {
                inner = remark.substring(start + 1, end).trim();
            } else {
                inner = remark.substring(3).trim();
            }
            // Split off - or :
            if (inner.contains(":")) {
                inner = inner.substring(0, inner.indexOf(':')).trim();
            } else if (inner.contains("-")) {
                inner = inner.substring(0, inner.indexOf('-')).trim();
            }
            return "Bid ( " + inner.toUpperCase() + " )";
        }

        // 2. Bid placed:237*1 on Faridabad Day (454)
        if (remark.toLowerCase().startsWith("bid placed")) {
            int colonIdx = remark.indexOf(':');
            String rest = remark;
            if (colonIdx != -1) {
                rest = remark.substring(colonIdx + 1).trim();
            }
            if (rest.toLowerCase().contains(" on ")) {
                // Splits on " on " regardless of case. For "Bid placed:12*1 on Night Line (7)",
                // the market part "Night Line (7)" is cut at "(" to give "Bid ( NIGHT LINE )".
                // Without " on ", the whole text after the colon is shown in capitals.
                String[] parts = rest.split("(?i) on ");
                if (parts.length >= 2) {
                    String market = parts[1].trim();
                    if (market.contains("(")) {
                        market = market.substring(0, market.indexOf('(')).trim();
                    }
                    return "Bid ( " + market.toUpperCase() + " )";
                }
            }
            return "Bid ( " + rest.toUpperCase() + " )";
        }

        // 3. Winning (Market Name)
        if (remark.toLowerCase().startsWith("winning (") || remark.toLowerCase().startsWith("winning(")) {
            int start = remark.indexOf('(');
            int end = remark.lastIndexOf(')');
            String inner = "";
            if (start != -1 && end > start) {
                inner = remark.substring(start + 1, end).trim();
            } else {
                inner = remark.substring(7).trim();
            }
            // Split off - or :
            if (inner.contains("-")) {
                inner = inner.substring(0, inner.indexOf('-')).trim();
            } else if (inner.contains(":")) {
                inner = inner.substring(0, inner.indexOf(':')).trim();
            }
            return "Winning ( " + inner.toUpperCase() + " )";
        }

        // 4. Won Bet on Market (xxx)
        if (remark.toLowerCase().startsWith("won bet on ")) {
            // The prefix test is on lowercased text and the cut length does not depend on case, so
            // "WON BET ON X (5)" still gives "Winning ( X )".
            String rest = remark.substring("Won Bet on ".length()).trim();
            String market = rest;
            if (market.contains("(")) {
                market = market.substring(0, market.indexOf('(')).trim();
            }
            return "Winning ( " + market.toUpperCase() + " )";
        }

        // 5. Deposit variations
        if (remark.toLowerCase().contains("deposit")) {
            return "Deposit Points";
        }

        // 6. Withdraw variations
        if (remark.toLowerCase().contains("withdraw")) {
            return "Withdraw Points";
        }

        // Default Fallback
        return remark;
    }

    /**
     * Whole numbers lose their decimal part, and others keep Java's default double text: "150.00"
     * gives "150" and "150.5" gives "150.5". Fractional values of ten million or more come out in
     * exponent form. Non-numeric text is returned unchanged, and blank input gives "0.0".
     */
    private String formatNumberClean(String val) {
        if (val == null || val.trim().isEmpty()) return "0.0";
        try {
            double d = Double.parseDouble(val.trim());
            if (d == (long) d) {
                return String.format("%d", (long) d);
            } else {
                return String.valueOf(d);
            }
        } catch (Exception e) {
            return val;
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 48 dp at density 2.75 is
        // 132.5, truncated to 132, and 1 dp at density 1.5 is 2.0, giving 2.
        return (int) ((dp * density) + 0.5f);
    }
}
