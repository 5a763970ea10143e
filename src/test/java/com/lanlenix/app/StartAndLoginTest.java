/*
 * Covers app entry. The splash shows its brand, then goes to login with no stored token or to main
 * once TokenStore holds one. Login is then checked in order: empty fields are caught with a toast,
 * a wrong password is rejected without storing a token, and the right one stores demo's session
 * and opens main.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlenix.app.data.TokenStore;
import com.lanlenix.app.ui.LoginActivity;
import com.lanlenix.app.ui.MainActivity;
import com.lanlenix.app.ui.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartAndLoginTest extends AppTest {

    @Test
    public void splashShowsBrandThenLoginWithoutTokenAndMainWithToken() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Lanlenix", ((TextView) splash.findViewById(R.id.txtSplashBrand)).getText().toString());
        // 1300 ms of main-looper time lets the splash's delayed navigation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // A token is saved directly, with no server call, so the second splash finds a session.
        new TokenStore(ctx()).save("t", "demo");
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksFieldsThenServerPasswordThenOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.chkAge).performClick();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Username dan password wajib diisi", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.inputUsername)).setText("demo");
        ((EditText) login.findViewById(R.id.inputPassword)).setText("salah");
        login.findViewById(R.id.btnLogin).performClick();
        // The check runs against the server, so the test waits for the error toast and no token
        // may be stored.
        waitFor(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new TokenStore(ctx()).isLoggedIn());

        ((EditText) login.findViewById(R.id.inputPassword)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // On success the login screen finishes itself after starting main, and the token and
        // username are saved.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new TokenStore(ctx()).isLoggedIn());
        assertEquals("demo", new TokenStore(ctx()).username());
    }
}
