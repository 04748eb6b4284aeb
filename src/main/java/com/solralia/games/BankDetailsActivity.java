/*
 * Shows and edits the user's payout details, keeping a copy in SessionManager and syncing it with
 * the server's bank-details endpoint. onCreate first fills the form from the cached copy so it
 * appears at once. fetchBankDetails then lays any non-empty server values over the form and writes
 * the merged form back to the cache. saveBankDetails writes the cache before posting, so the copy
 * on the phone is updated even when the post fails or the server refuses it.
 */
package com.solralia.games;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * BankDetailsActivity — Add/update bank account details.
 */
public class BankDetailsActivity extends Activity {

    private ImageView btnBack;
    private EditText  etHolderName, etBankName, etAccountNo, etIfsc, etUpiId, etPaytmNo;
    private Button    btnSaveBank;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_details);

        session = new SessionManager(this);

        btnBack     = findViewById(R.id.btnBack);
        etHolderName = findViewById(R.id.etHolderName);
        etBankName   = findViewById(R.id.etBankName);
        etAccountNo  = findViewById(R.id.etAccountNo);
        etIfsc       = findViewById(R.id.etIfsc);
        etUpiId      = findViewById(R.id.etUpiId);
        etPaytmNo    = findViewById(R.id.etPaytmNo);
        btnSaveBank  = findViewById(R.id.btnSaveBank);

        btnBack.setOnClickListener(v -> finish());
        btnSaveBank.setOnClickListener(v -> saveBankDetails());

        // Load existing data
        if (!session.getBankHolder().isEmpty())    etHolderName.setText(session.getBankHolder());
        if (!session.getBankName().isEmpty())      etBankName.setText(session.getBankName());
        if (!session.getBankAccountNo().isEmpty()) etAccountNo.setText(session.getBankAccountNo());
        if (!session.getBankIfsc().isEmpty())      etIfsc.setText(session.getBankIfsc());
        if (!session.getBankUpi().isEmpty())       etUpiId.setText(session.getBankUpi());
        if (!session.getBankPaytm().isEmpty())     etPaytmNo.setText(session.getBankPaytm());

        fetchBankDetails();
    }


    private void fetchBankDetails() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        // The same token is sent under both api_token and token.
        params.put("token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));
        
        ApiClient.get("bank-details", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                // The success flag is not read here; any reply that carries a data object updates
                // the form.
                JSONObject data = res.optJSONObject("data");
                if (data != null) {
                    // Each value is read under a primary key, with a shorter key as fallback, e.g.
                    // a reply with acno "1234" and no account_no gives "1234"; optString returns
                    // JSON null as the text "null", which the checks below reject.
                    String holder = data.optString("account_holder_name", data.optString("name", ""));
                    String bank = data.optString("bank_name", data.optString("bank", ""));
                    String acno = data.optString("account_no", data.optString("acno", ""));
                    String ifsc = data.optString("ifsc_code", data.optString("ifsc", ""));
                    String upi = data.optString("upi_id", data.optString("upi", ""));
                    String paytm = data.optString("paytm_number", data.optString("paytm", data.optString("phonepe_number", "")));
                    
                    // Empty or null server values never overwrite what is already in the field, so
                    // cached details survive a partial response.
                    if (!holder.isEmpty() && !"null".equals(holder)) etHolderName.setText(holder);
                    if (!bank.isEmpty() && !"null".equals(bank))     etBankName.setText(bank);
                    if (!acno.isEmpty() && !"null".equals(acno))     etAccountNo.setText(acno);
                    if (!ifsc.isEmpty() && !"null".equals(ifsc))     etIfsc.setText(ifsc);
                    if (!upi.isEmpty() && !"null".equals(upi))       etUpiId.setText(upi);
                    if (!paytm.isEmpty() && !"null".equals(paytm))   etPaytmNo.setText(paytm);
                    
                    // Save to session simultaneously
                    session.saveBankDetails(
                        etHolderName.getText().toString().trim(),
                        etBankName.getText().toString().trim(),
                        etAccountNo.getText().toString().trim(),
                        etIfsc.getText().toString().trim(),
                        etUpiId.getText().toString().trim()
                    );
                    session.savePaytmNo(etPaytmNo.getText().toString().trim());
                }
            }

            @Override
            public void onError(String err) {
                // Ignore failures; locally saved details stay shown
            }
        });
    }

    private void saveBankDetails() {
        // No field is validated, so empty values are cached and sent unchanged.
        String holder = etHolderName.getText().toString().trim();
        String bank   = etBankName.getText().toString().trim();
        String acno   = etAccountNo.getText().toString().trim();
        String ifsc   = etIfsc.getText().toString().trim();
        String upi    = etUpiId.getText().toString().trim();

        String paytm = etPaytmNo.getText().toString().trim();

        // Save locally (instant)
        session.saveBankDetails(holder, bank, acno, ifsc, upi);
        session.savePaytmNo(paytm);
        
        // Post to server if possible
        btnSaveBank.setEnabled(false);
        btnSaveBank.setText("SAVING...");
        
        Map<String, String> params = new HashMap<>();
        params.put("api_token", session.getApiToken());
        params.put("token", session.getApiToken());
        params.put("mobile", session.getUserMobile());
        params.put("user_id", String.valueOf(session.getUserId()));
        params.put("account_holder_name", holder);
        params.put("bank_name", bank);
        params.put("account_no", acno);
        params.put("ifsc_code", ifsc);
        params.put("upi_id", upi);
        // One number is sent under four keys, covering the three names fetchBankDetails reads back
        // plus phonepe.
        params.put("paytm_number", paytm);
        params.put("paytm", paytm);
        params.put("phonepe_number", paytm);
        params.put("phonepe", paytm);

        
        ApiClient.post("bank-details", params, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject res) {
                btnSaveBank.setEnabled(true);
                btnSaveBank.setText("SAVE BANK DETAILS");
                // A refused save leaves the new values in the local cache while the server keeps
                // its own, so the next fetchBankDetails can put the server values back into the
                // form.
                if (!res.optBoolean("success", false)) {
                    Toast.makeText(BankDetailsActivity.this, res.optString("message", "Bank details could not be saved"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(BankDetailsActivity.this, "Bank details saved successfully!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(String err) {
                // Failsafe fallback for user
                btnSaveBank.setEnabled(true);
                btnSaveBank.setText("SAVE BANK DETAILS");
                // The cache was already written above, but the server copy was not updated.
                Toast.makeText(BankDetailsActivity.this, "Saved on this phone only: " + err, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
