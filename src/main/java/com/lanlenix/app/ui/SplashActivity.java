/*
 * Shows the brand name with a gradient, then after 1.2 seconds opens the main screen if a login is
 * stored, or the login screen otherwise, and finishes itself. The open_notifications extra from
 * the launching intent is passed on only when the target is the main screen.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlenix.app.R;
import com.lanlenix.app.data.TokenStore;

/** Splash: nama brand gradien, ~1.2s, lalu ke Main atau Login. */
public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_MS = 1200;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Ui.gradientText((TextView) findViewById(R.id.txtSplashBrand));

        final TokenStore store = new TokenStore(this);
        handler.postDelayed(() -> {
            // Login state is read when the delay ends, not when the splash is created.
            Class<?> next = store.isLoggedIn() ? MainActivity.class : LoginActivity.class;
            Intent in = new Intent(SplashActivity.this, next);
            // Teruskan flag buka-notifikasi ke MainActivity.
            Intent launch = getIntent();
            if (launch != null && launch.getBooleanExtra("open_notifications", false) && next == MainActivity.class) {
                in.putExtra("open_notifications", true);
                // CLEAR_TOP with SINGLE_TOP lets a MainActivity already in the task receive the
                // extra through onNewIntent instead of a new copy being stacked on top.
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(in);
            // Finishing removes the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        // Back or a rotation during the delay drops the pending switch; a recreated splash posts
        // its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
