/*
 * Robolectric tests of the account flows that start from LoginActivity: registration through a
 * dialog form, the web registration page, and password reset through a chain of dialogs. Each next
 * dialog is found by waiting until the latest alert dialog changes, and fields are filled by tag
 * or by view id. Server replies are delivered while waitFor turns the main looper.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanlenix.app.ui.LoginActivity;
import com.lanlenix.app.ui.RegisterWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Waits until the latest dialog is non-null and differs from before. Passing the dialog just
     * handled makes each step wait for the one that follows it; null accepts any dialog.
     */
    private static AlertDialog nextDialog(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * An Integer is taken as a view id and anything else as a tag. The view found must be an
     * EditText, or the cast fails.
     */
    private static void fill(AlertDialog d, Object tagOrId, String text) {
        View root = d.getWindow().getDecorView();
        ((EditText) (tagOrId instanceof Integer ? root.findViewById((Integer) tagOrId) : root.findViewWithTag(tagOrId))).setText(text);
    }

    @Test
    public void registerFormFromServerConfigCreatesTheAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkRegister).performClick();
        AlertDialog form = nextDialog(null);
        // The toast is read at once, without waitFor, so an empty username has to be rejected
        // before any request is made.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Username wajib diisi", ShadowToast.getTextOfLatestToast());

        fill(form, "username", "pendatang");
        fill(form, "email", "baru@lanlenix.test");
        fill(form, "password", "rahasia1");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Pendaftaran berhasil, silakan masuk".equals(ShadowToast.getTextOfLatestToast()));
        // After success the login screen's username field holds the new name, and a login with the
        // chosen password then has to work.
        assertEquals("pendatang", ((EditText) login.findViewById(R.id.inputUsername)).getText().toString());
        loginAs("pendatang", "rahasia1");
        assertEquals("pendatang", new com.lanlenix.app.data.TokenStore(ctx()).username());
    }

    @Test
    public void registerWebPageOpensTheWebBase() {
        RegisterWebActivity a = Robolectric.buildActivity(RegisterWebActivity.class).setup().get();
        // findWeb searches the view tree depth-first and returns the first WebView it finds, or
        // null.
        WebView web = findWeb(a.getWindow().getDecorView());
        assertEquals(BuildConfig.WEB_BASE + "/register", shadowOf(web).getLastLoadedUrl());
    }

    static WebView findWeb(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void resetPasswordGoesThroughChannelChoiceAndEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.linkForgot).performClick();
        AlertDialog ask = nextDialog(null);
        ask.findViewById(R.id.btnForgotSend).performClick();
        assertEquals("Username, email atau nomor WA wajib diisi", ShadowToast.getTextOfLatestToast());
        fill(ask, R.id.inputForgot, "demo");
        ask.findViewById(R.id.btnForgotSend).performClick();

        AlertDialog channels = nextDialog(ask);
        // The first channel in the list has to lead to the email form.
        shadowOf(channels).clickOnItem(0);
        AlertDialog email = nextDialog(channels);
        // The email dialog reuses the inputForgot id, so filling by id reaches the field in the
        // new dialog.
        fill(email, R.id.inputForgot, "demo@lanlenix.test");
        email.findViewById(R.id.btnForgotSend).performClick();
        waitFor(() -> "Instruksi reset password dikirim lewat email".equals(ShadowToast.getTextOfLatestToast()));
    }
}
