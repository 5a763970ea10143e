/*
 * Derives an ambient tint from a bitmap. sample averages pixel colours weighted toward opaque,
 * saturated, brighter pixels and returns a three-element RGB array, or null. boost takes such an
 * array, pushes it away from grey, cools orange-brown casts, and lifts results that stay nearly
 * grey. mix interpolates a single channel; every output channel is clamped to 0..255.
 */
package com.lanlenix.app.ui;

import android.graphics.Bitmap;

/** Sampling warna ambient player. */
final class PlayerAmbient {
    private PlayerAmbient() {}

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Warna dominan bobot saturasi (opaque) — null jika terlalu netral/gelap semua. */
    static int[] sample(Bitmap b) {
        if (b == null) return null;
        int w = b.getWidth();
        int h = b.getHeight();
        // Images narrower or shorter than 2 pixels give null, as do images whose pixels are all
        // skipped.
        if (w < 2 || h < 2) return null;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        double tw = 0, tr = 0, tg = 0, tb = 0;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            int a = (c >>> 24) & 0xFF;
            double ao = a / 255.0;
            // Skips pixels with alpha under 0.2 (a below 51) and, below, those with Rec. 709
            // luminance under 0.08.
            if (ao < 0.2) continue;
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int bl = c & 0xFF;
            int mx = Math.max(r, Math.max(g, bl));
            int mn = Math.min(r, Math.min(g, bl));
            double sat = mx == 0 ? 0 : (double) (mx - mn) / mx;
            double lum = (0.2126 * r + 0.7152 * g + 0.0722 * bl) / 255.0;
            if (lum < 0.08) continue;
            // Opaque pure red weighs 1 × 1 × (0.45 + 0.2126 × 0.55) ≈ 0.567, while mid grey 128
            // weighs 0.12 × 0.726 ≈ 0.087, so a coloured pixel counts about 6.5 times as much.
            double wght = ao * (0.12 + 0.88 * sat) * (0.45 + lum * 0.55);
            tw += wght;
            tr += r * wght;
            tg += g * wght;
            tb += bl * wght;
        }
        if (tw <= 0) return null;
        return new int[]{(int) Math.round(tr / tw), (int) Math.round(tg / tw), (int) Math.round(tb / tw)};
    }

    private static int[] coolMuddyBrown(int[] rgb) {
        int r = rgb[0];
        int g = rgb[1];
        int b = rgb[2];
        // Acts only when r > g > b, r − b is at least 40, and g/r lies in 0.42..0.92. For example,
        // (200, 120, 60) becomes (169, 112, 99).
        if (r <= g || g <= b) return rgb;
        int spread = r - b;
        double gRatio = (double) g / Math.max(r, 1);
        if (spread < 40 || gRatio < 0.42 || gRatio > 0.92) return rgb;
        return new int[]{
                clamp((int) Math.round(r * 0.82 + b * 0.08)),
                clamp((int) Math.round(g * 0.9 + b * 0.06)),
                clamp((int) Math.round(b + spread * 0.28))
        };
    }

    /** Target ambient = warna(s=1.32, b=1) + boost low-sat + cool muddy brown. */
    static int[] boost(int[] rgb) {
        double sat = 1.32;
        double m = (rgb[0] + rgb[1] + rgb[2]) / 3.0;
        // Each channel moves 1.32 times as far from the mean; (100, 150, 200) with mean 150
        // becomes (84, 150, 216).
        int r = clamp((int) Math.round(m + (rgb[0] - m) * sat));
        int g = clamp((int) Math.round(m + (rgb[1] - m) * sat));
        int b = clamp((int) Math.round(m + (rgb[2] - m) * sat));
        int[] out = coolMuddyBrown(new int[]{r, g, b});
        int mx = Math.max(out[0], Math.max(out[1], out[2]));
        int mn = Math.min(out[0], Math.min(out[1], out[2]));
        double finalSat = mx == 0 ? 0 : (double) (mx - mn) / mx;
        // When saturation stays under 0.14, a fixed lift goes to blue or green if it dominates, or
        // otherwise 14 to red and 18 to blue, before a second cooling pass.
        if (finalSat < 0.14) {
            if (out[2] >= out[0] && out[2] >= out[1]) {
                out[2] = clamp(out[2] + 22);
            } else if (out[1] >= out[0]) {
                out[1] = clamp(out[1] + 22);
            } else {
                out[0] = clamp(out[0] + 14);
                out[2] = clamp(out[2] + 18);
            }
        }
        return coolMuddyBrown(out);
    }

    /** Interpolasi linear satu kanal warna dari rgb ke darkRgb. t=0→rgb, 1→darkRgb. */
    static int mix(int rgb, int darkRgb, double t) {
        // t is not limited to 0..1, so values outside that range extrapolate, but the result is
        // still clamped.
        return clamp((int) Math.round(rgb + (darkRgb - rgb) * t));
    }
}
