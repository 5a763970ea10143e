/*
 * Checkout: shows the package being bought (from the profile's package list, an upgrade plan, or
 * the player's paywall), the payment channels from the checkout config, creates the order and
 * checks its status. Content unlocks only when the server reports the order paid.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Halaman pembayaran paket. */
public class CheckoutActivity extends AppCompatActivity {
    private ApiClient api;
    private TextView status;
    private JSONObject pkg;
    private JSONArray channels = new JSONArray();
    private int chosen = -1;
    private String orderId;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_checkout);
        api = new ApiClient(new TokenStore(this));
        status = findViewById(R.id.txtStatus);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        RecyclerView banks = findViewById(R.id.recyclerBanks);
        banks.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_bank_channel, p, false)) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
                JSONObject c = channels.optJSONObject(i);
                ((TextView) h.itemView.findViewById(R.id.txtBankLabel)).setText(c.optString("label"));
                h.itemView.findViewById(R.id.bankCard).setBackgroundResource(i == chosen ? R.drawable.bg_bank_card_active : R.drawable.bg_bank_card);
                h.itemView.setOnClickListener(v -> { chosen = h.getAdapterPosition(); notifyDataSetChanged(); });
            }
            @Override public int getItemCount() { return channels.length(); }
        };
        banks.setAdapter(adapter);
        findViewById(R.id.btnPay).setOnClickListener(v -> pay());

        ApiClient.Callback onConfig = new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject cfg) { showConfig(cfg); }
            @Override public void onError(String m) { status.setText(m); }
        };
        if ("player".equals(getIntent().getStringExtra("source"))) api.checkoutConfigPlayer(getIntent().getStringExtra("cat"), onConfig);
        else api.checkoutConfig(onConfig);
    }

    private void showConfig(JSONObject cfg) {
        JSONArray pkgs = ApiClient.arr(cfg, "packages");
        String want = getIntent().getStringExtra("package_id");
        for (int i = 0; i < pkgs.length() && pkg == null; i++) {
            if (pkgs.optJSONObject(i).optString("id").equals(want)) pkg = pkgs.optJSONObject(i);
        }
        if (pkg == null) pkg = pkgs.optJSONObject(0);
        if (pkg == null) { status.setText("Paket tidak tersedia"); return; }
        String label = getIntent().getStringExtra("up_label");
        long amount = getIntent().getIntExtra("up_amount", 0);
        ((TextView) findViewById(R.id.txtCheckoutPkg)).setText(label != null ? label : pkg.optString("name"));
        ((TextView) findViewById(R.id.txtCheckoutPrice)).setText("Rp " + java.text.NumberFormat
                .getInstance(new java.util.Locale("id", "ID")).format(amount > 0 ? amount : pkg.optLong("price")));
        channels = ApiClient.arr(cfg, "channels");
        adapter.notifyDataSetChanged();
    }

    private void pay() {
        if (pkg == null) return;
        if (chosen < 0) { status.setText("Pilih metode pembayaran"); return; }
        JSONObject body = new JSONObject();
        try {
            body.put("package_id", pkg.optString("id"));
            body.put("channel", channels.optJSONObject(chosen).optString("code"));
            for (String k : new String[]{"variant", "duration", "origin", "source", "cat"}) {
                String val = getIntent().getStringExtra(k);
                if (val != null) body.put(k, val);
            }
        } catch (Exception ignored) { }
        findViewById(R.id.btnPay).setEnabled(false);
        api.checkoutCreate(body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                orderId = r.optString("order_id");
                String invoice = r.optString("invoice_url");
                if (!invoice.isEmpty()) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(invoice))); } catch (Exception ignored) { }
                }
                checkStatus();
            }
            @Override public void onError(String m) { findViewById(R.id.btnPay).setEnabled(true); status.setText(m); }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orderId != null) checkStatus();
    }

    /** Paket aktif hanya bila server menyatakan order lunas. */
    private void checkStatus() {
        api.checkoutStatus(orderId, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if ("paid".equals(r.optString("status"))) {
                    Toast.makeText(CheckoutActivity.this, "Pembayaran berhasil", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    status.setText("Order " + orderId + ": menunggu pembayaran");
                    findViewById(R.id.btnPay).setVisibility(View.GONE);
                }
            }
            @Override public void onError(String m) { status.setText(m); }
        });
    }
}
