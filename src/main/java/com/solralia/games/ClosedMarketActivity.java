package com.solralia.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shown when a market is no longer taking bets today. OK goes back.
 */
public class ClosedMarketActivity extends Activity {

    private ImageView ivArt;
    private TextView tvSorry, tvClosed;
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_market);

        ivArt = findViewById(R.id.ivArt);
        tvSorry = findViewById(R.id.tvSorry);
        tvClosed = findViewById(R.id.tvClosed);
        btnOk = findViewById(R.id.btnOk);

        btnOk.setOnClickListener(v -> finish());
    }
}
