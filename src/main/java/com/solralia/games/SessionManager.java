/*
 * Persists the signed-in user's account, wallet balance, payout details, contact numbers and
 * home-screen text in one private SharedPreferences file, with typed getters that return fixed
 * defaults. createLoginSession sets the flag that isLoggedIn reports, and logout wipes the whole
 * file at once. Every save goes through one shared editor and ends with apply(), so changes reach
 * memory at once and are written to disk in the background.
 */
package com.solralia.games;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SessionManager {
    private static final String PREF_NAME = "shri_games_pref";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_MOBILE = "user_mobile";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_WALLET = "wallet_balance";

    private SharedPreferences pref;
    /**
     * One editor is reused for every save. Each save method ends with apply(), so no staged change
     * waits for a later call.
     */
    private SharedPreferences.Editor editor;
    private Context context;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public void createLoginSession(int id, String name, String mobile, String email, String token, double wallet) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putInt(KEY_USER_ID, id);
        // Null or empty names are stored as "User", matching getUserName's default.
        editor.putString(KEY_USER_NAME, name != null && !name.isEmpty() ? name : "User");
        editor.putString(KEY_USER_MOBILE, mobile != null ? mobile : "");
        editor.putString(KEY_USER_EMAIL, email != null ? email : "");
        editor.putString(KEY_API_TOKEN, token != null ? token : "");
        // The balance is stored as text with two decimals in US format, so 150.5 becomes "150.50".
        // The separator is always a dot, which getWalletBalanceDouble can parse whatever the
        // device locale.
        editor.putString(KEY_WALLET, String.format(Locale.US, "%.2f", wallet));
        editor.apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public int getUserId() {
        return pref.getInt(KEY_USER_ID, 0);
    }

    public String getUserName() {
        return pref.getString(KEY_USER_NAME, "User");
    }

    public String getUserMobile() {
        return pref.getString(KEY_USER_MOBILE, "");
    }

    public String getUserEmail() {
        return pref.getString(KEY_USER_EMAIL, "");
    }

    public String getApiToken() {
        return pref.getString(KEY_API_TOKEN, "");
    }

    public String getWalletBalance() {
        return pref.getString(KEY_WALLET, "0.00");
    }

    public double getWalletBalanceDouble() {
        try {
            // Commas are removed before parsing, so "1,250.00" reads as 1250.0; any text that
            // still fails to parse gives 0.
            String wStr = getWalletBalance().replace(",", "").trim();
            return Double.parseDouble(wStr);
        } catch (Exception e) {
            return 0.00;
        }
    }

    public void setWalletBalance(double wallet) {
        editor.putString(KEY_WALLET, String.format(Locale.US, "%.2f", wallet));
        editor.apply();
    }

    public void saveBankDetails(String name, String bank, String accountNo, String ifsc, String upi) {
        editor.putString("bank_holder", name != null ? name : "");
        editor.putString("bank_name", bank != null ? bank : "");
        editor.putString("bank_acno", accountNo != null ? accountNo : "");
        editor.putString("bank_ifsc", ifsc != null ? ifsc : "");
        editor.putString("bank_upi", upi != null ? upi : "");
        editor.apply();
    }

    public String getBankHolder() { return pref.getString("bank_holder", ""); }
    public String getBankName() { return pref.getString("bank_name", ""); }
    public String getBankAccountNo() { return pref.getString("bank_acno", ""); }
    public String getBankIfsc() { return pref.getString("bank_ifsc", ""); }
    public String getBankUpi() { return pref.getString("bank_upi", ""); }

    public void savePaytmNo(String paytmNo) {
        editor.putString("bank_paytm", paytmNo != null ? paytmNo : "");
        editor.apply();
    }

    public String getBankPaytm() {
        return pref.getString("bank_paytm", "");
    }

    public void saveContactNumbers(String whatsapp, String support) {
        // A null number is replaced by the same ten-zero value that the getters below return when
        // nothing is stored.
        editor.putString("whatsapp_number", whatsapp != null ? whatsapp : "0000000000");
        editor.putString("support_number", support != null ? support : "0000000000");
        editor.apply();
    }

    public void saveHomeText(String text) {
        editor.putString("homescreen_text", text != null ? text : "");
        editor.apply();
    }

    public String getHomeText() {
        return pref.getString("homescreen_text", "");
    }

    public String getWhatsAppNumber() {
        return pref.getString("whatsapp_number", "0000000000");
    }

    public String getSupportNumber() {
        return pref.getString("support_number", "0000000000");
    }

    public void logout() {
        // clear() removes every key in this file, including bank details, contact numbers and home
        // text, not only the login fields.
        editor.clear();
        editor.apply();
    }
}
