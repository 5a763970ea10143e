/*
 * Hands an APK download URL to a browser and then ends the whole app after a short delay. onCreate
 * reads the URL from EXTRA_URL and calls scheduleClose on success; otherwise it just finishes.
 * Both helpers are static, so other activities can open a link and close the task the same way.
 */
package com.lanlenix.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Activity singkat yang membuka URL unduhan APK di browser, lalu menutup seluruh task
 * (finishAffinity + killProcess).
 */
public class UpdateLaunchActivity extends Activity {

    public static final String EXTRA_URL = "update_apk_url";
    /** Jeda supaya intent VIEW sempat dikirim ke browser sebelum proses dihentikan. */
    public static final long CLOSE_DELAY_MS = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        if (openInBrowser(this, url)) {
            scheduleClose(this);
        } else {
            finish(); // tak ada browser / URL invalid → batal
        }
    }

    /**
     * Buka unduhan di browser. Hanya URL https yang diterima.
     */
    public static boolean openInBrowser(Activity act, String url) {
        if (url == null || !url.startsWith("https://")) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the browser outside this app's task, which scheduleClose later
            // finishes.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Exception e) {
            // Any exception, such as no app handling the VIEW intent, is reported as false.
            return false;
        }
    }

    /**
     * Tutup task app setelah {@link #CLOSE_DELAY_MS}: finishAffinity menutup semua activity di task,
     * lalu proses dihentikan.
     */
    public static void scheduleClose(final Activity act) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { act.finishAffinity(); } catch (Exception ignored) {}
            // Kills this process after the task's activities are finished; System.exit runs only
            // if the process is still alive at that point.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, CLOSE_DELAY_MS);
    }
}
