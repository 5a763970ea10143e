/*
 * Persists the login token and username in one preference file. The file is encrypted when the
 * master key and EncryptedSharedPreferences can be created; otherwise a plain private preference
 * file under a separate name is used.
 */
package com.lanlenix.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/** Simpan token + username terenkripsi (EncryptedSharedPreferences), dengan fallback ke SharedPreferences biasa. */
public class TokenStore {
    private static final String PREFS = "kin_secure_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USERNAME = "username";

    private final SharedPreferences prefs;

    public TokenStore(Context context) {
        SharedPreferences sp;
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            sp = EncryptedSharedPreferences.create(
                    context,
                    PREFS,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // The fallback uses a different file name, so values written to the encrypted file are
            // not visible here, and the reverse also holds.
            sp = context.getSharedPreferences(PREFS + "_fallback", Context.MODE_PRIVATE);
        }
        prefs = sp;
    }

    public void save(String token, String username) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USERNAME, username).apply();
    }

    public String token() {
        return prefs.getString(KEY_TOKEN, "");
    }

    public String username() {
        return prefs.getString(KEY_USERNAME, "");
    }

    /**
     * An empty string, not null, means no token. This checks only that a token is present, not
     * that the server still accepts it.
     */
    public boolean isLoggedIn() {
        String t = token();
        return t != null && !t.isEmpty();
    }

    public void clear() {
        // Removes both token and username; apply writes them out asynchronously.
        prefs.edit().clear().apply();
    }
}
