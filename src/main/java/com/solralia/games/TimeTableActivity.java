/*
 * Loads the market list from the "stores" endpoint and shows it as a table, one row per market
 * with its name, open time and close time. fetchMarkets shows the spinner, accepts the array from
 * any of three reply shapes, and passes it to populateTable, which builds each row in code. Empty
 * or failed replies go to showError instead. Both paths replace whatever the list container held
 * before.
 */
package com.solralia.games;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeTableActivity extends Activity {

    private ImageView btnBack;
    private ProgressBar pbLoading;
    private LinearLayout llMarketsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_table);

        btnBack = findViewById(R.id.btnBack);
        pbLoading = findViewById(R.id.pbLoading);
        llMarketsList = findViewById(R.id.llMarketsList);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        fetchMarkets();
    }

    private void fetchMarkets() {
        if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);

        ApiClient.get("stores", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The spinner is hidden before any branch, so it does not stay visible after a
                // reply.
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                if (response == null) {
                    showError("Unable to load timetable");
                    return;
                }

                // Looks for the array at "data.list", then "data.data", then a top-level "data",
                // and takes the first one found.
                JSONArray marketsArray = null;
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    marketsArray = dataObj.optJSONArray("list");
                    if (marketsArray == null) {
                        marketsArray = dataObj.optJSONArray("data");
                    }
                }
                if (marketsArray == null) {
                    marketsArray = response.optJSONArray("data");
                }

                // An empty array counts as no data and shows the message instead of an empty
                // table.
                if (marketsArray != null && marketsArray.length() > 0) {
                    populateTable(marketsArray);
                } else {
                    showError("No markets found");
                }
            }

            @Override
            public void onError(String error) {
                if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                showError("Connection error: " + error);
            }
        });
    }

    private void populateTable(JSONArray markets) {
        // Clears earlier rows so that a repeat call rebuilds the table instead of appending to it.
        if (llMarketsList == null) return;
        llMarketsList.removeAllViews();

        for (int i = 0; i < markets.length(); i++) {
            JSONObject m = markets.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (m == null) continue;

            // Each fallback applies only when its key is absent. The name comes from "name" or
            // "market", the open time from "opent_time" or "open_time", and the close time from
            // "close_time"; missing times show "---".
            String marketName = m.optString("name", m.optString("market", "")).trim();
            String openT = m.optString("opent_time", m.optString("open_time", "---")).trim();
            String closeT = m.optString("close_time", "---").trim();

            // A market with no name is left out of the table, even if it has times.
            if (marketName.isEmpty()) continue;

            // Programmatic market card row
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_timetable_card_teal);
            // Padding is given in dp and converted, so rows keep the same physical size across
            // screen densities.
            row.setPadding(dpToPx(14), dpToPx(13), dpToPx(14), dpToPx(13));

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, 0, 0, dpToPx(8));
            row.setLayoutParams(rowParams);

            // Market Name TextView (Teal Dark)
            TextView tvName = new TextView(this);
            // Width 0 with weights 1.2, 1.0 and 1.0 splits the row by weight: the name column gets
            // 1.2/3.2, about 37.5%, and each time column gets 31.25%.
            tvName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
            tvName.setText(marketName.toUpperCase());
            tvName.setTextColor(Color.parseColor("#096358"));
            tvName.setTextSize(13f);
            tvName.setTypeface(null, Typeface.BOLD);
            tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            row.addView(tvName);

            // Open Time TextView
            TextView tvOpen = new TextView(this);
            tvOpen.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            tvOpen.setText(openT);
            tvOpen.setTextColor(Color.parseColor("#1A202C"));
            tvOpen.setTextSize(13.5f);
            tvOpen.setTypeface(null, Typeface.BOLD);
            tvOpen.setGravity(Gravity.CENTER);
            row.addView(tvOpen);

            // Close Time TextView
            TextView tvClose = new TextView(this);
            tvClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            tvClose.setText(closeT);
            tvClose.setTextColor(Color.parseColor("#1A202C"));
            tvClose.setTextSize(13.5f);
            tvClose.setTypeface(null, Typeface.BOLD);
            tvClose.setGravity(Gravity.CENTER);
            row.addView(tvClose);

            llMarketsList.addView(row);
        }
    }

    /**
     * Replaces the list with a centred grey message and also shows it as a toast. When the layout
     * has no list container, only the toast appears.
     */
    private void showError(String msg) {
        if (llMarketsList != null) {
            llMarketsList.removeAllViews();
            TextView tvError = new TextView(this);
            tvError.setText(msg);
            tvError.setTextColor(Color.parseColor("#718096"));
            tvError.setGravity(Gravity.CENTER);
            tvError.setPadding(0, dpToPx(40), 0, 0);
            llMarketsList.addView(tvError);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Multiplies by the screen density and rounds: 14 dp at density 2.75 is 38.5, which rounds to
     * 39 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
