package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.ui.CheckoutActivity;
import com.lanlenix.app.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PlayerTest extends AppTest {

    private PlayerActivity play(String platform, String book, int ep) {
        loginAs("demo", "demo123");
        Intent i = new Intent(ctx(), PlayerActivity.class).putExtra("platform", platform).putExtra("book_id", book)
                .putExtra("episode", ep).putExtra("title", "Pewaris Rahasia");
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    private static String playing(PlayerActivity a) {
        MediaItem m = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem();
        return m == null ? "" : m.localConfiguration.uri.toString();
    }

    /** Holds the episode where it is: silence ends fast here, and its end moves on by itself. */
    private static void pause(PlayerActivity a) {
        ((PlayerView) a.findViewById(R.id.playerView)).getPlayer().pause();
    }

    private static View shareRow(PlayerActivity a, String label) {
        ViewGroup rows = a.findViewById(R.id.shareOptions);
        for (int i = 0; i < rows.getChildCount(); i++) if (shows(rows.getChildAt(i), label)) return rows.getChildAt(i);
        throw new AssertionError(label);
    }

    @Test
    public void playsTheStreamThenEpisodeSheetAndNextEpisodeAreSavedInHistory() {
        PlayerActivity p = play("drama", "d2", 1);
        waitFor(() -> playing(p).contains("/stream-mp4?book=d2&ep=1&expires="));
        assertTrue(playing(p).startsWith(BuildConfig.API_BASE));
        pause(p);

        waitFor(() -> count(p, R.id.recyclerEpisodeGrid) == 4);        // the detail's episode list
        p.findViewById(R.id.btnEpisodes).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.episodeDrawer).getVisibility());
        p.findViewById(R.id.btnCloseEpisode).performClick();

        java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((PlayerView) p.findViewById(R.id.playerView)).getPlayer().addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem m, int reason) { if (m != null) played.add(m.localConfiguration.uri.toString()); }
        });
        p.findViewById(R.id.btnNext).performClick();
        waitFor(() -> !played.isEmpty());
        assertTrue(played.get(0).contains("ep=2&"));
        waitFor(() -> new HistoryStore(ctx()).get("drama", "d2").episode >= 2);
    }

    @Test
    public void shareSendsTheEpisodeAndDownloadSavesItToMediaStore() {
        Downloads store = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        PlayerActivity p = play("drama", "d2", 1);
        waitFor(() -> !playing(p).isEmpty());
        pause(p);

        p.findViewById(R.id.btnShare).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.shareDrawer).getVisibility());
        shareRow(p, "Bagikan lewat aplikasi…").performClick();
        Intent chooser = shadowOf(p).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Pewaris Rahasia"));

        p.findViewById(R.id.btnShare).performClick();
        shareRow(p, "Unduh offline").performClick();
        waitFor(() -> ShadowToast.showedToast("Video tersimpan: Unduhan/Lanlenix/lanlenix-d2-ep1.mp4"));
        assertTrue(store.file.length() > 1000);
    }

    @Test
    public void lockedEpisodeOpensCheckout() {
        PlayerActivity p = play("drama", "d1", 5);
        waitFor(p::isFinishing);
        Intent pay = shadowOf(p).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("drama", pay.getStringExtra("cat"));
    }

    /** The device's Downloads collection: one file per test. */
    public static class Downloads extends ContentProvider {
        File file;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            file = new File(getContext().getCacheDir(), v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return "video/mp4"; }
    }
}
