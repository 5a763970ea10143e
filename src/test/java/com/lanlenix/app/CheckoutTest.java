/*
 * Tests the checkout screen for package "vvip" after a demo login. The channel list fills, and
 * paying without a channel is refused. Picking the second channel and paying opens an invoice URL
 * and reports the order as awaiting payment. A final API call checks that a VIP episode is still
 * locked afterwards.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.ui.CheckoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckoutTest extends AppTest {

    private static String text(CheckoutActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void checkoutNeedsAChannelThenOpensTheInvoiceAndTheOrderStaysUnpaid() {
        ApiClient api = loginAs("demo", "demo123");
        Intent i = new Intent(ctx(), CheckoutActivity.class).putExtra("package_id", "vvip");
        CheckoutActivity c = Robolectric.buildActivity(CheckoutActivity.class, i).setup().get();
        // Two channels must be bound before the screen is used, because the prices and list arrive
        // asynchronously.
        waitFor(() -> count(c, R.id.recyclerBanks) == 2);
        assertEquals("VVIP", text(c, R.id.txtCheckoutPkg));
        assertEquals("Rp 75.000", text(c, R.id.txtCheckoutPrice));

        c.findViewById(R.id.btnPay).performClick();
        assertEquals("Pilih metode pembayaran", text(c, R.id.txtStatus));

        RecyclerView banks = c.findViewById(R.id.recyclerBanks);
        // Nothing is drawn in the test, so the list is measured and laid out by hand; without it
        // findViewHolderForAdapterPosition returns null.
        banks.measure(0, 0);
        banks.layout(0, 0, 1000, 2000);
        banks.findViewHolderForAdapterPosition(1).itemView.performClick();   // QRIS
        c.findViewById(R.id.btnPay).performClick();
        waitFor(() -> text(c, R.id.txtStatus).endsWith("menunggu pembayaran"));
        Intent invoice = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, invoice.getAction());
        // The order id is taken from the invoice URL's last path segment, and it then has to match
        // both the full URL and the status text.
        String order = invoice.getData().getLastPathSegment();
        assertEquals(BuildConfig.API_BASE + "/payment/invoice/" + order, invoice.getDataString());
        assertEquals("Order " + order + ": menunggu pembayaran", text(c, R.id.txtStatus));

        // The billing stand-in never pays, so a locked episode stays locked.
        assertTrue(call(cb -> api.video("drama", "d1", 5, cb)).toString().contains("vip_locked"));
    }
}
