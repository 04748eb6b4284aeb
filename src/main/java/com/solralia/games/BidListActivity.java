/*
 * Shows the user's bids as cards, ten per page: either all of them, or only those whose status
 * reads as a win. onCreate reads the type and title extras and wires the buttons, then calls
 * loadBids. loadBids clears the screen and requests the bids endpoint; its callback filters and
 * sorts the reply into allBidsList. renderCurrentPage then draws one page of that list through
 * addBidCard and rebuilds the page bar through updatePaginationUI. allBidsList and currentPage are
 * the shared state: every page change sets currentPage and calls renderCurrentPage again, which
 * clamps it into range before slicing the list.
 */
package com.solralia.games;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidListActivity extends Activity {

    private FrameLayout btnBackFrame;
    private ImageView btnBack;
    private TextView tvTopTitle, btnRefreshBids, tvEmptyBids;
    private ProgressBar pbBids;
    private ScrollView svBids;
    private LinearLayout llBidsList;

    /**
     * Pagination bar, hidden whenever there is at most one page or no data.
     */
    private LinearLayout bottomPaginationContainer, llPageNumbers;
    private TextView btnPrevPage, btnNextPage;

    /**
     * Page size used by both getTotalPages and the slice in renderCurrentPage, so they always
     * agree on page boundaries.
     */
    private static final int ITEMS_PER_PAGE = 10;

    private SessionManager session;
    /**
     * Any non-empty type extra is stored as given, but only a case-insensitive "WINNING" turns on
     * the winner filter; every other value behaves as ALL.
     */
    private String historyType = "ALL"; // Can be ALL or WINNING
    /**
     * Filtered and sorted bids from the latest successful reply; every page is a slice of this
     * list.
     */
    private List<JSONObject> allBidsList = new ArrayList<>();
    /**
     * One-based page index into allBidsList, kept between 1 and getTotalPages() by
     * renderCurrentPage.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_list);

        session = new SessionManager(this);

        // Bind views
        btnBackFrame = findViewById(R.id.btnBackFrame);
        btnBack = findViewById(R.id.btnBack);
        tvTopTitle = findViewById(R.id.tvTopTitle);
        btnRefreshBids = findViewById(R.id.btnRefreshBids);
        tvEmptyBids = findViewById(R.id.tvEmptyBids);
        pbBids = findViewById(R.id.pbBids);
        svBids = findViewById(R.id.svBids);
        llBidsList = findViewById(R.id.llBidsList);

        bottomPaginationContainer = findViewById(R.id.bottomPaginationContainer);
        llPageNumbers = findViewById(R.id.llPageNumbers);
        btnPrevPage = findViewById(R.id.btnPrevPage);
        btnNextPage = findViewById(R.id.btnNextPage);

        // Check default inputs
        if (getIntent() != null) {
            // A missing or empty type extra keeps the ALL default.
            String typeExtra = getIntent().getStringExtra("type");
            if (typeExtra != null && !typeExtra.isEmpty()) historyType = typeExtra;

            String titleExtra = getIntent().getStringExtra("title");
            if (titleExtra != null && !titleExtra.isEmpty()) {
                tvTopTitle.setText(titleExtra);
            } else {
                // Without a title extra, the heading follows the type, so a WINNING launch still
                // gets a matching title.
                tvTopTitle.setText("WINNING".equalsIgnoreCase(historyType) ? "Winning History" : "Bid History");
            }
        }

        // Click listeners
        View.OnClickListener backListener = v -> finish();
        btnBackFrame.setOnClickListener(backListener);
        btnBack.setOnClickListener(backListener);

        btnRefreshBids.setOnClickListener(v -> loadBids());

        // Prev and Next only move within the current page count; the page bar also disables them
        // at the ends.
        btnPrevPage.setOnClickListener(v -> {
            if (currentPage > 1) {
                currentPage--;
                renderCurrentPage();
            }
        });

        btnNextPage.setOnClickListener(v -> {
            int totalPages = getTotalPages();
            if (currentPage < totalPages) {
                currentPage++;
                renderCurrentPage();
            }
        });

        // Load bids
        loadBids();
    }

    /**
     * Clears the list, the views and the pagination bar before every request, so Refresh never
     * leaves earlier cards on screen. The list is cleared again and refilled only in onSuccess.
     */
    private void loadBids() {
        pbBids.setVisibility(View.VISIBLE);
        tvEmptyBids.setVisibility(View.GONE);
        llBidsList.removeAllViews();
        bottomPaginationContainer.setVisibility(View.GONE);
        allBidsList.clear();

        // When the session holds no mobile, a mobile extra on the launching intent is used
        // instead.
        String mobile = session.getUserMobile();
        if (mobile.isEmpty() && getIntent() != null && getIntent().hasExtra("mobile")) {
            mobile = getIntent().getStringExtra("mobile");
        }
        String token = session.getApiToken();

        Map<String, String> params = new HashMap<>();
        // The same token is sent under both api_token and token.
        params.put("api_token", token);
        params.put("token", token);
        params.put("mobile", mobile);
        params.put("user_id", String.valueOf(session.getUserId()));

        // Captured as a final value so the callback filters by the type in force when this request
        // was sent.
        final boolean isWinningOnly = "WINNING".equalsIgnoreCase(historyType);

        ApiClient.get("bids", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                pbBids.setVisibility(View.GONE);
                // Each reply replaces the list, so two pending Refresh requests never show a bid twice.
                allBidsList.clear();

                // A missing or empty data array leaves the list empty and falls through to the
                // empty-state message below.
                JSONArray arr = response.optJSONArray("data");
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject b = arr.optJSONObject(i);
                        if (b == null) continue;

                        String status = b.optString("status", "").toUpperCase();
                        // A plain substring test on the upper-cased status, so values such as WIN,
                        // WINNER, WINNING or WON all count; a missing status becomes "" and never
                        // counts.
                        boolean isWinning = status.contains("WIN") || status.contains("WON");

                        if (isWinningOnly) {
                            if (isWinning) {
                                allBidsList.add(b);
                            }
                        } else {
                            allBidsList.add(b);
                        }
                    }
                }

                // DESCENDING SORT: latest created_at first, then highest id (Latest to Old history)
                Collections.sort(allBidsList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        String dt1 = o1.optString("created_at", "");
                        String dt2 = o2.optString("created_at", "");
                        int dtCmp = dt2.compareTo(dt1); // Descending
                        if (dtCmp != 0) return dtCmp;
                        
                        // Secondary sort by id descending
                        long id1 = o1.optLong("id", 0);
                        long id2 = o2.optLong("id", 0);
                        return Long.compare(id2, id1);
                    }
                });

                if (allBidsList.isEmpty()) {
                    if (isWinningOnly) {
                        tvEmptyBids.setText("No winning history found yet.\nPlace bids to start winning!");
                    } else {
                        tvEmptyBids.setText("No bids placed yet.\nTap Refresh or place a new bid.");
                    }
                    tvEmptyBids.setVisibility(View.VISIBLE);
                    bottomPaginationContainer.setVisibility(View.GONE);
                } else {
                    // A fresh reply always starts on the first page, even if the user was further
                    // along before Refresh.
                    currentPage = 1;
                    renderCurrentPage();
                }
            }

            @Override
            public void onError(String msg) {
                // Nothing is drawn here because loadBids already emptied the list and the cards
                // before the request.
                pbBids.setVisibility(View.GONE);
                if (isWinningOnly) {
                    tvEmptyBids.setText("No winning history found.\nTap Refresh or play now.");
                } else {
                    tvEmptyBids.setText("No bids found.\nTap Refresh or place a new bid.");
                }
                tvEmptyBids.setVisibility(View.VISIBLE);
                bottomPaginationContainer.setVisibility(View.GONE);
            }
        });
    }

    private int getTotalPages() {
        // An empty list still counts as one page, so currentPage can stay at 1; otherwise it
        // rounds up, e.g. 23 bids give ceil(2.3) = 3 pages.
        if (allBidsList.isEmpty()) return 1;
        return (int) Math.ceil((double) allBidsList.size() / ITEMS_PER_PAGE);
    }

    private void renderCurrentPage() {
        llBidsList.removeAllViews();

        int totalPages = getTotalPages();
        // Clamps a page index that is out of range, e.g. after the list shrank, before it is used
        // to compute the slice.
        if (currentPage > totalPages) {
            currentPage = totalPages;
        }
        if (currentPage < 1) {
            currentPage = 1;
        }

        // E.g. page 3 of 23 bids gives startIndex 20 and endIndex min(30, 23) = 23, so the last
        // page shows 3 cards.
        int startIndex = (currentPage - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, allBidsList.size());

        for (int i = startIndex; i < endIndex; i++) {
            JSONObject b = allBidsList.get(i);
            if (b != null) {
                addBidCard(b);
            }
        }

        // Setup pagination panel below list
        if (totalPages > 1) {
            bottomPaginationContainer.setVisibility(View.VISIBLE);
            updatePaginationUI(totalPages);
        } else {
            bottomPaginationContainer.setVisibility(View.GONE);
        }

        // Scroll to top of card list on page transitions
        svBids.post(() -> svBids.smoothScrollTo(0, 0));
    }

    private void updatePaginationUI(int totalPages) {
        // Prev / Next button states
        btnPrevPage.setEnabled(currentPage > 1);
        btnPrevPage.setAlpha(currentPage > 1 ? 1.0f : 0.5f);

        btnNextPage.setEnabled(currentPage < totalPages);
        btnNextPage.setAlpha(currentPage < totalPages ? 1.0f : 0.5f);

        llPageNumbers.removeAllViews();

        // Shows up to five page numbers, with the current page centred when possible.
        int windowSize = 5;
        int startPage = Math.max(1, currentPage - 2);
        int endPage = Math.min(totalPages, startPage + windowSize - 1);

        // Adjust start page if at end window limits
        if (endPage - startPage < windowSize - 1) {
            startPage = Math.max(1, endPage - windowSize + 1);
        }

        for (int p = startPage; p <= endPage; p++) {
            // Copied into a final local so each label's click handler keeps its own page number.
            final int pageIdx = p;
            TextView tvPage = new TextView(this);
            tvPage.setText(String.valueOf(pageIdx));
            tvPage.setTextSize(14);
            tvPage.setGravity(Gravity.CENTER);

            // The current page gets a fixed 30dp circle background; the other pages wrap their
            // text with padding.
            if (pageIdx == currentPage) {
                int sizePx = dpToPx(30);
                LinearLayout.LayoutParams activeLp = new LinearLayout.LayoutParams(sizePx, sizePx);
                activeLp.setMargins(dpToPx(6), 0, dpToPx(6), 0);
                tvPage.setLayoutParams(activeLp);
                tvPage.setBackgroundResource(R.drawable.bg_page_active_circle);
                tvPage.setTextColor(Color.WHITE);
                tvPage.setTypeface(null, android.graphics.Typeface.BOLD);
            } else {
                LinearLayout.LayoutParams normalLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                normalLp.setMargins(dpToPx(8), 0, dpToPx(8), 0);
                tvPage.setLayoutParams(normalLp);
                tvPage.setTextColor(Color.WHITE);
                tvPage.setTypeface(null, android.graphics.Typeface.NORMAL);
                tvPage.setPadding(dpToPx(6), dpToPx(4), dpToPx(6), dpToPx(4));
            }

            tvPage.setOnClickListener(v -> {
                // Tapping the page already shown does nothing, which avoids a needless redraw and
                // scroll.
                if (pageIdx != currentPage) {
                    currentPage = pageIdx;
                    renderCurrentPage();
                }
            });

            llPageNumbers.addView(tvPage);
        }
    }

    /**
     * Builds a bid card and adds it to the list.
     */
    private void addBidCard(JSONObject b) {
        // Card Frame
        LinearLayout cardFrame = new LinearLayout(this);
        cardFrame.setOrientation(LinearLayout.VERTICAL);
        cardFrame.setBackgroundResource(R.drawable.bg_bid_card_frame);
        cardFrame.setElevation(dpToPx(2));

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, 0, 0, dpToPx(14));
        cardFrame.setLayoutParams(cardLp);

        // 1. Parse Market Name Header from Cache or JSON
        String marketName = b.optString("market_name", b.optString("market", ""));
        int marketId = b.optInt("market_id", 0);

        // An empty name or the bare word MARKET is looked up in the locally stored name cache
        // under "m_" plus the market id; a market id of 0 skips the lookup.
        if (marketName.isEmpty() || "MARKET".equalsIgnoreCase(marketName)) {
            if (marketId > 0) {
                android.content.SharedPreferences marketNamePrefs = getSharedPreferences("shri_market_names", MODE_PRIVATE);
                marketName = marketNamePrefs.getString("m_" + marketId, "");
            }
        }

        if (marketName.isEmpty()) {
            // Last resort when neither the reply nor the cache has a name, e.g. market_id 7 gives
            // "MARKET #7".
            marketName = marketId > 0 ? "MARKET #" + marketId : "MARKET";
        }

        String sessionText = b.optString("session", "").trim();
        String headerStr = marketName.trim().toUpperCase();
        // A non-blank session value is appended to the upper-cased market name in the header.
        if (!sessionText.isEmpty()) {
            headerStr = headerStr + " " + sessionText.toUpperCase();
        }

        TextView tvHeader = new TextView(this);
        tvHeader.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(38)));
        tvHeader.setBackgroundResource(R.drawable.bg_bid_card_header);
        tvHeader.setText(headerStr);
        tvHeader.setTextColor(Color.WHITE);
        tvHeader.setTextSize(14);
        tvHeader.setTypeface(null, android.graphics.Typeface.BOLD);
        tvHeader.setGravity(Gravity.CENTER);
        cardFrame.addView(tvHeader);

        // 2. Row Columns (Game Type, Digit, Point)
        String typeVal = b.optString("game_type", b.optString("types", "SINGLE")).toUpperCase();
        String digitValue = b.optString("digits", b.optString("number", "0"));
        String pointValRaw = b.optString("points", b.optString("amount", "0"));
        String pointValue = formatPoints(pointValRaw);

        LinearLayout rowCols = new LinearLayout(this);
        rowCols.setOrientation(LinearLayout.HORIZONTAL);
        rowCols.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowCols.setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12));
        rowCols.setGravity(Gravity.CENTER_VERTICAL);

        rowCols.addView(createColCell("Game Type", typeVal));
        rowCols.addView(createColCell("Digit", digitValue));
        rowCols.addView(createColCell("Point", pointValue));
        cardFrame.addView(rowCols);

        // Divider
        cardFrame.addView(createHorizontalDivider());

        // 3. Transaction Time row
        String rawTime = b.optString("created_at", "");
        String formattedTime = formatTransactionTime(rawTime);

        TextView tvTxTime = new TextView(this);
        tvTxTime.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTxTime.setPadding(0, dpToPx(8), 0, dpToPx(8));
        tvTxTime.setText("Transaction Time: " + formattedTime);
        tvTxTime.setTextColor(Color.parseColor("#2D3748"));
        tvTxTime.setTextSize(12);
        tvTxTime.setGravity(Gravity.CENTER);
        cardFrame.addView(tvTxTime);

        // Divider
        cardFrame.addView(createHorizontalDivider());

        // 4. Footer Status section
        String status = b.optString("status", "PENDING").trim().toUpperCase();

        TextView tvFooter = new TextView(this);
        tvFooter.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tvFooter.setPadding(0, dpToPx(10), 0, dpToPx(10));
        tvFooter.setGravity(Gravity.CENTER);
        tvFooter.setTextSize(13);

        // Uses the same substring test as the winner filter in loadBids, so every card listed
        // under WINNING shows this footer.
        if (status.contains("WIN") || status.contains("WON")) {
            tvFooter.setText("Congratulations");
            tvFooter.setTextColor(Color.parseColor("#388E3C")); // Dark green
            tvFooter.setTypeface(null, android.graphics.Typeface.BOLD);
        } else if (status.contains("LOST") || status.contains("LOSS") || status.contains("LOSE")) {
            tvFooter.setText("Better luck next time");
            tvFooter.setTextColor(Color.parseColor("#4CAF50")); // Green
            tvFooter.setTypeface(null, android.graphics.Typeface.NORMAL);
        } else {
            tvFooter.setText("Waiting for result");
            tvFooter.setTextColor(Color.parseColor("#D97706")); // Orange
            tvFooter.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        cardFrame.addView(tvFooter);

        llBidsList.addView(cardFrame);
    }

    private LinearLayout createColCell(String title, String value) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 splits the row into three equal columns, whatever the length of
        // each value.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        col.setLayoutParams(lp);
        col.setGravity(Gravity.CENTER);

        TextView tvT = new TextView(this);
        tvT.setText(title);
        tvT.setTextColor(Color.parseColor("#4A5568")); // Grey
        tvT.setTextSize(12);
        tvT.setGravity(Gravity.CENTER);
        col.addView(tvT);

        TextView tvV = new TextView(this);
        tvV.setText(value);
        tvV.setTextColor(Color.parseColor("#1A202C")); // Dark grey/black
        tvV.setTextSize(14);
        tvV.setTypeface(null, android.graphics.Typeface.BOLD);
        tvV.setGravity(Gravity.CENTER);
        tvV.setPadding(0, dpToPx(3), 0, 0);
        col.addView(tvV);

        return col;
    }

    private View createHorizontalDivider() {
        View div = new View(this);
        div.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));
        div.setBackgroundColor(Color.parseColor("#E2E8F0"));
        return div;
    }

    private String formatPoints(String pointsStr) {
        // Whole values lose their decimals and others keep one: "250.0" becomes 250 and "12.34"
        // becomes 12.3. Text that does not parse as a number is shown unchanged, and null or blank
        // gives "0".
        if (pointsStr == null || pointsStr.trim().isEmpty()) return "0";
        try {
            double val = Double.parseDouble(pointsStr.trim());
            if (val == (long) val) {
                return String.format("%d", (long) val);
            }
            return String.format(java.util.Locale.US, "%.1f", val);
        } catch (Exception e) {
            return pointsStr;
        }
    }

    private String formatTransactionTime(String raw) {
        // A missing or blank time is shown as "Today".
        if (raw == null || raw.trim().isEmpty()) return "Today";
        try {
            // Try parsing MySQL date format
            java.text.SimpleDateFormat sdfInput = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            java.util.Date date = sdfInput.parse(raw.trim());
            if (date != null) {
                java.text.SimpleDateFormat sdfOutput = new java.text.SimpleDateFormat("dd-MM-yyyy  hh:mm a", java.util.Locale.US);
                return sdfOutput.format(date);
            }
        } catch (Exception ignored) {
        }
        return raw;
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 30dp at density 2.75 gives
        // 82.5 + 0.5 = 83px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
