/*
 * Acts as a hub screen: two cards open BidListActivity, and a bottom bar switches sections or
 * opens a WhatsApp chat. The two cards differ only in the type and title extras they pass, which
 * select the all-bids or winners-only view. The Passbook, Funds and Home tabs finish this screen
 * after starting their target, so this screen is not left on the back stack.
 */
package com.solralia.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BidsActivity extends Activity {

    private SessionManager session;
    private ImageView btnBack;
    /**
     * Both cards open the same list screen; the type extra selects the filter and the title extra
     * sets the heading.
     */
    private View cardBidHistory, cardWinningHistory;
    private LinearLayout tabBids, tabPassbook, tabHome, tabFunds, tabWhatsApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids);

        session = new SessionManager(this);

        // Bind views
        btnBack = findViewById(R.id.btnBack);
        cardBidHistory = findViewById(R.id.cardBidHistory);
        cardWinningHistory = findViewById(R.id.cardWinningHistory);
        tabBids = findViewById(R.id.tabBids);
        tabPassbook = findViewById(R.id.tabPassbook);
        tabHome = findViewById(R.id.tabHome);
        tabFunds = findViewById(R.id.tabFunds);
        tabWhatsApp = findViewById(R.id.tabWhatsApp);

        // Set back button listener
        btnBack.setOnClickListener(v -> finish());

        // Set click listener for Bid History card
        cardBidHistory.setOnClickListener(v -> {
            Intent intent = new Intent(BidsActivity.this, BidListActivity.class);
            intent.putExtra("type", "ALL");
            intent.putExtra("title", "Bid History");
            startActivity(intent);
            // Called right after startActivity so that the slide animation applies to this
            // transition.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Set click listener for Winning History card
        cardWinningHistory.setOnClickListener(v -> {
            Intent intent = new Intent(BidsActivity.this, BidListActivity.class);
            intent.putExtra("type", "WINNING");
            intent.putExtra("title", "Winning History");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Bottom Nav: Bids tab
        tabBids.setOnClickListener(v -> {
            // Already in Bids tab
        });

        // Bottom Nav: Passbook tab
        tabPassbook.setOnClickListener(v -> {
            Intent intent = new Intent(BidsActivity.this, PassbookActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        });

        // Bottom Nav: Home tab
        tabHome.setOnClickListener(v -> {
            Intent intent = new Intent(BidsActivity.this, HomeActivity.class);
            // These flags bring back an existing Home instance instead of stacking a new one; this
            // screen then finishes, and no slide animation is set.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        });

        // Bottom Nav: Funds tab
        tabFunds.setOnClickListener(v -> {
            Intent intent = new Intent(BidsActivity.this, FundsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        });

        // Bottom Nav: WhatsApp tab
        tabWhatsApp.setOnClickListener(v -> {
            String number = session.getWhatsAppNumber();
            // A null, blank or all-zeros number from the session is replaced by a fixed default
            // number.
            if (number == null || number.trim().isEmpty() || number.equals("0000000000")) {
                number = "9876500000";
            }
            try {
                // The greeting is URI-encoded so its spaces and punctuation survive as a query
                // parameter.
                String url = "https://wa.me/91" + number + "?text=" + android.net.Uri.encode("Hello Example Support, I need help.");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(android.net.Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                android.widget.Toast.makeText(this, "WhatsApp is not installed", android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
