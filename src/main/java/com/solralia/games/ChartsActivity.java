/*
 * Shows one card per market with its latest result, its open and close times, and two buttons that
 * open a jodi or panel chart page through a view intent. onCreate reads an optional market name
 * from the launching intent, then loadCharts requests the store list. A non-empty list is rendered
 * by populateCharts. An empty reply or any error falls back to five fixed sample markets in
 * showDefaultCharts. Both paths clear the container first and build each card through
 * addChartCard, which highlights the card whose name matches the chosen market; populateCharts
 * also moves that card to the top.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartsActivity extends Activity {

    private TextView btnBack;
    private LinearLayout llChartsContainer;
    /**
     * Market name passed in by the caller, trimmed, or null when the intent has none. It is
     * compared case-insensitively with each market name to decide which card is highlighted.
     */
    private String selectedMarket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        selectedMarket = getIntent().getStringExtra("market_name");
        if (selectedMarket != null) {
            // Trimming lets a name such as " Kalyan Day " still match "KALYAN DAY" in the
            // equalsIgnoreCase checks.
            selectedMarket = selectedMarket.trim();
        }

        btnBack = findViewById(R.id.btnBack);
        llChartsContainer = findViewById(R.id.llChartsContainer);

        btnBack.setOnClickListener(v -> finish());

        // Runs after the views are bound, because both callback paths write into
        // llChartsContainer.
        loadCharts();
    }

    private void loadCharts() {
        // The null second argument means no query parameters are sent. Success either renders the
        // list or falls back to the samples.
        ApiClient.get("stores", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Two response shapes are accepted: {data: {list: [...]}} and {data: [...]}. If
                // data is an object with no list array, list stays null and the samples are shown.
                JSONArray list = null;
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    list = data.optJSONArray("list");
                } else {
                    list = response.optJSONArray("data");
                }

                // An empty array is handled like a failure, so an empty reply shows the sample
                // markets rather than an empty screen.
                if (list != null && list.length() > 0) {
                    populateCharts(list);
                } else {
                    showDefaultCharts();
                }
            }

            @Override
            public void onError(String message) {
                // The error message is discarded; the user sees the sample markets with no notice.
                showDefaultCharts();
            }
        });
    }

    /**
     * Each row is {name, open time, close time, result}, in the same order as the addChartCard
     * arguments.
     */
    private void showDefaultCharts() {
        String[][] defaults = {
            {"KARNATAKA DAY", "10:00 AM", "11:00 AM", "123-56-789"},
            {"MILAN MORNING", "10:15 AM", "11:15 AM", "248-40-190"},
            {"KALYAN MORNING", "11:00 AM", "12:02 PM", "358-69-450"},
            {"MADHUR DAY", "01:15 PM", "02:15 PM", "147-28-369"},
            {"KALYAN DAY", "03:45 PM", "05:45 PM", "589-23-456"}
        };

        // Clearing first stops repeated loads from stacking duplicate cards.
        llChartsContainer.removeAllViews();
        for (String[] m : defaults) {
            // A null selectedMarket highlights nothing. The match ignores case, so "kalyan day"
            // highlights the KALYAN DAY row.
            boolean isSelected = selectedMarket != null && selectedMarket.equalsIgnoreCase(m[0]);
            addChartCard(m[0], m[1], m[2], m[3], isSelected);
        }
    }

    /**
     * Makes two passes over the list. The first adds only the entry whose name matches
     * selectedMarket, so it lands on top. The second adds every other entry in server order.
     * Example: for a list [A, B, C] with selectedMarket "b", the cards are B, A, C. Null elements
     * are skipped in both passes, and missing fields take the fallback strings shown.
     */
    private void populateCharts(JSONArray list) {
        llChartsContainer.removeAllViews();
        
        // An empty selectedMarket skips the first pass. The second pass then also skips any entry
        // whose name is an empty string.
        if (selectedMarket != null && !selectedMarket.isEmpty()) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.optJSONObject(i);
                if (m != null) {
                    String name = m.optString("name", "Market");
                    if (name.equalsIgnoreCase(selectedMarket)) {
                        addChartCard(name, m.optString("opent_time", "10:00 AM"), m.optString("close_time", "11:00 AM"), m.optString("result", "***-**-***"), true);
                        // Only the first matching entry is promoted. Later entries with the same
                        // name are dropped by the skip in the second pass.
                        break;
                    }
                }
            }
        }
        
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            if (m != null) {
                String name = m.optString("name", "Market");
                // Skips the entry the first pass already added, along with any duplicates of that
                // name, so at most one card per selected name appears.
                if (selectedMarket != null && name.equalsIgnoreCase(selectedMarket)) {
                    continue;
                }
                addChartCard(name, m.optString("opent_time", "10:00 AM"), m.optString("close_time", "11:00 AM"), m.optString("result", "***-**-***"), false);
            }
        }
    }

    /**
     * Builds one card: a title row with the name and, when isSelected, a SELECTED badge; then the
     * formatted result, the open/close line, and two chart buttons. The finished card is appended
     * to llChartsContainer. Sizes are dp values multiplied by the screen density; for example, 18
     * dp of padding at density 2.0 becomes 36 px.
     */
    private void addChartCard(String name, String openTime, String closeTime, String result, boolean isSelected) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // A selected card gets the highlight background and a higher elevation, 4 dp instead of 2
        // dp.
        card.setBackgroundResource(isSelected ? R.drawable.bg_market_card_highlight : R.drawable.bg_market_card_teal);
        int p = (int) (18 * d);
        int pt = (int) (14 * d);
        card.setPadding(p, pt, p, pt);
        card.setElevation(isSelected ? 4 * d : 2 * d);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, 0, 0, (int) (12 * d));
        card.setLayoutParams(cardLp);

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setText(name.toUpperCase());
        tvName.setTextColor(Color.parseColor("#0D8D7E"));
        tvName.setTextSize(16);
        tvName.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the name take all the space the badge leaves, which pushes
        // the badge to the right edge.
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tvName.setLayoutParams(nameLp);
        topRow.addView(tvName);

        if (isSelected) {
            TextView tvSelected = new TextView(this);
            tvSelected.setText("SELECTED");
            tvSelected.setTextColor(Color.WHITE);
            tvSelected.setTextSize(10);
            tvSelected.setTypeface(null, Typeface.BOLD);
            tvSelected.setBackgroundResource(R.drawable.bg_play_game_btn);
            int ps = (int) (8 * d);
            int pts = (int) (3 * d);
            tvSelected.setPadding(ps, pts, ps, pts);
            topRow.addView(tvSelected);
        }
        card.addView(topRow);

        TextView tvResult = new TextView(this);
        // The result is passed through HomeActivity.formatMatkaResult instead of being shown as
        // received.
        tvResult.setText(HomeActivity.formatMatkaResult(result));
        tvResult.setTextColor(Color.parseColor("#1A202C"));
        tvResult.setTextSize(22);
        tvResult.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvResult.setGravity(Gravity.CENTER);
        int pv = (int) (8 * d);
        tvResult.setPadding(0, pv, 0, pv);
        tvResult.setLetterSpacing(0.08f);
        card.addView(tvResult);

        TextView tvTime = new TextView(this);
        tvTime.setText("Open: " + openTime + "   •   Close: " + closeTime);
        tvTime.setTextColor(Color.parseColor("#5A6A78"));
        tvTime.setTextSize(12);
        tvTime.setTypeface(null, Typeface.BOLD);
        tvTime.setGravity(Gravity.CENTER);
        card.addView(tvTime);
        
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        int btnPadTop = (int) (10 * d);
        btnRow.setPadding(0, btnPadTop, 0, 0);

        TextView tvJodi = new TextView(this);
        tvJodi.setText("📊 Jodi Chart");
        tvJodi.setTextColor(Color.parseColor("#0D8D7E"));
        tvJodi.setTextSize(11);
        tvJodi.setTypeface(null, Typeface.BOLD);
        tvJodi.setBackgroundResource(R.drawable.bg_chart_btn_outline);
        int btnPadH = (int) (12 * d);
        int btnPadV = (int) (6 * d);
        tvJodi.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
        tvJodi.setClickable(true);
        tvJodi.setFocusable(true);
        LinearLayout.LayoutParams lpJodi = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Reuses the 8 dp result padding pv as the gap between the two chart buttons.
        lpJodi.setMargins(0, 0, pv, 0); // margin end
        tvJodi.setLayoutParams(lpJodi);
        // Plays a short press animation (shrink to 92% over 50 ms, then back over 50 ms) and opens
        // the chart only after both steps end. The market name is URL-encoded so that spaces and
        // symbols survive in the query string.
        tvJodi.setOnClickListener(v -> {
            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(50).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).withEndAction(() -> {
                    String url = "https://play-hub.example/chart.php?market=" + Uri.encode(name) + "&type=jodi";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                });
            });
        });
        
        TextView tvPanel = new TextView(this);
        tvPanel.setText("📈 Panel Chart");
        tvPanel.setTextColor(Color.parseColor("#0D8D7E"));
        tvPanel.setTextSize(11);
        tvPanel.setTypeface(null, Typeface.BOLD);
        tvPanel.setBackgroundResource(R.drawable.bg_chart_btn_outline);
        tvPanel.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
        tvPanel.setClickable(true);
        tvPanel.setFocusable(true);
        // Same as the jodi button, but the URL asks for type=panel.
        tvPanel.setOnClickListener(v -> {
            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(50).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).withEndAction(() -> {
                    String url = "https://play-hub.example/chart.php?market=" + Uri.encode(name) + "&type=panel";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                });
            });
        });

        btnRow.addView(tvJodi);
        btnRow.addView(tvPanel);
        card.addView(btnRow);

        llChartsContainer.addView(card);
    }
}
