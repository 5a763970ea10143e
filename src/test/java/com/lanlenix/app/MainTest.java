/*
 * Each test signs in through main(), which calls loginAs and then starts MainActivity, so the
 * activity opens with a saved session. profile() opens the account page from the bottom bar and
 * waits for the "VVIP" card, which means the packages have arrived. The tests then drive the
 * sidebar, the language buttons and LangStore, the admin web page, the update dialog and logout.
 * They check started intents, stored preferences and whether the server still accepts the old
 * token.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.data.LangStore;
import com.lanlenix.app.data.TokenStore;
import com.lanlenix.app.ui.AdminWebActivity;
import com.lanlenix.app.ui.CheckoutActivity;
import com.lanlenix.app.ui.LoginActivity;
import com.lanlenix.app.ui.MainActivity;
import com.lanlenix.app.ui.Th;
import com.lanlenix.app.ui.UpdateLaunchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The member's side of MainActivity: account page, theme, language, admin area, update, logout. */
public class MainTest extends AppTest {

    private MainActivity main(String user, String password) {
        loginAs(user, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View profile(MainActivity main) {
        main.findViewById(R.id.nav_profile).performClick();
        View root = main.findViewById(R.id.profileRoot);
        waitFor(() -> shows(root, "VVIP"));
        return root;
    }

    @Test
    public void profileShowsTheMemberAndPackagesThatOpenCheckout() {
        MainActivity main = main("demo", "demo123");
        View root = profile(main);
        assertTrue(shows(root, "demo") && shows(root, "Kode referral: DEMO01"));

        ((View) find(root, "VVIP").getParent()).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("vvip", buy.getStringExtra("package_id"));

        // This is the upgrade line built from variant "Plus", amount 135000 and label "3 Bulan".
        // Its click has to open checkout for "vip-plus" with duration "3m" and a label made from
        // the same parts.
        find(root, "Upgrade Plus — Rp 135.000 (3 Bulan)").performClick();
        Intent up = shadowOf(main).getNextStartedActivity();
        assertEquals("vip-plus", up.getStringExtra("package_id"));
        assertEquals("3m", up.getStringExtra("duration"));
        assertEquals("Paket Plus — Rp 135.000 (3 Bulan)", up.getStringExtra("up_label"));
    }

    @Test
    public void themeSwitchIsKeptAndRedrawsTheProfile() {
        MainActivity main = main("demo", "demo123");
        View root = profile(main);
        // Dark is the default, so the bold name starts white.
        assertEquals(0xFFFFFFFF, find(root, "demo").getCurrentTextColor());
        // The toggle stores light mode and rebuilds the page. The name's TextView is then looked
        // up again, because the old views were removed.
        main.findViewById(R.id.sideTheme).performClick();
        assertTrue(Th.isLight(ctx()));
        assertEquals(0xFF111827, find(main.findViewById(R.id.profileRoot), "demo").getCurrentTextColor());
        main.findViewById(R.id.sideTheme).performClick();
        assertFalse(Th.isLight(ctx()));
    }

    @Test
    public void languageSwitchIsKeptAndOnlyEnglishCountsAsEnglish() {
        MainActivity main = main("demo", "demo123");
        main.findViewById(R.id.btnLangEn).performClick();
        // init reads the stored value again, which shows the choice was saved and not only held in
        // memory.
        assertEquals("en", LangStore.get());
        LangStore.init(ctx());
        assertEquals("en", LangStore.get());

        // set normalises the code: "EN" becomes "en", while "fr" and null fall back to "id".
        LangStore.set(ctx(), "EN");
        assertEquals("en", LangStore.get());
        LangStore.set(ctx(), "fr");
        assertEquals("id", LangStore.get());
        LangStore.set(ctx(), null);
        assertEquals("id", LangStore.get());
    }

    @Test
    public void adminAreaIsForAdminsAndLoadsTheAdminPageWithTheToken() {
        // The visibility is read only after the account page has loaded, so it reflects the role
        // the server returned for this member.
        View member = main("demo", "demo123").findViewById(R.id.sideAdmin);
        // The view's context is the MainActivity that holds it.
        profile((MainActivity) member.getContext());
        assertEquals(View.GONE, member.getVisibility());

        MainActivity main = main("admin", "admin123");
        profile(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sideAdmin).getVisibility());
        main.findViewById(R.id.sideAdmin).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(AdminWebActivity.class.getName(), open.getComponent().getClassName());

        AdminWebActivity admin = Robolectric.buildActivity(AdminWebActivity.class, open).setup().get();
        android.webkit.WebView web = AccountTest.findWeb(admin.getWindow().getDecorView());
        assertEquals(BuildConfig.WEB_BASE + "/admin", shadowOf(web).getLastLoadedUrl());
        // The admin page is requested with the saved token as a Bearer Authorization header.
        assertEquals("Bearer " + new TokenStore(ctx()).token(), shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void newerAppVersionOffersTheUpdateAndUpdateLaunchOpensTheApk() throws Exception {
        // updateChecked is static, so the test sets it to false to make this start of the activity
        // run the update check.
        java.lang.reflect.Field checked = MainActivity.class.getDeclaredField("updateChecked");
        checked.setAccessible(true);
        checked.set(null, false);
        main("demo", "demo123");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text has to begin with the version offered by the server.
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Lanlenix v1.0.31 sudah tersedia."));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        String apk = "https://127.0.0.1/download/lanlenix.apk";
        // An https APK URL is passed on unchanged in an ACTION_VIEW intent.
        UpdateLaunchActivity launch = Robolectric.buildActivity(UpdateLaunchActivity.class,
                new Intent().putExtra(UpdateLaunchActivity.EXTRA_URL, apk)).setup().get();
        Intent view = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());

        // A plain http URL makes the activity finish; only isFinishing is checked here.
        UpdateLaunchActivity plain = Robolectric.buildActivity(UpdateLaunchActivity.class,
                new Intent().putExtra(UpdateLaunchActivity.EXTRA_URL, "http://127.0.0.1/a.apk")).setup().get();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionDropsPushTokenAndHistory() {
        MainActivity main = main("demo", "demo123");
        String token = new TokenStore(ctx()).token();
        android.content.SharedPreferences push = ctx().getSharedPreferences("lanlenix_push", 0);
        // The push token must exist first, so that its removal on logout is a real change.
        waitFor(() -> push.getString("token", null) != null);   // PushRegistrar.sync at start
        HistoryStore.Entry e = new HistoryStore.Entry();
        // Only platform and bookId are set, which is enough to create a history entry.
        e.platform = "drama"; e.bookId = "d1";
        new HistoryStore(ctx()).save(e);

        main.findViewById(R.id.btnLogout).performClick();
        // Logout finishes the activity only after its work runs through the looper, so the test
        // waits for that.
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new TokenStore(ctx()).isLoggedIn());
        assertNull(push.getString("token", null));
        assertTrue(new HistoryStore(ctx()).list().isEmpty());

        new TokenStore(ctx()).save(token, "demo");   // the old token no longer works on the server
        // call turns the rejected request into an object with an "error" key.
        assertTrue(call(cb -> new ApiClient(new TokenStore(ctx())).me(cb)).has("error"));
    }
}
