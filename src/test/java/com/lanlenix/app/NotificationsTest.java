/*
 * Drives the notifications screen for a logged-in demo user. It waits for three unread, then taps
 * the parent of the "Promo paket" title. It checks through the API that the server count drops to
 * two and pauses and resumes the activity to see the list show that. Last, the mark-read control
 * must bring up the all-read label.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.lanlenix.app.ui.NotificationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NotificationsTest extends AppTest {

    @Test
    public void listsNotificationsThenMarksOneAndAllRead() {
        com.lanlenix.app.data.ApiClient api = loginAs("demo", "demo123");
        ActivityController<NotificationsActivity> c = Robolectric.buildActivity(NotificationsActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        waitFor(() -> shows(root, "3 belum dibaca"));
        View promo = (View) find(root, "Promo paket").getParent();
        assertNotNull(find(root, "Episode baru"));

        promo.performClick();
        // The server's own unread field is polled instead of the screen, because the list only
        // reloads on resume, which follows.
        waitFor(() -> call(cb -> api.notifications(80, cb)).optInt("unread") == 2);
        c.pause().resume();   // back from the card: the list reloads
        waitFor(() -> shows(root, "2 belum dibaca"));

        find(root, "Tandai dibaca").performClick();
        waitFor(() -> shows(root, "Semua sudah dibaca"));
    }
}
