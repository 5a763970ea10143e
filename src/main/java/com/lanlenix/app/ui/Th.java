/*
 * Theme helpers: colour lookup for views built in code, and the light/dark choice that the account
 * page and sidebar follow, kept in a preference file.
 */
package com.lanlenix.app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.core.content.ContextCompat;

/** Warna tema + pilihan terang/gelap untuk halaman Akun. */
public final class Th {
    private static final String PREF = "lanlenix_theme";
    private static final String KEY_LIGHT = "light";

    private Th() {
    }

    public static int c(Context ctx, int colorRes) {
        return ContextCompat.getColor(ctx, colorRes);
    }

    public static boolean isLight(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_LIGHT, false);
    }

    /** Simpan pilihan; pemanggil menerapkan warnanya sendiri. */
    public static void setLight(Activity a, boolean light) {
        a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_LIGHT, light).apply();
    }
}
