/*
 * Registers this device for push messages with the backend. No push service is configured in this
 * build, so the device's push token is a per-install id kept in a preference file; sync sends it
 * with fcmRegister and unregister drops it on logout, so the next login registers a new one.
 */
package com.lanlenix.app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.TokenStore;

import org.json.JSONObject;

import java.util.UUID;

/** Pendaftaran token push device ke server. */
public final class PushRegistrar {
    private static final String PREF = "lanlenix_push";
    private static final String KEY_TOKEN = "token";
    private static SharedPreferences prefs;

    private PushRegistrar() {
    }

    public static void sync(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        new ApiClient(new TokenStore(ctx)).fcmRegister(token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) { }
            @Override public void onError(String message) { }
        });
    }

    public static void unregister() {
        if (prefs != null) prefs.edit().remove(KEY_TOKEN).apply();
    }
}
