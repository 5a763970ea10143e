/*
 * Tests MemberPageActivity in its "chat", "password" and "tagihan" modes, chosen through the
 * "mode" extra. freshMember gives each test its own account on the shared server, so messages,
 * passwords and bills from one test cannot appear in another. The helpers collect the page's
 * EditTexts in layout order and count exact text matches, and the tests use these to check that
 * nothing is shown twice.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.ui.MemberPageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** MemberPageActivity's three modes, each for a fresh account on the shared replacement server. */
public class MemberTest extends AppTest {
    /**
     * Appended after the time-based part of each name, so names made within one run stay distinct
     * even if nanoTime % 100000 repeats.
     */
    private static int accounts;

    private static ApiClient freshMember(String name) throws Exception {
        // For example, name "chat", a nanoTime ending in 12345 and a counter of 0 give
        // "chat123450".
        String user = name + System.nanoTime() % 100000 + accounts++;
        // The account is registered through a demo session. loginAs with the new user then
        // replaces that session, so the page opens as the new member.
        ApiClient api = loginAs("demo", "demo123");
        call(cb -> {
            // put declares a checked JSONException, which the lambda cannot throw, so it is
            // rethrown unchecked.
            try { api.registerSubmit(new JSONObject().put("username", user).put("email", user + "@x.test").put("password", "lama123"), cb); }
            catch (Exception e) { throw new IllegalStateException(e); }
        });
        return loginAs(user, "lama123");
    }

    private static MemberPageActivity page(String mode) {
        return Robolectric.buildActivity(MemberPageActivity.class,
                new Intent(ctx(), MemberPageActivity.class).putExtra("mode", mode)).setup().get();
    }

    /**
     * Collects fields depth-first in child order. The password test relies on this and reads
     * indexes 0, 1 and 2 as the old, new and confirmation fields.
     */
    private static List<EditText> fields(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static int times(View v, String text) {
        // EditTexts are excluded, so typed text never counts as a shown message. Unlike find, the
        // match here is case-sensitive.
        if (v instanceof android.widget.TextView && !(v instanceof EditText)) return text.equals(((android.widget.TextView) v).getText().toString()) ? 1 : 0;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += times(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    @Test
    public void chatSendsAndPollsOnlyNewMessages() throws Exception {
        ApiClient api = freshMember("chat");
        MemberPageActivity chat = page("chat");
        View root = chat.getWindow().getDecorView();
        EditText input = fields(root, new ArrayList<>()).get(0);
        input.setText("Halo admin");
        find(root, "Kirim").performClick();
        waitFor(() -> times(root, "Halo admin") == 1);
        // The input field is cleared once the message has been sent.
        assertEquals("", input.getText().toString());
        // Sent from elsewhere: only the poll brings it, and it brings nothing already shown.
        call(cb -> {
            try { api.chatSend(new JSONObject().put("message", "Dari perangkat lain"), cb); }
            catch (Exception e) { throw new IllegalStateException(e); }
        });
        // This message is sent through the API, not the page, so only the page's polling can bring
        // it in.
        waitFor(() -> times(root, "Dari perangkat lain") == 1);
        // Still exactly one, which shows that the poll adds only messages not already on screen.
        assertEquals(1, times(root, "Halo admin"));
    }

    @Test
    public void passwordChangeChecksItsFieldsThenTheServer() throws Exception {
        freshMember("pw");
        String user = new com.lanlenix.app.data.TokenStore(ctx()).username();
        MemberPageActivity pw = page("password");
        View root = pw.getWindow().getDecorView();
        List<EditText> f = fields(root, new ArrayList<>());
        find(root, "Simpan").performClick();
        // Read without waiting, so empty fields are rejected before any request.
        assertEquals("Semua kolom wajib diisi", ShadowToast.getTextOfLatestToast());
        f.get(0).setText("salah99");
        f.get(1).setText("baru456");
        f.get(2).setText("baru457");
        find(root, "Simpan").performClick();
        // baru456 against baru457 is refused on the device before the server is asked.
        assertEquals("Konfirmasi password tidak sama", ShadowToast.getTextOfLatestToast());
        f.get(2).setText("baru456");
        find(root, "Simpan").performClick();
        // Only the server can judge the old password, so this toast is waited for.
        waitFor(() -> "Password lama salah".equals(ShadowToast.getTextOfLatestToast()));
        f.get(0).setText("lama123");
        find(root, "Simpan").performClick();
        waitFor(pw::isFinishing);
        // Logging in with the new password shows that the change reached the server.
        loginAs(user, "baru456");
        assertEquals(user, new com.lanlenix.app.data.TokenStore(ctx()).username());
    }

    @Test
    public void tagihanListsTheMembersBills() throws Exception {
        ApiClient api = freshMember("bill");
        View empty = page("tagihan").getWindow().getDecorView();
        waitFor(() -> shows(empty, "Belum ada tagihan"));

        call(cb -> {
            // Creates a "vip" order on channel "bca" through the API, while the page shows nothing
            // yet.
            try { api.checkoutCreate(new JSONObject().put("package_id", "vip").put("channel", "bca"), cb); }
            catch (Exception e) { throw new IllegalStateException(e); }
        });
        // A new page is started because the earlier one loaded its list when it opened.
        View root = page("tagihan").getWindow().getDecorView();
        waitFor(() -> shows(root, "Paket VIP"));
        assertTrue(find(root, "Paket VIP") != null && times(root, "Belum ada tagihan") == 0);
    }
}
