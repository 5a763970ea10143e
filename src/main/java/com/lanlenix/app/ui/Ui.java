/*
 * Small static helpers for views built in code: dp-to-pixel conversion, tinted compound icons,
 * colour parsing and blending, a red gradient shader for the brand text, and a coloured label
 * badge. The colour helpers that take a hex string go through parse, which turns null, empty or
 * unparseable input into the given fallback.
 */
package com.lanlenix.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Helper UI kecil tanpa dependency tambahan. */
public final class Ui {

    private Ui() {
    }

    /** Pasang ikon ber-tint di awal teks (padding 6dp). */
    public static void startIcon(TextView v, int iconRes, int color, float sizeDp) {
        Drawable icon = ContextCompat.getDrawable(v.getContext(), iconRes);
        if (icon == null) return;
        // mutate gives this TextView its own drawable state, so the tint does not carry over to
        // other users of the same resource.
        icon = icon.mutate();
        DrawableCompat.setTint(icon, color);
        int px = dp(v.getContext(), sizeDp);
        // Bounds are set by hand because setCompoundDrawablesRelative uses them as given; the icon
        // is a square sizeDp on each side.
        icon.setBounds(0, 0, px, px);
        v.setCompoundDrawablePadding(dp(v.getContext(), 6));
        // The relative start slot puts the icon on the right in right-to-left layouts.
        v.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /** Pasang ikon ber-tint di akhir teks (padding 4dp). */
    public static void endIcon(TextView v, int iconRes, int color, float sizeDp) {
        Drawable icon = ContextCompat.getDrawable(v.getContext(), iconRes);
        if (icon == null) return;
        icon = icon.mutate();
        DrawableCompat.setTint(icon, color);
        int px = dp(v.getContext(), sizeDp);
        icon.setBounds(0, 0, px, px);
        v.setCompoundDrawablePadding(dp(v.getContext(), 4));
        v.setCompoundDrawablesRelative(null, null, icon, null);
    }

    public static int dp(Context ctx, float dp) {
        // Example: 3dp at density 2.75 gives round(8.25) = 8 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Parse warna #RRGGBB dengan aman; pakai fallback bila invalid/null. */
    public static int parse(String hex, int fallback) {
        try {
            if (hex == null || hex.isEmpty()) return fallback;
            // Color.parseColor throws on malformed text, which lands in the catch; it also accepts
            // #AARRGGBB and some colour names, not only #RRGGBB.
            return Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Campur dua warna (linear) — {@code ratio} = porsi warna A (0..1).
     */
    public static int blend(int a, int b, float ratio) {
        // Example: blending pure red into black with ratio 0.25 gives a red channel of round(255 ×
        // 0.25) = 64; alpha is dropped, so the result is always opaque.
        float inv = 1f - ratio;
        int r = Math.round(Color.red(a) * ratio + Color.red(b) * inv);
        int g = Math.round(Color.green(a) * ratio + Color.green(b) * inv);
        int bl = Math.round(Color.blue(a) * ratio + Color.blue(b) * inv);
        return Color.rgb(r, g, bl);
    }

    /** Apply gradien warna-logo diagonal ke teks brand. */
    public static void gradientText(TextView tv) {
        String text = tv.getText().toString();
        // The gradient runs diagonally from the top-left to (text width, text size); taking the
        // max with 1 keeps the end point from matching the start when the text is empty.
        float w = tv.getPaint().measureText(text);
        int sunset = 0xFFFCA5A5;   // merah muda
        int flame = 0xFFEF4444;    // merah
        int spark = 0xFFE50914;    // merah tua
        int smoke = 0xFF991B1B;    // merah gelap
        LinearGradient grad = new LinearGradient(0, 0, Math.max(1f, w), tv.getTextSize(),
                new int[]{sunset, flame, spark, smoke},
                new float[]{0f, 0.45f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        // The shader stays on the TextView's paint until it is replaced, sized to the text as it
        // is now.
        tv.getPaint().setShader(grad);
        tv.invalidate();
    }

    /** Terapkan label (mis. DUBBING) beserta warna aksen; sembunyikan jika kosong. */
    public static void tintBadge(TextView tv, String dubToken, String accentHex) {
        if (dubToken == null || dubToken.trim().isEmpty()) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        // Upper-cased with the default locale.
        tv.setText(dubToken.toUpperCase());
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(tv.getContext(), 4));
        // Warna aksen dari data; fallback merah bila kosong/invalid.
        bg.setColor(parse(accentHex, 0xFFDC2626));
        tv.setBackground(bg);
    }
}
