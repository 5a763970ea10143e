/*
 * Holds the content language in a volatile static that ApiClient reads through get() without a
 * Context. init loads it from SharedPreferences, and set updates memory and storage together.
 */
package com.lanlenix.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferensi bahasa konten (Indonesia / English). */
public final class LangStore {
    public static final String ID = "id";
    public static final String EN = "en";
    private static final String PREFS = "kin_lang_prefs";
    private static final String KEY = "content_lang";

    /**
     * Stays "id" until init or set runs.
     */
    private static volatile String current = ID;

    private LangStore() {}

    /** Muat preferensi tersimpan. */
    public static void init(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        current = normalize(p.getString(KEY, ID));
    }

    public static String get() { return current; }

    public static void set(Context ctx, String lang) {
        current = normalize(lang);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString(KEY, current).apply();
    }

    private static String normalize(String lang) {
        // Only "en", in any case, maps to EN; anything else, including null, becomes ID.
        return EN.equalsIgnoreCase(lang) ? EN : ID;
    }
}
