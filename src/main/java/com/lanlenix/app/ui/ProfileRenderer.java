/*
 * Builds the account page inside MainActivity's profileRoot: the member's name, role, package and
 * expiry from me, the referral block (tagged "referral" for the sidebar's scroll), and the
 * checkout packages with their upgrade plans. Colours follow the light or dark choice.
 */
package com.lanlenix.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlenix.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Locale;

/** Isi halaman Akun. */
public final class ProfileRenderer {
    /** Pilihan paket (beli) dan plan upgrade dari panel. */
    public interface Host {
        /**
         * Called from a package card's click with that package's object from pkgs.
         */
        void onPackage(JSONObject pkg);
        /**
         * Called from an upgrade line with the variant that holds the plan and the plan itself.
         */
        void onUpgrade(JSONObject variant, JSONObject plan);
    }

    /**
     * Shared by every render call and read only by text(); views already built keep their colour,
     * so a change needs setLight followed by a new render.
     */
    private static boolean light;

    private ProfileRenderer() {
    }

    /**
     * Only stores the flag; nothing is redrawn until render runs again.
     */
    public static void setLight(boolean on) { light = on; }

    /**
     * Clears root first, so each call rebuilds the whole page rather than appending to it. When me
     * has no "user" object an empty one is used, so the member block is still drawn with the
     * optString defaults: role "member", package "-", and empty name, expiry and referral code.
     */
    public static void render(Activity a, LinearLayout root, JSONObject me, JSONArray pkgs, Host host) {
        root.removeAllViews();
        JSONObject u = me.optJSONObject("user");
        if (u == null) u = new JSONObject();
        root.addView(text(a, u.optString("username"), 22, true));
        root.addView(text(a, u.optString("role", "member") + " · " + u.optString("package", "-"), 14, false));
        String exp = u.optString("expires_at");
        // The expiry line appears only when the server sent a non-empty value.
        if (!exp.isEmpty()) root.addView(text(a, "Aktif sampai " + exp, 13, false));
        String ref = u.optString("referral_code");
        if (!ref.isEmpty()) {
            TextView r = text(a, "Kode referral: " + ref, 15, true);
            r.setTag("referral");
            r.setPadding(0, Ui.dp(a, 16), 0, Ui.dp(a, 8));
            root.addView(r);
        }
        // Without packages the page ends after the member block, and no "Paket" heading is added.
        if (pkgs == null || pkgs.length() == 0) return;
        TextView h = text(a, "Paket", 17, true);
        h.setPadding(0, Ui.dp(a, 16), 0, 0);
        root.addView(h);
        // Indonesian grouping uses dots, so a price of 75000 is shown as "Rp 75.000".
        NumberFormat rp = NumberFormat.getInstance(new Locale("id", "ID"));
        for (int i = 0; i < pkgs.length(); i++) {
            JSONObject p = pkgs.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (p == null) continue;
            View card = a.getLayoutInflater().inflate(R.layout.item_package, root, false);
            TextView badge = card.findViewById(R.id.txtPkgBadge);
            badge.setText(p.optString("badge"));
            // GONE rather than INVISIBLE, so an empty badge takes no space on the card.
            badge.setVisibility(p.optString("badge").isEmpty() ? View.GONE : View.VISIBLE);
            ((TextView) card.findViewById(R.id.txtPkgDisplay)).setText(p.optString("name"));
            ((TextView) card.findViewById(R.id.txtPkgDuration)).setText(p.optString("duration"));
            ((TextView) card.findViewById(R.id.txtPkgDevices)).setText(p.optInt("devices", 1) + " perangkat");
            ((TextView) card.findViewById(R.id.txtPkgPrice)).setText("Rp " + rp.format(p.optLong("price")));
            // p is a fresh local on each pass, so each card's listener reports its own package.
            card.setOnClickListener(v -> host.onPackage(p));
            root.addView(card);
            JSONArray variants = p.optJSONArray("variants");
            // A package without a "variants" array simply ends this loop.
            for (int j = 0; variants != null && j < variants.length(); j++) {
                JSONObject va = variants.optJSONObject(j);
                // A variant that is not an object gives null plans and is skipped.
                JSONArray plans = va == null ? null : va.optJSONArray("plans");
                for (int k = 0; plans != null && k < plans.length(); k++) {
                    JSONObject plan = plans.optJSONObject(k);
                    // Upgrade lines go straight into root right after their package card, not
                    // inside it. For example, title "Plus", amount 135000 and label "3 Bulan" give
                    // "Upgrade Plus — Rp 135.000 (3 Bulan)".
                    TextView up = text(a, "Upgrade " + va.optString("title") + " — Rp " + rp.format(plan.optInt("amount"))
                            + " (" + plan.optString("label") + ")", 13, false);
                    // A fixed red that replaces the theme colour set by text(), in both light and
                    // dark.
                    up.setTextColor(0xFFEF4444);
                    up.setOnClickListener(v -> host.onUpgrade(va, plan));
                    root.addView(up);
                }
            }
        }
    }

    /**
     * Size is in sp. Bold lines get the heading colour and the rest get the muted colour, each
     * picked from the shared flag; a bold line is 0xFF111827 in light and 0xFFFFFFFF in dark.
     */
    private static TextView text(Activity a, String s, int sp, boolean bold) {
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(bold ? (light ? 0xFF111827 : 0xFFFFFFFF) : (light ? 0xFF52525B : 0xFFA1A1AA));
        if (bold) tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tv.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
        return tv;
    }
}
