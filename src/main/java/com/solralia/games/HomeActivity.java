/*
 * Drives the home screen of a betting app: it shows the cached wallet balance, contact ticker text
 * and a list of market cards, then refreshes each from the server through ApiClient whenever the
 * screen resumes or the user pulls down, taps refresh or taps the home tab. SessionManager is the
 * shared store: fetch callbacks write balance, contact numbers and home text into it, and the
 * update methods read them back into the views. fetchMarkets also sets the static
 * bettingOffMinutes, which the static timing helpers use to decide for each card whether open or
 * close betting is still allowed. A slide-in drawer and a bottom tab bar route to other screens.
 */
package com.solralia.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity {

    /**
     * Minutes before each open or close time at which betting stops; 0 lets betting run right up
     * to the time. Written only by fetchMarkets when a response carries betting_off_minutes,
     * clamped to at least 0, and read by the static timing checks. It is volatile, so a write made
     * on one thread is seen by readers on another. When a later response omits the key, the last
     * value is kept.
     */
    public static volatile int bettingOffMinutes = 0;

    private View drawerScrim;
    private LinearLayout drawerMenu;
    private TextView tvWalletBalance;
    private ImageView btnMenu;
    private TextView btnRefresh;
    private View btnDepositCard;
    private View btnWithdrawCard;
    private LinearLayout btnWalletHeader;
    private LinearLayout bannerSupport;
    private TextView tvSupportText;
    private TextView tvHomeMarquee;
    private LinearLayout llMarketsContainer;
    private ProgressBar pbMarkets;
    private ScrollView svMainHome;
    private LinearLayout llPullToRefresh;

    // Bottom Tabs
    private View tabHome;
    private LinearLayout tabFunds;
    private LinearLayout tabBids;
    private LinearLayout tabPassbook;
    private LinearLayout tabWhatsApp;

    // Drawer menu top header
    private TextView tvDrawerName;
    private TextView tvDrawerMobile;

    // Drawer opts
    private View menuHome;
    private View menuProfile;
    private View menuWithdrawHistory;
    private View menuNotice;
    private View menuGameRates;
    private View menuTimeTable;
    private View menuWithdrawRequest;
    private View menuBankDetails;
    private View menuTransactions;
    private View menuCharts;
    private View menuChangePassword;
    private View menuShare;
    private View menuWhatsApp;
    private View menuLogout;

    /**
     * Shared store for user id, token, mobile, name, wallet balance, contact numbers and home
     * text; created in onCreate before any view is filled, since every update and fetch method
     * reads it.
     */
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        session = new SessionManager(this);

        // Order matters here: initViews fills the view fields that setupListeners and
        // setupDrawerListeners dereference, so the listener setup must run after it.
        initViews();
        setupListeners();
        setupDrawerListeners();
        NotificationHelper.initChannel(this);
        NotificationHelper.scheduleBackgroundAlarm(this);
        
        // Android 13 and later need the runtime notification permission; it is requested with code
        // 101 only when it has not already been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset drawer overlay on return
        closeDrawer();

        // The cached session values are drawn first so the screen shows something at once; the
        // fetch calls that follow overwrite them when their responses arrive.
        updateDrawerHeader();
        updateWalletDisplay();
        updateSupportText();
        fetchWalletFromServer();
        fetchMarkets();
        fetchAppSettings();
        NotificationHelper.scheduleBackgroundAlarm(this);
        // Notification sync is started on every resume and stopped only in onDestroy.
        NotificationHelper.startNotificationSync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationHelper.stopNotificationSync();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it leave the screen.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        drawerScrim = findViewById(R.id.drawerScrim);
        drawerMenu = findViewById(R.id.drawerMenu);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        btnMenu = findViewById(R.id.btnMenu);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnDepositCard = findViewById(R.id.btnDepositCard);
        btnWithdrawCard = findViewById(R.id.btnWithdrawCard);
        btnWalletHeader = findViewById(R.id.btnWalletHeader);
        bannerSupport = findViewById(R.id.bannerSupport);
        tvSupportText = findViewById(R.id.tvSupportText);
        tvHomeMarquee = findViewById(R.id.tvHomeMarquee);
        // setSelected(true) is what lets a marquee-ellipsized TextView scroll; the null check lets
        // a layout without this view still load.
        if (tvHomeMarquee != null) {
            tvHomeMarquee.setSelected(true);
        }
        // Called here only after tvSupportText and tvHomeMarquee have been found, since it writes
        // to both; it null-checks each of them.
        updateSupportText();
        llMarketsContainer = findViewById(R.id.llMarketsContainer);
        pbMarkets = findViewById(R.id.pbMarkets);
        svMainHome = findViewById(R.id.svMainHome);
        llPullToRefresh = findViewById(R.id.llPullToRefresh);

        tabHome = findViewById(R.id.tabHome);
        tabFunds = findViewById(R.id.tabFunds);
        tabBids = findViewById(R.id.tabBids);
        tabPassbook = findViewById(R.id.tabPassbook);
        tabWhatsApp = findViewById(R.id.tabWhatsApp);

        // Drawer menu views
        tvDrawerName = findViewById(R.id.tvDrawerName);
        tvDrawerMobile = findViewById(R.id.tvDrawerMobile);
        menuHome = findViewById(R.id.menuHome);
        menuProfile = findViewById(R.id.menuProfile);
        menuWithdrawHistory = findViewById(R.id.menuWithdrawHistory);
        menuNotice = findViewById(R.id.menuNotice);
        menuGameRates = findViewById(R.id.menuGameRates);
        menuTimeTable = findViewById(R.id.menuTimeTable);
        menuWithdrawRequest = findViewById(R.id.menuWithdrawRequest);
        menuBankDetails = findViewById(R.id.menuBankDetails);
        menuTransactions = findViewById(R.id.menuTransactions);
        menuCharts = findViewById(R.id.menuCharts);
        menuChangePassword = findViewById(R.id.menuChangePassword);
        menuShare = findViewById(R.id.menuShare);
        menuWhatsApp = findViewById(R.id.menuWhatsApp);
        menuLogout = findViewById(R.id.menuLogout);
    }

    private boolean isDrawerOpen() {
        // Drawer state lives only in the menu's visibility, so opening and closing just toggle it
        // together with the scrim.
        return drawerMenu.getVisibility() == View.VISIBLE;
    }

    private void openDrawer() {
        // The header is refilled on every open, so a name or mobile changed in the session appears
        // without recreating the screen.
        updateDrawerHeader();
        drawerScrim.setVisibility(View.VISIBLE);
        drawerMenu.setVisibility(View.VISIBLE);
    }

    private void closeDrawer() {
        drawerScrim.setVisibility(View.GONE);
        drawerMenu.setVisibility(View.GONE);
    }

    private void setupListeners() {
        // Drawer toggle handlers
        btnMenu.setOnClickListener(v -> {
            if (isDrawerOpen()) {
                closeDrawer();
            } else {
                openDrawer();
            }
        });
        // Tapping the scrim outside the drawer closes it.
        drawerScrim.setOnClickListener(v -> closeDrawer());

        // Fast global Reload button
        btnRefresh.setOnClickListener(v -> {
            fetchWalletFromServer();
            fetchMarkets();
            Toast.makeText(this, "Refreshing markets...", Toast.LENGTH_SHORT).show();
        });

        // SMOOTH PULL-TO-REFRESH ON MAIN SCROLL VIEW
        if (svMainHome != null) {
            // Pull-to-refresh built from raw touch events. It watches the gesture but returns
            // false for every event, so the ScrollView still scrolls normally.
            svMainHome.setOnTouchListener(new View.OnTouchListener() {
                // -1 marks that no gesture has started; a MOVE that arrives while it is unset
                // takes its own position as the start.
                private float startY = -1f;
                // Set from a triggered refresh until the one-second delay ends; while set, touches
                // are ignored so a second pull cannot start another reload.
                private boolean isRefreshing = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isRefreshing) return false;
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float curY = event.getRawY();
                            if (startY < 0) startY = curY;
                            float deltaY = curY - startY;
                            
                            // Only a pull with the scroll at the very top counts. Past 100 px of
                            // downward travel the indicator shows at 70% opacity as a hint;
                            // nothing reloads yet.
                            if (svMainHome.getScrollY() <= 0 && deltaY > 100) {
                                if (llPullToRefresh != null && llPullToRefresh.getVisibility() != View.VISIBLE) {
                                    llPullToRefresh.setVisibility(View.VISIBLE);
                                    llPullToRefresh.setAlpha(0.7f);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The start is cleared before the check so the next gesture begins
                            // fresh. Example: down at y 300 and up at y 460 gives 160, over the
                            // 140 px trigger, so a reload runs; up at 420 gives 120 and only hides
                            // the hint.
                            float upDeltaY = event.getRawY() - startY;
                            startY = -1f;
                            
                            if (svMainHome.getScrollY() <= 0 && upDeltaY > 140) {
                                isRefreshing = true;
                                if (llPullToRefresh != null) {
                                    llPullToRefresh.setVisibility(View.VISIBLE);
                                    llPullToRefresh.setAlpha(1.0f);
                                }
                                
                                // Haptic feedback
                                try {
                                    v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                                } catch (Exception ignored) {}

                                // Reload all dashboards in background
                                fetchWalletFromServer();
                                fetchMarkets();
                                // Unlike the refresh button and the home tab, a pull also reloads
                                // app settings.
                                fetchAppSettings();
                                
                                // Smoothly retract indicator after 1s
                                v.postDelayed(() -> {
                                    // The indicator retracts on this fixed delay, not when the
                                    // fetches finish.
                                    isRefreshing = false;
                                    if (llPullToRefresh != null) {
                                        llPullToRefresh.animate()
                                                .alpha(0.0f)
                                                .setDuration(250)
                                                .withEndAction(() -> {
                                                    llPullToRefresh.setVisibility(View.GONE);
                                                    // Opacity is restored after hiding so the view is
                                                    // not left fully transparent for its next show.
                                                    llPullToRefresh.setAlpha(1.0f);
                                                });
                                    }
                                }, 1000);
                            } else {
                                // A pull short of the trigger hides the hint again.
                                if (llPullToRefresh != null && !isRefreshing) {
                                    llPullToRefresh.setVisibility(View.GONE);
                                }
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        bannerSupport.setOnClickListener(v -> {
            // An empty number is replaced by the fixed fallback. ACTION_DIAL only opens the dialer
            // with the number filled in, it does not place the call; if no app takes the intent,
            // the number is shown in a toast instead.
            String support = session.getSupportNumber();
            if (support.isEmpty() || support.equals("0000000000")) {
                support = "0000000000";
            }
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + support));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Call Support: " + support, Toast.LENGTH_SHORT).show();
            }
        });

        // Deposit / Withdraw Card listeners
        btnDepositCard.setOnClickListener(v -> {
            startActivity(new Intent(this, AddFundActivity.class));
            // Every navigation here uses the same slide pair, so new screens enter from the right
            // and this one leaves to the left.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        btnWithdrawCard.setOnClickListener(v -> {
            startActivity(new Intent(this, WithdrawFundActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Wallet header opens funds screen
        btnWalletHeader.setOnClickListener(v -> {
            startActivity(new Intent(this, FundsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Bottom tab listeners
        tabHome.setOnClickListener(v -> {
            // The home tab spins a full turn as feedback and reloads wallet and markets in place
            // instead of opening a screen.
            v.animate().rotationBy(360).setDuration(400).start();
            fetchWalletFromServer();
            fetchMarkets();
            Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show();
        });

        tabFunds.setOnClickListener(v -> {
            startActivity(new Intent(this, FundsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        tabBids.setOnClickListener(v -> {
            startActivity(new Intent(this, BidsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        tabPassbook.setOnClickListener(v -> {
            startActivity(new Intent(this, PassbookActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // The tab and the drawer WhatsApp entry share openWhatsApp, so both use the same number
        // and greeting.
        tabWhatsApp.setOnClickListener(v -> openWhatsApp());
    }

    private void setupDrawerListeners() {
        // Home triggers
        menuHome.setOnClickListener(v -> closeDrawer());

        // Profile triggers
        menuProfile.setOnClickListener(v -> {
            // Each entry closes the drawer before starting the next screen, so it is already
            // hidden when the user comes back; onResume closes it as well.
            closeDrawer();
            startActivity(new Intent(this, ProfileActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Withdrawal Passbook triggers (filter "withdraw")
        menuWithdrawHistory.setOnClickListener(v -> {
            closeDrawer();
            Intent i = new Intent(this, PassbookActivity.class);
            // PassbookActivity gets the filter extra "withdraw" here; the transactions entry below
            // opens it without any extra.
            i.putExtra("filter", "withdraw");
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Notice board
        menuNotice.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, NoticeBoardActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Game rates
        menuGameRates.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, GameRatesActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Market time table
        if (menuTimeTable != null) {
            menuTimeTable.setOnClickListener(v -> {
                closeDrawer();
                startActivity(new Intent(this, TimeTableActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // Withdraw request screen
        menuWithdrawRequest.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, WithdrawFundActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Bank details
        menuBankDetails.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, BankDetailsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Passbook transactions
        menuTransactions.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, PassbookActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Market Charts
        menuCharts.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, ChartsActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Change password
        menuChangePassword.setOnClickListener(v -> {
            closeDrawer();
            startActivity(new Intent(this, ChangePasswordActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Share App Link
        menuShare.setOnClickListener(v -> {
            closeDrawer();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SHRI GAMES - Play Matka Online");
            String apkUrl = "https://matka-app.example/update/app.apk";
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download SHRI GAMES - India's most trusted Matka App! " + apkUrl);
            // The text carries the download link and goes through a chooser, so the user picks
            // which app sends it.
            startActivity(Intent.createChooser(shareIntent, "Share App Via"));
        });

        // WhatsApp from slide menu
        menuWhatsApp.setOnClickListener(v -> {
            closeDrawer();
            openWhatsApp();
        });

        // Logout with warning dialog
        menuLogout.setOnClickListener(v -> {
            closeDrawer();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("LOG OUT");
            builder.setMessage("Are you sure you want to log out from SHRI GAMES?");
            builder.setPositiveButton("YES, LOG OUT", (dialog, which) -> {
                // The session is cleared only when the user confirms; Cancel just dismisses the
                // dialog.
                session.logout();
                Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // finishAffinity closes this activity and those below it in the task, so Back from
                // the login screen cannot return to the home screen after logout.
                finishAffinity();
            });
            builder.setNegativeButton("CANCEL", null);
            builder.show();
        });
    }

    private void updateDrawerHeader() {
        tvDrawerName.setText(session.getUserName());
        // The +91 prefix is added here, so the mobile is shown with it ahead of whatever the
        // session holds.
        tvDrawerMobile.setText("+91 " + session.getUserMobile());
    }

    private void openWhatsApp() {
        String wa = session.getWhatsAppNumber();
        // The number falls back the same way as the support dial.
        if (wa.isEmpty() || wa.equals("0000000000")) {
            wa = "0000000000";
        }
        try {
            String text = "Hello SHRI GAMES Support, I need help with my account.";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The link is country code 91 plus the number, with the greeting URL-encoded so spaces
            // and commas survive in the query; if starting the intent throws, a toast is shown
            // instead.
            intent.setData(Uri.parse("https://wa.me/91" + wa + "?text=" + Uri.encode(text)));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp is not installed", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateWalletDisplay() {
        // Shows the balance cached in the session, not a server value; fetchWalletFromServer calls
        // this again after saving a new balance.
        tvWalletBalance.setText(" " + session.getWalletBalance());
    }

    private void fetchWalletFromServer() {
        // The call is skipped only when there is neither a positive user id nor a token; either
        // one alone is enough to try.
        if (session.getUserId() <= 0 && session.getApiToken().isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        String token = session.getApiToken();
        // The same token is sent under both api_token and token, alongside the id and mobile.
        params.put("api_token", token);
        params.put("token", token);
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("mobile", session.getUserMobile());

        ApiClient.get("wallet", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    // The balance changes only on a success flag with a data object holding
                    // wallet; any other reply, and any error, leaves the cached balance on screen.
                    // Example: data {"wallet": 250.5} saves 250.5 and redraws.
                    if (data != null && data.has("wallet")) {
                        double balance = data.optDouble("wallet", 0);
                        session.setWalletBalance(balance);
                        updateWalletDisplay();
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Fail silently
            }
        });
    }

    private void updateSupportText() {
        String support = session.getSupportNumber();
        // Null, empty or the one listed number all become the fixed fallback; it is used only when
        // there is no home text.
        if (support == null || support.isEmpty() || support.equals("9000000001")) {
            support = "0000000000";
        }
        
        String homeText = session.getHomeText();
        
        if (tvSupportText != null) {
            // Non-blank home text wins over the support line in both tickers and is shown trimmed;
            // otherwise each ticker gets its own default text.
            if (homeText != null && !homeText.trim().isEmpty()) {
                tvSupportText.setText(homeText.trim());
            } else {
                tvSupportText.setText("24x7 HELP & SUPPORT: " + support);
            }
            // Reselected after each text change so the marquee keeps scrolling.
            tvSupportText.setSelected(true);
        }
        
        if (tvHomeMarquee != null) {
            if (homeText != null && !homeText.trim().isEmpty()) {
                tvHomeMarquee.setText(homeText.trim());
            } else {
                tvHomeMarquee.setText("To The World Of Popular Matka App. Shri Games Platform");
            }
            tvHomeMarquee.setSelected(true);
        }
    }

    private void fetchAppSettings() {
        ApiClient.get("app-detail", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) return;
                    
                    // Numbers are read first from the top of data; appdetail is consulted only for
                    // one that is empty there, with the WhatsApp number taken from its mobile
                    // field.
                    String whatsapp = data.optString("whatsapp_number", "");
                    String callNumber = data.optString("call_number", "");
                    
                    JSONObject appDetail = data.optJSONObject("appdetail");
                    if (appDetail != null) {
                        if (whatsapp.isEmpty()) {
                            whatsapp = appDetail.optString("mobile", "");
                        }
                        if (callNumber.isEmpty()) {
                            callNumber = appDetail.optString("call_number", "");
                        }
                    }
                    
                    // After that lookup, an empty number or the listed value for each is replaced
                    // by the fixed fallback, so no empty contact number is saved from here.
                    if (whatsapp.isEmpty() || whatsapp.equals("9000000002")) {
                        whatsapp = "0000000000";
                    }
                    if (callNumber.isEmpty() || callNumber.equals("9000000001")) {
                        callNumber = "0000000000";
                    }

                    session.saveContactNumbers(whatsapp, callNumber);
                    
                    // Home text is looked up as homescreen_text, then home_text, at the top level,
                    // then the same two keys under appdetail. An empty result is still saved, and
                    // updateSupportText then shows the default ticker text.
                    String homeText = data.optString("homescreen_text", data.optString("home_text", ""));
                    if (homeText.isEmpty() && appDetail != null) {
                        homeText = appDetail.optString("homescreen_text", appDetail.optString("home_text", ""));
                    }
                    session.saveHomeText(homeText);
                    updateSupportText();
                }
            }

            @Override
            public void onError(String message) {
                // Fail quietly
            }
        });
    }

    private void fetchMarkets() {
        // The spinner is shown before the request and hidden on both the success and error paths.
        pbMarkets.setVisibility(View.VISIBLE);
        ApiClient.get("stores", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                pbMarkets.setVisibility(View.GONE);
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        if (data.has("betting_off_minutes")) {
                            // Changed only when the key is present; a negative value becomes 0.
                            bettingOffMinutes = Math.max(0, data.optInt("betting_off_minutes", 0));
                        }
                        // Unlike fetchAppSettings, an empty home text is not saved here, so a
                        // markets reply without it leaves the current text in place.
                        String homeText = data.optString("homescreen_text", data.optString("home_text", ""));
                        if (homeText != null && !homeText.isEmpty()) {
                            session.saveHomeText(homeText);
                            updateSupportText();
                        }
                    }
                    // Markets come as data.list when data is an object, or as data itself when it
                    // is an array, since optJSONObject returns null for an array. Either way an
                    // absent or empty list shows the empty message instead of cards.
                    JSONArray arr = null;
                    if (data != null) {
                        arr = data.optJSONArray("list");
                    } else {
                        arr = response.optJSONArray("data");
                    }
                    
                    if (arr == null || arr.length() == 0) {
                        showEmptyMarkets();
                    } else {
                        populateMarkets(arr);
                    }
                } else {
                    // A reply without the success flag also replaces the cards with the empty
                    // message.
                    showEmptyMarkets();
                }
            }

            @Override
            public void onError(String message) {
                // On error the old cards stay on screen; only the spinner is hidden and the
                // message is shown in a toast.
                pbMarkets.setVisibility(View.GONE);
                Toast.makeText(HomeActivity.this, "Could not load markets: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void populateMarkets(JSONArray data) {
        // Existing cards are removed first so each refresh rebuilds the list instead of appending
        // to it.
        llMarketsContainer.removeAllViews();
        if (data == null || data.length() == 0) {
            showEmptyMarkets();
            return;
        }

        // Collect markets, then order them by sort order and id
        List<JSONObject> marketList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            // Entries that are not JSON objects are dropped.
            if (item != null) {
                marketList.add(item);
            }
        }

        Collections.sort(marketList, (a, b) -> {
            // The key is sort_order, else sortOrder, else id, else 9999, so markets with none of
            // them come last. Example: A {id 7} and B {sort_order 3, id 2} compare 7 against 3, so
            // B comes first; equal keys fall back to comparing ids.
            int orderA = a.optInt("sort_order", a.optInt("sortOrder", a.optInt("id", 9999)));
            int orderB = b.optInt("sort_order", b.optInt("sortOrder", b.optInt("id", 9999)));
            if (orderA != orderB) {
                return Integer.compare(orderA, orderB);
            }
            return Integer.compare(a.optInt("id", 0), b.optInt("id", 0));
        });

        // Names go into one editor under m_<id> and are applied once after the loop, so the cache
        // is updated in a single write.
        SharedPreferences.Editor editor = getSharedPreferences("shri_market_names", MODE_PRIVATE).edit();

        for (int i = 0; i < marketList.size(); i++) {
            JSONObject item = marketList.get(i);
            // A market without an id takes its sorted position plus one, so the third card gets id
            // 3 and the default name "Market 3".
            int marketId = item.optInt("id", i + 1);
            String marketName = item.optString("name", "Market " + marketId);
            
            // Cache market name by id
            editor.putString("m_" + marketId, marketName);

            // Missing times fall back to fixed defaults, so every card gets times that the timing
            // helpers can parse.
            String openT = item.optString("opent_time", "10:00 AM");
            String closeT = item.optString("close_time", "11:00 AM");
            String rawResult = item.optString("result", "***-**-***");
            // A blank result or the literal text null is shown as the all-star placeholder.
            if (rawResult == null || rawResult.trim().isEmpty() || "null".equals(rawResult)) {
                rawResult = "***-**-***";
            }
            // Open state is decided once, when the card is built; the card keeps it until the next
            // refresh rebuilds the list.
            boolean isOpen = isMarketCurrentlyOpen(item);

            View card = createMarketCard(marketId, marketName, openT, closeT, rawResult, i, isOpen);
            llMarketsContainer.addView(card);
        }
        editor.apply();
    }

    public static String formatMatkaResult(String raw) {
        // Null, blank, or the text null in any letter case gives the placeholder.
        if (raw == null || raw.trim().isEmpty() || "null".equalsIgnoreCase(raw.trim())) {
            return "***-**-***";
        }
        String clean = raw.trim();
        String[] parts = clean.split("-");
        // Four or more dash-separated parts join the middle two: "456-3-9-123" becomes
        // "456-39-123", and any parts past the fourth are dropped.
        if (parts.length >= 4) {
            return parts[0].trim() + "-" + parts[1].trim() + parts[2].trim() + "-" + parts[3].trim();
        }
        if (parts.length == 3) {
            return clean;
        }
        // Two parts get star padding, so "456-3" becomes "456-3*-***"; unlike the other branches
        // these parts are not trimmed.
        if (parts.length == 2) {
            return parts[0] + "-" + parts[1] + "*-***";
        }
        // split drops trailing empty parts, so "456-" has one part and comes back unchanged as
        // "456-".
        return clean;
    }

    /**
     * Open betting is allowed only from 1:00 AM until bettingOffMinutes before the open time; an
     * empty or unparseable open time (9999) always allows it. Example: open 10:00 AM is 600, and
     * with a 15-minute cutoff betting stops at 585 (9:45 AM) and stays off for the rest of the
     * day.
     */
    public static boolean isOpenBettingActive(String openT) {
        int openMin = parseTimeToMinutes(openT);
        if (openMin == 9999) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (currentMinutes < 60) { // 12:00 AM to 01:00 AM always off
            return false;
        }
        int cutoffMin = Math.max(0, bettingOffMinutes);
        if (currentMinutes >= openMin - cutoffMin) {
            return false; // betting closed before open time
        }
        return true;
    }

    /**
     * The result depends on whether the market runs past midnight, which shows as a close minute
     * below the open minute, and on the first hour after midnight. An unparseable close time
     * always allows betting; an unparseable open time becomes 9999, so any parsed close time
     * counts as same-day.
     */
    public static boolean isCloseBettingActive(String openT, String closeT) {
        int openMin = parseTimeToMinutes(openT);
        int closeMin = parseTimeToMinutes(closeT);
        if (closeMin == 9999) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int cutoffMin = Math.max(0, bettingOffMinutes);

        if (currentMinutes < 60) { // 12:00 AM to 01:00 AM
            if (closeMin < openMin) { // Crosses midnight
                // Adding 1440 before the modulo keeps the cutoff in 0..1439 when the cutoff
                // exceeds the close minute. Example: close 12:05 AM (5) with cutoff 10 gives 1435,
                // which is 11:55 PM, already passed before midnight.
                int closeCutoffMin = (closeMin - cutoffMin + 1440) % 1440;
                if (currentMinutes >= closeCutoffMin || closeCutoffMin > closeMin) {
                    return false; // after close cutoff
                }
                return true;
            } else { // Market closed in the morning (00:01 to 01:00)
                return false;
            }
        }

        // Example: open 8:00 PM (1200), close 3:00 AM (180), cutoff 10 gives 170. Betting is off
        // from 2:50 AM up to 7:59 PM and on from 8:00 PM through 2:49 AM.
        // A cutoff wrapped before midnight (close 12:05 AM, cutoff 10 gives 11:55 PM) lies after
        // the open time, so betting is off from it through midnight up to the open time.
        if (closeMin < openMin) { // Midnight crossing market, say 8 PM to 3 AM
            int openCutoffMin = (closeMin - cutoffMin + 1440) % 1440;
            // With cutoff 0, open 8:00 PM (1200) and close 3:00 AM (180), the cutoff is 180, below
            // the open time, so betting is off only from 3:00 AM up to 7:59 PM.
            if (openCutoffMin > openMin ? currentMinutes >= openCutoffMin || currentMinutes < openMin
                    : currentMinutes < openMin && currentMinutes >= openCutoffMin) {
                return false; // in between close and open, betting is off
            }
            return true;
        }

        // Same-day market: betting stops bettingOffMinutes before the close. Example: close 5:00
        // PM is 1020, so a 10-minute cutoff stops it from 1010 (4:50 PM) to the end of the day.
        if (currentMinutes >= closeMin - cutoffMin) {
            return false; // after close cutoff
        }
        return true;
    }

    private boolean isMarketCurrentlyOpen(JSONObject m) {
        // The listing's own flags take precedence over the clock: expired, or either of the two
        // closed status texts compared ignoring case, means closed, and a present is_close_active
        // is used as sent. Only when the server omits it is the close-betting window worked out
        // from the card's times.
        if (m == null) return false;
        if (m.optBoolean("isExpired", false)) return false;
        
        String statusText = m.optString("status_text", "");
        if ("Market close for today".equalsIgnoreCase(statusText) || "Closed due Holiday".equalsIgnoreCase(statusText)) {
            return false;
        }
        
        if (m.has("is_close_active")) {
            return m.optBoolean("is_close_active", false);
        }
        
        String closeT = m.optString("close_time", "");
        String openT = m.optString("opent_time", "");
        return isCloseBettingActive(openT, closeT);
    }

    /**
     * Turns a 12-hour time into minutes since midnight: "10:00 AM" gives 600, "12:05 AM" gives 5
     * and "12:30 PM" gives 750. Input is trimmed and upper-cased so "10:00 am" parses too. Null,
     * blank, a time without AM or PM, or anything else that fails to parse returns 9999, which the
     * callers treat as no limit.
     */
    public static int parseTimeToMinutes(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) return 9999;
        try {
            String clean = timeStr.trim().toUpperCase(Locale.US);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            Date d = sdf.parse(clean);
            if (d != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                // Only the hour and minute of the parsed date are read; its day is ignored.
                return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
            // Ignore
        }
        return 9999;
    }

    /**
     * Builds one card in code: a time strip on top, then a row with the chart button, the name,
     * result and status, and the play button. Sizes are in dp multiplied by the screen density, so
     * 12 dp at density 3 becomes 36 px.
     */
    private View createMarketCard(int id, String name, String openT, String closeT, String rawResult, int index, boolean isOpen) {
        // Format the result, e.g. 456-39*-***
        String formattedResult = formatMatkaResult(rawResult);

        float scale = getResources().getDisplayMetrics().density;
        
        // 1. OUTER CARD WRAPPER
        LinearLayout cardWrapper = new LinearLayout(this);
        cardWrapper.setOrientation(LinearLayout.VERTICAL);
        cardWrapper.setBackgroundResource(R.drawable.bg_market_card_teal);
        cardWrapper.setElevation(2 * scale);
        cardWrapper.setPadding(0, 0, 0, 0);
        
        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        wrapperParams.setMargins(0, 0, 0, (int) (12 * scale));
        cardWrapper.setLayoutParams(wrapperParams);
        
        cardWrapper.setClickable(true);
        cardWrapper.setFocusable(true);

        // 2. TOP TIME STRIP
        LinearLayout timeStrip = new LinearLayout(this);
        timeStrip.setOrientation(LinearLayout.HORIZONTAL);
        timeStrip.setGravity(Gravity.CENTER_VERTICAL);
        timeStrip.setBackgroundResource(R.drawable.bg_market_card_strip);
        timeStrip.setPadding(
                (int) (14 * scale),
                (int) (7 * scale),
                (int) (14 * scale),
                (int) (7 * scale)
        );
        timeStrip.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        TextView tvOpenT = new TextView(this);
        tvOpenT.setText("Open Bids-" + openT);
        tvOpenT.setTextColor(Color.parseColor("#0E5E54"));
        tvOpenT.setTextSize(11);
        tvOpenT.setTypeface(null, Typeface.BOLD);
        timeStrip.addView(tvOpenT);

        // Spacer
        View spacer = new View(this);
        // A zero-width view with weight 1 takes the spare width and pushes the close time to the
        // right edge.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        timeStrip.addView(spacer);

        TextView tvCloseT = new TextView(this);
        tvCloseT.setText("Close Bids-" + closeT);
        tvCloseT.setTextColor(Color.parseColor("#0E5E54"));
        tvCloseT.setTextSize(11);
        tvCloseT.setTypeface(null, Typeface.BOLD);
        timeStrip.addView(tvCloseT);

        cardWrapper.addView(timeStrip);

        // 3. BOTTOM BODY ROW
        LinearLayout bodyRow = new LinearLayout(this);
        bodyRow.setOrientation(LinearLayout.HORIZONTAL);
        bodyRow.setGravity(Gravity.CENTER_VERTICAL);
        bodyRow.setPadding(
                (int) (14 * scale),
                (int) (10 * scale),
                (int) (12 * scale),
                (int) (12 * scale)
        );

        // Left Chart Button
        LinearLayout chartBtn = new LinearLayout(this);
        chartBtn.setOrientation(LinearLayout.VERTICAL);
        chartBtn.setGravity(Gravity.CENTER);
        chartBtn.setBackgroundResource(R.drawable.bg_chart_btn_outline);
        chartBtn.setPadding((int)(8 * scale), (int)(6 * scale), (int)(8 * scale), (int)(6 * scale));
        chartBtn.setClickable(true);
        chartBtn.setFocusable(true);
        
        LinearLayout.LayoutParams chartBtnLp = new LinearLayout.LayoutParams(
                (int) (52 * scale),
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        chartBtnLp.setMargins(0, 0, (int) (8 * scale), 0);
        chartBtn.setLayoutParams(chartBtnLp);

        ImageView ivChart = new ImageView(this);
        ivChart.setImageResource(R.drawable.ic_chart_bars);
        ivChart.setLayoutParams(new LinearLayout.LayoutParams((int) (22 * scale), (int) (22 * scale)));
        ivChart.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView tvChartLabel = new TextView(this);
        tvChartLabel.setText("Chart");
        tvChartLabel.setTextColor(Color.parseColor("#0D8D7E"));
        tvChartLabel.setTextSize(10);
        tvChartLabel.setTypeface(null, Typeface.BOLD);
        tvChartLabel.setGravity(Gravity.CENTER);
        tvChartLabel.setPadding(0, (int)(2 * scale), 0, 0);

        chartBtn.addView(ivChart);
        chartBtn.addView(tvChartLabel);
        
        // Same press effect as the card, at 92% for 50 ms each way; the chart dialog opens only
        // after the bounce, with the market id passed as a string.
        chartBtn.setOnClickListener(v -> {
            v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(50).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(50).withEndAction(() -> {
                    showMarketChartDialog(name, String.valueOf(id));
                });
            });
        });
        bodyRow.addView(chartBtn);

        // Center Market Name & Result Display
        LinearLayout centerBlock = new LinearLayout(this);
        centerBlock.setOrientation(LinearLayout.VERTICAL);
        centerBlock.setGravity(Gravity.CENTER_HORIZONTAL);
        // Weight 1 with zero width lets the center block fill the space between the chart and play
        // buttons.
        centerBlock.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // Market Name
        TextView tvName = new TextView(this);
        tvName.setText(name.toUpperCase());
        tvName.setTextColor(Color.parseColor("#0D8D7E"));
        tvName.setTextSize(15);
        tvName.setTypeface(null, Typeface.BOLD);
        tvName.setGravity(Gravity.CENTER);
        centerBlock.addView(tvName);

        // Result
        TextView tvResult = new TextView(this);
        tvResult.setText(formattedResult);
        tvResult.setTextColor(Color.parseColor("#1A202C"));
        tvResult.setTextSize(17);
        tvResult.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvResult.setGravity(Gravity.CENTER);
        tvResult.setLetterSpacing(0.06f);
        tvResult.setPadding(0, (int)(2 * scale), 0, (int)(2 * scale));
        centerBlock.addView(tvResult);

        // Betting Status with timing query (On, running, closed)
        TextView tvStatus = new TextView(this);
        // The open check runs regardless of isOpen; it only chooses between the two texts an open
        // card can show.
        boolean bettingOn = isOpenBettingActive(openT);
        String statusStr;
        int statusColor;

        // A closed card says closed for today; an open card whose open betting is still allowed
        // says running; an open card past the open cutoff but still taking close bets says running
        // for close.
        if (!isOpen) {
            statusStr = "Betting is Closed for Today";
            statusColor = Color.parseColor("#D32F2F"); // Red
        } else if (bettingOn) {
            statusStr = "Betting is Running Now";
            statusColor = Color.parseColor("#16A34A"); // Green
        } else {
            statusStr = "Running for close";
            statusColor = Color.parseColor("#0284C7"); // Blue
        }

        tvStatus.setText(statusStr);
        tvStatus.setTextColor(statusColor);
        tvStatus.setTextSize(11);
        tvStatus.setTypeface(null, Typeface.BOLD);
        tvStatus.setGravity(Gravity.CENTER);
        centerBlock.addView(tvStatus);

        bodyRow.addView(centerBlock);

        // Right Play Game Layout Button
        LinearLayout playBtn = new LinearLayout(this);
        playBtn.setOrientation(LinearLayout.HORIZONTAL);
        playBtn.setGravity(Gravity.CENTER);
        playBtn.setBackgroundResource(R.drawable.bg_play_game_btn);
        playBtn.setPadding((int)(12 * scale), (int)(8 * scale), (int)(12 * scale), (int)(8 * scale));
        playBtn.setClickable(true);
        playBtn.setFocusable(true);

        ImageView ivPlay = new ImageView(this);
        ivPlay.setImageResource(R.drawable.ic_play_circle_teal);
        ivPlay.setLayoutParams(new LinearLayout.LayoutParams((int) (26 * scale), (int) (26 * scale)));
        ivPlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        TextView tvPlay = new TextView(this);
        tvPlay.setText("Play\nGame");
        tvPlay.setTextColor(Color.WHITE);
        tvPlay.setTextSize(10);
        tvPlay.setTypeface(null, Typeface.BOLD);
        tvPlay.setGravity(Gravity.CENTER);
        tvPlay.setPadding((int)(6 * scale), 0, 0, 0);

        playBtn.addView(ivPlay);
        playBtn.addView(tvPlay);
        bodyRow.addView(playBtn);

        cardWrapper.addView(bodyRow);

        // Card entrance animation & click actions
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.card_item_anim);
        // Each card's entrance starts 50 ms after the previous one, capped at 500 ms: index 3
        // waits 150 ms and index 12 waits 500.
        slideIn.setStartOffset(Math.min(index * 50, 500));
        cardWrapper.startAnimation(slideIn);

        // Shared by the card and the play button. The view shrinks to 96% and back in two 60 ms
        // steps and only then navigates, using the isOpen captured when the card was built. Open
        // markets go to the game modes screen with id, name and both times; closed ones go to the
        // closed-market screen.
        final View.OnClickListener mainCardOnClickListener = v -> {
            v.animate()
                    .scaleX(0.96f)
                    .scaleY(0.96f)
                    .setDuration(60)
                    .withEndAction(() -> {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(60).withEndAction(() -> {
                            if (isOpen) {
                                Intent i = new Intent(HomeActivity.this, GameModesActivity.class);
                                i.putExtra("market_id", id);
                                i.putExtra("market_name", name);
                                i.putExtra("open_time", openT);
                                i.putExtra("close_time", closeT);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                // Market is currently closed -> redirect to ClosedMarketActivity
                                startActivity(new Intent(HomeActivity.this, ClosedMarketActivity.class));
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        }).start();
                    }).start();
        };

        cardWrapper.setOnClickListener(mainCardOnClickListener);
        playBtn.setOnClickListener(mainCardOnClickListener);

        return cardWrapper;
    }

    private void showEmptyMarkets() {
        // Replaces any cards with a single message; its padding is in raw pixels, not scaled by
        // density.
        llMarketsContainer.removeAllViews();
        TextView tvEmpty = new TextView(this);
        tvEmpty.setText("No active markets currently available.\nPlease refresh later.");
        tvEmpty.setTextColor(Color.parseColor("#718096"));
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setPadding(0, 80, 0, 80);
        llMarketsContainer.addView(tvEmpty);
    }

    private void showMarketChartDialog(String marketName, String marketId) {
        String[] options = {
            "📊 " + marketName + " Jodi Chart",
            "📈 " + marketName + " Panel Chart",
            "📋 View All Market Charts"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(marketName.toUpperCase() + " CHARTS");
        // Choice 0 opens the jodi chart web page and choice 1 the panel chart page, each with the
        // URL-encoded market name; any other choice opens ChartsActivity with the name and id
        // extras.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                String jodiUrl = "https://matka-app.example/chart.php?market=" + Uri.encode(marketName) + "&type=jodi";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jodiUrl)));
            } else if (which == 1) {
                String panelUrl = "https://matka-app.example/chart.php?market=" + Uri.encode(marketName) + "&type=panel";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(panelUrl)));
            } else {
                Intent i = new Intent(this, ChartsActivity.class);
                i.putExtra("market_name", marketName);
                i.putExtra("market_id", marketId);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
