package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddFundActivityTest extends AppTestBase {

    // Chips add their amounts up; an amount below the server's minimum is refused.
    @Test
    public void chipsAddUpAndMinimumIsEnforced() {
        loginSeedUser();
        AddFundActivity a = launch(AddFundActivity.class);
        waitFor("app settings", () -> texts(a).contains("Minimum Deposit Amount - ₹100"));
        for (int id : new int[] {R.id.chip500, R.id.chip500, R.id.chip300}) click(a, id);
        assertEquals("250", text(a, R.id.etDepositAmount));
        for (int id : new int[] {R.id.chip100, R.id.chip1000, R.id.chip2000}) click(a, id);
        assertEquals("1760", text(a, R.id.etDepositAmount));
        type(a, R.id.etDepositAmount, "99");
        click(a, R.id.btnDepositSubmit);
        assertEquals("Minimum deposit amount is ₹ 100", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a).getNextStartedActivity() == null);
    }

    // A deposit opens the payment screen with amount, order id, QR and UPI link; status polling.
    @Test
    public void depositShowsPaymentScreenAndCreditsWhenPaid() throws Exception {
        loginSeedUser();
        Intent order = depositOrder("500");
        PaymentActivity p = launch(PaymentActivity.class, order).get();
        String orderId = order.getStringExtra("order_id");
        assertEquals("₹ 500.00", text(p, R.id.tvPayableAmount));
        assertEquals("Order ID: " + orderId, text(p, R.id.tvOrderId));
        assertTrue(orderId.startsWith("ORD"));

        Bitmap qr = ((BitmapDrawable) ((ImageView) p.findViewById(R.id.ivPaymentQr)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        assertTrue(link, link.startsWith("upi://pay?") && link.contains("am=500"));

        click(p, R.id.btnPayOtherUpi);
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        waitFor("pending", () -> {
            if (text(p, R.id.tvStatusMessage).equals("Payment pending. Please complete in UPI app.")) return true;
            click(p, R.id.btnCheckPaymentStatus);
            return false;
        });
        server.setOrderPaid(orderId);
        click(p, R.id.btnCheckPaymentStatus);
        waitFor("success dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && String.valueOf(shadowOf(d).getTitle()).contains("PAYMENT SUCCESSFUL");
        });
        assertEquals("5500.00", new SessionManager(RuntimeEnvironment.getApplication()).getWalletBalance());
    }

    // A payment confirmed after the screen has closed credits the balance and shows no dialog.
    @Test
    public void paymentConfirmedAfterLeavingShowsNoDialog() {
        loginSeedUser();
        Intent order = depositOrder("500");
        server.setOrderPaid(order.getStringExtra("order_id"));
        synchronized (server) { // the stand-in answers only once the screen is gone
            launch(PaymentActivity.class, order).pause().stop().destroy();
        }
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        waitFor("credit", () -> "5500.00".equals(session.getWalletBalance()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", d == null ? "" : String.valueOf(shadowOf(d).getTitle()));
    }

    /** Submits a deposit on the Add Fund screen and returns the payment screen's intent. */
    private static Intent depositOrder(String amount) {
        AddFundActivity a = launch(AddFundActivity.class);
        type(a, R.id.etDepositAmount, amount);
        click(a, R.id.btnDepositSubmit);
        waitFor("payment screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return nextStarted(a, PaymentActivity.class);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
