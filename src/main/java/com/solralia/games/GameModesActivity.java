/*
 * Lists the bet modes of one market as a two-column grid of cards and starts GameActivity for the
 * chosen mode. onCreate reads the market id, name and times from the intent with fallbacks, then
 * fills the static modes table, binds the views and builds the grid, in that order, because
 * buildGrid reads both modes and the views. Time rules are checked in two places. onResume sends
 * the user to ClosedMarketActivity when HomeActivity.isCloseBettingActive reports the market
 * closed. Each card tap checks that again, and for jodi and sangam modes also checks the open-time
 * cutoff, before passing the market and mode on.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class GameModesActivity extends Activity {

    private ImageView btnBack;
    private TextView tvMarketTitle, tvWalletBalance, tvTimings;
    private LinearLayout llGridContainer;

    private int marketId;
    private String marketName, openTime, closeTime;
    private SessionManager session;

    /**
     * One grid entry: the label on the card, the id sent to GameActivity as game_mode_id, the icon
     * drawable, and a rate text.
     */
    public static class ModeItem {
        public String title;
        public String modeId;
        public int iconRes;
        public String rateText;

        public ModeItem(String modeTitle, String id, int icon, String rate) {
            title = modeTitle;
            modeId = id;
            iconRes = icon;
            rateText = rate;
        }
    }

    /**
     * Static, and rebuilt by initModes on every onCreate. buildGrid reads it, so initModes must
     * run first.
     */
    static ModeItem[] modes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_modes);

        session = new SessionManager(this);
        // Falls back to 1, "GAME", 11:00 AM and 12:00 PM when the launching intent leaves a value
        // out.
        marketId = getIntent().getIntExtra("market_id", 1);
        marketName = getIntent().getStringExtra("market_name");
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");

        if (marketName == null) marketName = "GAME";
        if (openTime == null) openTime = "11:00 AM";
        if (closeTime == null) closeTime = "12:00 PM";

        initModes();
        initViews();
        buildGrid();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the balance each time the screen comes back to the foreground.
        tvWalletBalance.setText(session.getWalletBalance());

        // Enforce time checks for the whole market
        if (!HomeActivity.isCloseBettingActive(openTime, closeTime)) {
            Toast.makeText(this, "Market is closed for today!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, ClosedMarketActivity.class));
            // Finishing removes this screen, so Back from the closed-market screen does not return
            // to the grid.
            finish();
        }
    }

    /**
     * Array order is grid order, and entries pair up left and right by index. With these 16
     * entries the grid has 8 full rows.
     */
    static void initModes() {
        modes = new ModeItem[] {
            new ModeItem("Single", "single_digit", R.drawable.game_single, "1 : 10"),
            new ModeItem("Jodi", "jodi_digit", R.drawable.game_jodi_family, "1 : 100"),
            new ModeItem("Single Panna", "single_panna", R.drawable.game_single_panna, "1 : 160"),
            new ModeItem("Double Panna", "double_panna", R.drawable.game_double_panna, "1 : 320"),
            new ModeItem("Triple Panna", "triple_panna", R.drawable.game_triple_panna, "1 : 1000"),
            new ModeItem("Jodi Family", "jodi_family", R.drawable.game_jodi_family, "1 : 100"),
            new ModeItem("SP DP TP", "sp_dp_tp", R.drawable.game_sp_motor, "All Panel Sets"),
            new ModeItem("All Panels", "all_panels", R.drawable.game_panna_family, "Combo Panels"),
            new ModeItem("SP Motor", "sp_motor", R.drawable.game_sp_motor, "1 : 160"),
            new ModeItem("DP Motor", "dp_motor", R.drawable.game_dp_motor, "1 : 320"),
            new ModeItem("Red Jodi", "red_jodi", R.drawable.game_red_jodi, "1 : 100"),
            new ModeItem("Red Family Jodi", "red_family_jodi", R.drawable.game_red_jodi, "1 : 100"),
            new ModeItem("Cycle Patti", "cycle_patti", R.drawable.game_cycle_patti, "1 : 160"),
            new ModeItem("Panna Family", "panna_family", R.drawable.game_panna_family, "1 : 160"),
            new ModeItem("Half Sangam", "half_sangam", R.drawable.game_half_sangam, "1 : 1400"),
            new ModeItem("Full Sangam", "full_sangam", R.drawable.game_full_sangam, "1 : 15000")
        };
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        tvMarketTitle = findViewById(R.id.tvMarketTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTimings = findViewById(R.id.tvTimings);
        llGridContainer = findViewById(R.id.llGridContainer);

        tvMarketTitle.setText(marketName.toUpperCase());
        tvWalletBalance.setText(session.getWalletBalance());
        tvTimings.setText("Open: " + openTime + "   •   Close: " + closeTime);

        btnBack.setOnClickListener(v -> finish());
    }

    /**
     * Walks modes two at a time and adds one horizontal row per pair. When the count is odd, the
     * last row gets a weighted blank View, so its single card keeps half the width instead of
     * stretching across the row.
     */
    private void buildGrid() {
        llGridContainer.removeAllViews();

        for (int i = 0; i < modes.length; i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpRow.setMargins(0, 0, 0, 16);
            row.setLayoutParams(lpRow);

            // Left card
            row.addView(createCardView(modes[i]));

            // Right card
            if (i + 1 < modes.length) {
                row.addView(createCardView(modes[i + 1]));
            } else {
                // empty right space
                View filler = new View(this);
                LinearLayout.LayoutParams lpFiller = new LinearLayout.LayoutParams(0, 1, 1);
                lpFiller.setMargins(8, 0, 0, 0);
                filler.setLayoutParams(lpFiller);
                row.addView(filler);
            }

            llGridContainer.addView(row);
        }
    }

    /**
     * Builds one card: an icon inside a circular frame, above a teal title bar. The click handler
     * on the card applies the market timing rules before anything is launched.
     */
    private View createCardView(ModeItem mode) {
        float d = getResources().getDisplayMetrics().density;

        // Outer card container
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundResource(R.drawable.bg_gamemode_card);
        int p = (int) (8 * d);
        int pt = (int) (18 * d);
        int pb = (int) (14 * d);
        card.setPadding(p, pt, p, pb);
        card.setElevation(2);

        // Height is fixed at 175 dp. Zero width with weight 1 splits the row evenly between two
        // cards, or between a card and the filler.
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(0, (int) (175 * d), 1.0f);
        int m = (int) (6 * d);
        lpCard.setMargins(m, 0, m, 0);
        card.setLayoutParams(lpCard);
        card.setClickable(true);
        card.setFocusable(true);

        // Custom styled circle wrapping the icon
        FrameLayout frame = new FrameLayout(this);
        // A 76 dp square frame. Its 3 dp padding leaves a ring of the gold background showing
        // around the icon.
        int frameSize = (int) (76 * d);
        LinearLayout.LayoutParams lpFrame = new LinearLayout.LayoutParams(frameSize, frameSize);
        lpFrame.gravity = Gravity.CENTER_HORIZONTAL;
        frame.setLayoutParams(lpFrame);
        frame.setBackgroundResource(R.drawable.bg_game_circle_gold);
        int fp = (int) (3 * d);
        frame.setPadding(fp, fp, fp, fp);

        ImageView img = new ImageView(this);
        img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        img.setImageResource(mode.iconRes);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(img);
        card.addView(frame);

        // Teal title button
        LinearLayout titleBtn = new LinearLayout(this);
        titleBtn.setOrientation(LinearLayout.HORIZONTAL);
        titleBtn.setGravity(Gravity.CENTER);
        titleBtn.setBackgroundResource(R.drawable.bg_gamemode_btn_teal);
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (36 * d));
        lpBtn.setMargins(m, (int) (14 * d), m, 0);
        titleBtn.setLayoutParams(lpBtn);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(mode.title);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(13);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setGravity(Gravity.CENTER);

        titleBtn.addView(tvTitle);
        card.addView(titleBtn);

        card.setOnClickListener(v -> {
            // Checks the closing time again on each tap, because the screen can stay open past
            // closing time after onResume has passed.
            boolean marketActive = HomeActivity.isCloseBettingActive(openTime, closeTime);
            if (!marketActive) {
                Toast.makeText(this, "Market betting is closed for today!", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ClosedMarketActivity.class));
                finish();
                return;
            }

            // Check specific modes to see if open bet has closed
            boolean isOpenDependent = mode.modeId.contains("jodi") || mode.modeId.contains("sangam");
            if (isOpenDependent) {
                boolean openActive = HomeActivity.isOpenBettingActive(openTime);
                if (!openActive) {
                    Toast.makeText(this, "Betting for " + mode.title + " is closed for today (closes 10 mins before open time: " + openTime + ")", Toast.LENGTH_LONG).show();
                    // Returns without finishing this screen, so the user can still pick a mode
                    // that depends only on the close time.
                    return;
                }
            }
            // Tap transition effect
            v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(60).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(60).withEndAction(() -> {
                    // Launches about 120 ms after the tap, once the shrink and restore steps have
                    // both ended. It forwards the market values after any fallbacks from onCreate,
                    // together with the mode id and title.
                    Intent i = new Intent(this, GameActivity.class);
                    i.putExtra("market_id", marketId);
                    i.putExtra("market_name", marketName);
                    i.putExtra("open_time", openTime);
                    i.putExtra("close_time", closeTime);
                    i.putExtra("game_mode_id", mode.modeId);
                    i.putExtra("game_mode_title", mode.title);
                    startActivity(i);
                }).start();
            }).start();
        });

        return card;
    }
}
