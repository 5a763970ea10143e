/*
 * Exercises the player screen with the demo login: stream playback and history, a stale answer for
 * an expired cached address, sharing and offline download, and the move to checkout for a locked
 * episode. The play helper builds the activity in stages so a pausing listener is attached before
 * it starts, and playing reads the current item's URI, which several waits poll. Downloads is
 * registered under the MediaStore authority and keeps the one file the saver writes.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.data.LangStore;
import com.lanlenix.app.data.ResponseCache;
import com.lanlenix.app.data.TokenStore;
import com.lanlenix.app.data.VideoSaver;
import com.lanlenix.app.ui.CheckoutActivity;
import com.lanlenix.app.ui.PlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PlayerTest extends AppTest {

    /**
     * Logs in, opens the player for the given platform, book and episode with a fixed title, and
     * returns it resumed and visible.
     */
    private PlayerActivity play(String platform, String book, int ep) {
        loginAs("demo", "demo123");
        Intent i = new Intent(ctx(), PlayerActivity.class).putExtra("platform", platform).putExtra("book_id", book)
                .putExtra("episode", ep).putExtra("title", "Pewaris Rahasia");
        // Only create runs at first, so the player can be paused and given its listener before
        // start and resume run.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, i).create();
        // Holds each episode where it starts: silence ends at once here, and its end moves on by itself.
        Player player = ((PlayerView) c.get().findViewById(R.id.playerView)).getPlayer();
        player.pause();
        player.addListener(new Player.Listener() {
            // Whenever play-when-ready turns true the player is paused again, so playback never
            // moves past the item that was loaded.
            @Override public void onPlayWhenReadyChanged(boolean play, int reason) { if (play) player.pause(); }
        });
        return c.start().postCreate(null).resume().visible().get();
    }

    private static String playing(PlayerActivity a) {
        MediaItem m = ((PlayerView) a.findViewById(R.id.playerView)).getPlayer().getCurrentMediaItem();
        // Gives an empty string instead of null when no item is loaded, so callers can use
        // contains and isEmpty directly.
        return m == null ? "" : m.localConfiguration.uri.toString();
    }

    private static View shareRow(PlayerActivity a, String label) {
        ViewGroup rows = a.findViewById(R.id.shareOptions);
        // Returns the first direct child of the share options whose content shows the label; if
        // none does, it throws AssertionError carrying the label, so a missing option fails with
        // its text.
        for (int i = 0; i < rows.getChildCount(); i++) if (shows(rows.getChildAt(i), label)) return rows.getChildAt(i);
        throw new AssertionError(label);
    }

    @Test
    public void playsTheStreamThenEpisodeSheetAndNextEpisodeAreSavedInHistory() {
        PlayerActivity p = play("drama", "d2", 1);
        // The stream address carries book, episode and an expires parameter.
        waitFor(() -> playing(p).contains("/stream-mp4?book=d2&ep=1&expires="));
        // The address must sit on the app's own API base.
        assertTrue(playing(p).startsWith(BuildConfig.API_BASE));

        waitFor(() -> count(p, R.id.recyclerEpisodeGrid) == 4);        // the detail's episode list
        p.findViewById(R.id.btnEpisodes).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.episodeDrawer).getVisibility());
        p.findViewById(R.id.btnCloseEpisode).performClick();

        // A concurrent list lets the listener append while the waiting lambda reads it, with no
        // locking.
        java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((PlayerView) p.findViewById(R.id.playerView)).getPlayer().addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem m, int reason) { if (m != null) played.add(m.localConfiguration.uri.toString()); }
        });
        p.findViewById(R.id.btnNext).performClick();
        waitFor(() -> !played.isEmpty());
        // The trailing "&" keeps "ep=2&" from matching an address for episode 20.
        assertTrue(played.get(0).contains("ep=2&"));
        // History is written separately from playback, so this waits until the saved episode for
        // drama/d2 reaches at least 2.
        waitFor(() -> new HistoryStore(ctx()).get("drama", "d2").episode >= 2);
    }

    @Test
    public void episodePickedWhileAnExpiredCachedStreamIsFetchedAgainKeepsPlaying() throws Exception {
        PlayerActivity p = play("drama", "d2", 4);                          // the last episode: its end moves nowhere
        waitFor(() -> playing(p).contains("ep=4&"));
        waitFor(() -> count(p, R.id.recyclerEpisodeGrid) == 4);
        // Episode 1's cached answer holds a stream address that has run out.
        String ep1 = ResponseCache.key(new TokenStore(ctx()).username(), "/api/mobile/video/1?cat=drama&book=d2&lang=" + LangStore.get());
        ResponseCache.put(ep1, new JSONObject().put("video_url", BuildConfig.API_BASE + "/stream-mp4?book=d2&ep=1&expires=1"));
        RecyclerView grid = p.findViewById(R.id.recyclerEpisodeGrid);
        tapEpisode(grid, 1);
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        Player player = ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
        // One message at a time, up to the player error that clears the player and asks again.
        for (long end = System.currentTimeMillis() + 15000; (player.getPlayerError() == null || !playing(p).isEmpty()) && System.currentTimeMillis() < end; ) {
            // Main-looper tasks run one at a time, so the loop stops as soon as the error has
            // cleared the item and before any later message is handled. When the queue is empty,
            // the fake clock moves on 10 ms and the thread sleeps so background work can post.
            // Real time limits the loop to 15 s.
            if (!main.isIdle()) main.runOneTask();
            else { ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(10)); Thread.sleep(1); }
        }
        // Both conditions must hold: the error is set and no item is loaded.
        assertTrue(player.getPlayerError() != null && playing(p).isEmpty());
        java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        player.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem m, int reason) { if (m != null) played.add(m.localConfiguration.uri.toString()); }
        });
        // Episode 4 is picked while the request for episode 1 is still open.
        tapEpisode(grid, 4);                                               // before the fresh address comes back
        // Waits until an episode 1 entry is in the cache and episode 4 is the loaded item.
        waitFor(() -> ResponseCache.get(ep1) != null && playing(p).contains("ep=4&"));
        Thread.sleep(200);                                                 // episode 1's answer is posted just after it is cached
        // Every pending main-looper message then runs, episode 1's answer included, so the checks
        // below see its effect.
        main.idle();
        assertTrue(played.stream().noneMatch(u -> u.contains("ep=1&")));   // episode 1's late answer is dropped
        assertTrue(playing(p).contains("ep=4&"));
    }

    /**
     * Creates and binds a holder for one cell straight through the adapter and clicks it, without
     * relying on laid-out children. ep is 1-based, so ep 4 binds position 3. The cast is unchecked
     * because getAdapter returns a wildcard type.
     */
    @SuppressWarnings("unchecked")
    private static void tapEpisode(RecyclerView grid, int ep) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> cells = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        RecyclerView.ViewHolder cell = cells.createViewHolder(grid, 0);
        cells.bindViewHolder(cell, ep - 1);
        cell.itemView.performClick();
    }

    @Test
    public void shareSendsTheEpisodeAndDownloadSavesItToMediaStore() throws Exception {
        // The provider is registered under the MediaStore authority, so the saver's inserts and
        // file opens reach the test's Downloads.
        Downloads store = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        PlayerActivity p = play("drama", "d2", 1);
        waitFor(() -> !playing(p).isEmpty());

        p.findViewById(R.id.btnShare).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.shareDrawer).getVisibility());
        shareRow(p, "Bagikan lewat aplikasi…").performClick();
        // The chooser intent carries the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Pewaris Rahasia"));

        // The share sheet is opened again before the download option is tapped.
        p.findViewById(R.id.btnShare).performClick();
        shareRow(p, "Unduh offline").performClick();
        waitFor(() -> ShadowToast.showedToast("Video tersimpan: Unduhan/Lanlenix/lanlenix-d2-ep1.mp4"));
        // More than 1000 bytes written shows that real video data reached the provider's file.
        assertTrue(store.file.length() > 1000);

        // A stream that turns out to be a playlist is refused, whatever the case of its type.
        com.sun.net.httpserver.HttpServer hls = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        hls.createContext("/", x -> {
            // The body starts with the playlist marker and repeats 80 segment entries. Its
            // mixed-case content type checks that the type is compared without regard to case.
            byte[] body = ("#EXTM3U\n" + "#EXTINF:10,\nsegment.ts\n".repeat(80)).getBytes();
            x.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegURL");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        hls.start();
        // Resetting the file means that any new insert would show up as a non-null file.
        store.file = null;
        VideoSaver.download(p, "http://127.0.0.1:" + hls.getAddress().getPort() + "/ep1", "lanlenix-d2-ep1.mp4", null);
        waitFor(() -> ShadowToast.showedToast("Unduh video gagal: format video tidak bisa diunduh"));
        hls.stop(0);
        // No file was created, so the refused playlist never got as far as an insert.
        assertNull(store.file);
    }

    @Test
    public void lockedEpisodeOpensCheckout() {
        // Episode 5 of d1 is expected to be locked; the activity must finish and start checkout.
        PlayerActivity p = play("drama", "d1", 5);
        waitFor(p::isFinishing);
        Intent pay = shadowOf(p).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), pay.getComponent().getClassName());
        // The platform passed to the player is forwarded to checkout as the "cat" extra.
        assertEquals("drama", pay.getStringExtra("cat"));
    }

    /** The device's Downloads collection: one file per test. */
    public static class Downloads extends ContentProvider {
        /**
         * Null until insert runs; openFile then reads and writes this same file.
         */
        File file;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Each insert names the file after the display name in the cache directory and
            // replaces any earlier one. The returned URI has "1" appended to the collection URI.
            file = new File(getContext().getCacheDir(), v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The caller's mode string, such as "w", is turned into open flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return "video/mp4"; }
    }
}
