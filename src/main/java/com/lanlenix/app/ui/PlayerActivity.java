/*
 * Runs a full-screen episode player. It reads the series, platform and starting episode from the
 * launching intent, fetches the episode list and each episode's stream description from ApiClient,
 * and feeds the chosen URL into one ExoPlayer whose requests go through OkHttp with fixed referrer
 * headers. Position is written to HistoryStore on episode switches, on stop and every five
 * seconds, and read back to resume. The next button, vertical flings, the episode grid and
 * end-of-episode auto-advance all reach playEpisode, where a request counter discards stale
 * answers. Around playback it manages a poster, a sampled ambient colour, orientation and
 * fullscreen, share and download sheets, and a delayed prefetch of the next episode.
 */
package com.lanlenix.app.ui;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.data.ResponseCache;
import com.lanlenix.app.data.TokenStore;
import com.lanlenix.app.data.VideoSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private ProgressBar progress;
    private TextView txtEpisode;
    private TextView txtEpBadge;

    private View overlay;
    private View episodeDrawer;
    private View shareDrawer;
    private LinearLayout shareOptions;
    /**
     * Empty until the detail response supplies a page link; while empty, resolveShareUrl builds a
     * path from platform, book and episode.
     */
    private String shareUrl = "";
    /**
     * Default title; saveEntry stores an empty title while this default is still in place, so
     * history never records it as a real title.
     */
    private String titleText = "Lanlenix";
    /**
     * URL most recently handed to the player. It is emptied at the start of playEpisode and set
     * again in startPlayback, and saveProgress writes nothing while it is empty.
     */
    private String lastVideoUrl = "";
    /**
     * Alternative progressive stream from the video response; onPlayerError tries it once and then
     * clears it, and downloadCurrent prefers it over the playing URL.
     */
    private String mp4Fallback = "";
    private static final int BRAND_RED = 0xFFDC2626;

    private ImageView btnFullscreen;
    /**
     * Set from the first non-zero video size; it gates the fullscreen button, sensor rotation and
     * the choice between fit and zoom scaling.
     */
    private boolean videoLandscape = false;
    private boolean fullscreenOn = false;
    /**
     * Non-null only while waiting for the device to be held upright after leaving fullscreen.
     */
    private OrientationEventListener portraitWatcher;
    /**
     * Last state sent to the insets controller, so repeated calls with the same value skip the
     * controller; cleared on focus loss so the bars are hidden again on return.
     */
    private boolean immersiveApplied = false;

    private ApiClient api;
    private HistoryStore history;
    private DefaultTrackSelector trackSelector;

    private String platform;
    private String bookId;
    /**
     * Episode currently loading or playing; only playEpisode changes it, and async callbacks
     * compare against it to drop answers for an episode the user has already left.
     */
    private int currentEp = 1;

    /**
     * Interval between ambient frame samples while the loop runs; the first sample comes 700 ms
     * after the loop starts.
     */
    private static final long AMBIENT_EVERY_MS = 2800L;
    /**
     * How long the same episode must be playing before the next episode is prefetched.
     */
    private static final long WARM_NEXT_DELAY_MS = 3000L;

    private View ambientGlow;

    /**
     * Main-thread handler that carries every delayed task here: save tick, ambient loop, prefetch,
     * deferred end handling and PixelCopy callbacks. onDestroy clears all of them in one call.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private TextView txtTitleTop, txtAudioBadge;
    private View btnNext;

    private String imageUrl = "";
    private String accent = "";
    /**
     * True when the last video response carried the cache marker; a playback error then triggers
     * one fresh fetch before the fallback path is tried.
     */
    private boolean urlFromCache = false;

    /**
     * Two-row menu showing the current quality label and speed; picking a row opens the matching
     * submenu. Speed shows as normal if the player cannot be read.
     */
    private void showSettingsMenu() {
        if (dead()) return;
        float speed = 1f;
        try { speed = player.getPlaybackParameters().speed; } catch (Throwable ignored) {}
        String[] items = new String[] {
                "Kualitas: " + qualityLabel,
                "Kecepatan: " + fmtSpeed(speed)
        };
        new AlertDialog.Builder(this)
                .setTitle("Pengaturan")
                .setItems(items, (d, i) -> {
                    if (i == 0) showQualityMenu();
                    else showSpeedMenu();
                })
                .show();
    }

    /**
     * Formats a speed for menus: within 0.01 of 1 it returns the normal label, otherwise the float
     * text with a trailing .0 removed plus x, so 2.0 gives 2x, 0.75 gives 0.75x and 1.25 gives
     * 1.25x.
     */
    private String fmtSpeed(float s) {
        if (Math.abs(s - 1.0f) < 0.01f) return "Normal";
        String t = String.valueOf(s);
        if (t.endsWith(".0")) t = t.substring(0, t.length() - 2);
        return t + "x";
    }

    private void showSpeedMenu() {
        if (dead()) return;
        // Fixed speed steps; the dialog index maps straight back into this array, so labels and
        // values must stay in the same order.
        final float[] speeds = new float[]{0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        final String[] labels = new String[speeds.length];
        for (int i = 0; i < speeds.length; i++) labels[i] = fmtSpeed(speeds[i]);
        new AlertDialog.Builder(this)
                .setTitle("Kecepatan")
                .setItems(labels, (d, i) -> {
                    if (dead()) return;
                    // Playback speed belongs to the player rather than the media item, and
                    // startPlayback does not reset it, so the choice carries over to later
                    // episodes.
                    try { player.setPlaybackSpeed(speeds[i]); }
                    catch (Throwable ignored) {}
                })
                .show();
    }

    /**
     * Builds parallel lists where index 0 is Auto with no group, and each later index pairs a
     * label, its track group and the track's index within that group. heights holds the same
     * entries shifted down by one, with no Auto slot.
     */
    private void showQualityMenu() {
        if (dead()) return;
        List<String> labels = new ArrayList<>();
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> idxs = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();

        labels.add("Auto"); groups.add(null); idxs.add(-1);
        try {
            for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                if (g.getType() != C.TRACK_TYPE_VIDEO) continue;
                for (int i = 0; i < g.length; i++) {
                    if (!g.isTrackSupported(i)) continue;
                    Format f = g.getTrackFormat(i);
                    // Uses the shorter side so portrait and landscape encodes get the usual label:
                    // a 1080x1920 track and a 1920x1080 track both become 1080p. If either side is
                    // zero it falls back to the height.
                    int shortSide = Math.min(f.height, f.width) > 0
                            ? Math.min(f.height, f.width) : f.height;
                    // Skips unknown sizes and sizes already listed, so two bitrates at 720 appear
                    // once and the first one found is the one a pick will pin.
                    if (shortSide <= 0 || heights.contains(shortSide)) continue;
                    heights.add(shortSide);
                    labels.add(shortSide + "p");
                    groups.add(g);
                    idxs.add(i);
                }
            }
        } catch (Throwable ignored) {}

        // Highest resolution first, "Auto" stays on top.
        for (int i = 1; i < labels.size(); i++) {
            for (int j = i + 1; j < labels.size(); j++) {
                // heights index k-1 belongs to labels index k, which is why the comparison and the
                // heights swap use i-1 and j-1 while the other three lists swap i and j. Example:
                // heights 480, 1080, 720 end as 1080, 720, 480, with labels Auto, 1080p, 720p,
                // 480p.
                if (heights.get(j - 1) > heights.get(i - 1)) {
                    java.util.Collections.swap(labels, i, j);
                    java.util.Collections.swap(groups, i, j);
                    java.util.Collections.swap(idxs, i, j);
                    java.util.Collections.swap(heights, i - 1, j - 1);
                }
            }
        }

        // With a single real size the menu would only repeat what Auto already plays, so that
        // entry is dropped from the three lists the dialog reads and only Auto remains.
        if (labels.size() == 2) {
            labels.remove(1);
            groups.remove(1);
            idxs.remove(1);
        }

        // Highlights the entry matching the stored label, or Auto when that label is no longer
        // offered, for example after a new episode with different sizes.
        int checked = Math.max(0, labels.indexOf(qualityLabel));
        new AlertDialog.Builder(this)
                .setTitle("Kualitas")
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dlg, i) -> {
                            dlg.dismiss();
                            if (dead()) return;
                            try {
                                // Auto clears any fixed video override so adaptive selection
                                // resumes; a specific row pins that single track of its group as
                                // the override.
                                if (i == 0 || groups.get(i) == null) {
                                    player.setTrackSelectionParameters(
                                            player.getTrackSelectionParameters().buildUpon()
                                                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                                    .build());
                                    qualityLabel = "Auto";
                                } else {
                                    Tracks.Group g = groups.get(i);
                                    player.setTrackSelectionParameters(
                                            player.getTrackSelectionParameters().buildUpon()
                                                    .setOverrideForType(new TrackSelectionOverride(
                                                            g.getMediaTrackGroup(), idxs.get(i)))
                                                    .build());
                                    qualityLabel = labels.get(i);
                                }
                            } catch (Throwable e) {
                                Toast.makeText(this, "Gagal ganti kualitas", Toast.LENGTH_SHORT).show();
                            }
                        })
                .show();
    }

    /**
     * True when any group of the given type has at least one track; whether the device supports
     * the tracks is not checked here.
     */
    private static boolean containsType(Tracks tracks, int type) {
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() == type && g.length > 0) return true;
        }
        return false;
    }

    /**
     * Creates the centered badge lazily in the player's overlay frame the first time it must be
     * shown; a hide request before that creates nothing.
     */
    private void showAudioBadge(boolean show) {
        try {
            android.widget.FrameLayout overlay = playerView.getOverlayFrameLayout();
            if (overlay == null) return;
            if (txtAudioBadge == null) {
                if (!show) return;
                txtAudioBadge = new TextView(this);
                txtAudioBadge.setText("♪  Audio");
                txtAudioBadge.setTextColor(0xFFFFFFFF);
                txtAudioBadge.setTextSize(18f);
                txtAudioBadge.setPadding(dp(18), dp(8), dp(18), dp(8));
                txtAudioBadge.setBackgroundColor(0xB3000000);
                android.widget.FrameLayout.LayoutParams lp =
                        new android.widget.FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER);
                overlay.addView(txtAudioBadge, lp);
            }
            txtAudioBadge.setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }

    private boolean muted = false;
    private String qualityLabel = "Auto";

    /**
     * Whether the current item was started with the HLS MIME type; startPlayback also uses it to
     * rule out DASH.
     */
    private boolean lastIsHls = false;

    // Prefetches the next episode's stream once the current one is playing steadily.
    private final Runnable warmNextRunnable = new Runnable() {
        @Override public void run() {
            try {
                // Captures the episode this run was armed for and bails out if the user has since
                // moved on, an auto-advance is in flight, or the loading spinner is still up.
                int watched = warmScheduledEp;
                if (dead()) return;
                if (watched != currentEp) return;
                if (advancing) return;
                if (player == null) return;

                if (progress != null
                        && progress.getVisibility() == View.VISIBLE) return;
                // A paused player clears the marker so the next play event can arm a fresh attempt
                // for this same episode.
                if (!player.isPlaying()) { warmScheduledEp = -1; return; }
                int nextEp = nextEpisodeNumber();
                if (nextEp <= 0 || nextEp == currentEp) return;
                // prewarmVideo reports whether it started anything; the result is only logged.
                boolean started = api.prewarmVideo(platform, bookId, nextEp);
                Log.i("LanlenixWarm", "prewarm ep=" + nextEp
                        + " from=" + watched + " started=" + started);
            } catch (Throwable ignored) {}
        }
    };

    /**
     * Episode numbers from the detail response in server order, or 1..N built when no list came
     * back; empty until that response arrives.
     */
    private final List<Integer> episodes = new ArrayList<>();

    /**
     * Incremented for each playEpisode and refetchStreamFresh request; a callback whose captured
     * value no longer matches belongs to a superseded request.
     */
    private int videoReqSeq = 0;

    @Override
    protected void onCreate(Bundle b) {
        // Night mode must be set on the delegate before super.onCreate so the first inflation
        // already uses dark resources.
        getDelegate().setLocalNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(b);
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.playerView);
        progress = findViewById(R.id.progress);
        txtEpisode = findViewById(R.id.txtEpisode);
        txtEpBadge = findViewById(R.id.txtEpBadge);

        overlay = findViewById(R.id.playerSheetOverlay);
        episodeDrawer = findViewById(R.id.episodeDrawer);
        shareDrawer = findViewById(R.id.shareDrawer);
        shareOptions = findViewById(R.id.shareOptions);

        // Extras from the launching intent; episode defaults to 1, and title, image, accent and
        // label keep their field defaults when absent or, for the title, empty.
        platform = getIntent().getStringExtra("platform");
        bookId = getIntent().getStringExtra("book_id");
        currentEp = getIntent().getIntExtra("episode", 1);
        String ttl = getIntent().getStringExtra("title");
        if (ttl != null && !ttl.isEmpty()) titleText = ttl;
        String img = getIntent().getStringExtra("image");
        if (img != null) imageUrl = img;
        String acc = getIntent().getStringExtra("accent");
        if (acc != null) accent = acc;
        String lbl = getIntent().getStringExtra("label");
        if (lbl != null) label = lbl;
        history = new HistoryStore(this);

        txtTitleTop = findViewById(R.id.txtTitleTop);
        btnNext = findViewById(R.id.btnNext);
        ambientGlow = findViewById(R.id.ambientGlow);
        txtTitleTop.setText(titleText);
        btnNext.setOnClickListener(v -> nextEpisode());

        api = new ApiClient(new TokenStore(this));

        // HTTP client used only for media: 20 s connect and 40 s read timeouts, retries on
        // connection failure, and redirects followed, including between http and https.
        OkHttpClient okHttp = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        // Every media request, segments included, carries this user agent and the fixed Referer
        // and Origin headers.
        OkHttpDataSource.Factory http =
                new OkHttpDataSource.Factory(okHttp)
                        .setUserAgent(ApiClient.USER_AGENT)
                        .setDefaultRequestProperties(Map.of(
                                "Referer", "https://stream.example/",
                                "Origin", "https://stream.example"));

        trackSelector = new DefaultTrackSelector(this);

        // The true second argument hands audio focus handling to the player, and noisy-audio
        // handling pauses playback when output leaves the headphones.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .setTrackSelector(trackSelector)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build();

        playerView.setPlayer(player);
        // Zoom crops to fill the screen, which suits vertical video; onVideoSizeChanged switches
        // to fit for landscape sources.
        playerView.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnEpisodes).setOnClickListener(v -> openEpisodeSheet());
        findViewById(R.id.btnShare).setOnClickListener(v -> openShareSheet());
        imgMute = findViewById(R.id.imgMute);
        txtMute = findViewById(R.id.txtMute);
        findViewById(R.id.btnMute).setOnClickListener(v -> toggleMute());
        imgPlatformLogo = findViewById(R.id.imgPlatformLogo);
        txtPlatformInitial = findViewById(R.id.txtPlatformInitial);
        txtPlatformName = findViewById(R.id.txtPlatformName);
        findViewById(R.id.btnPlatform).setOnClickListener(v -> openPlatformPage());
        setupPlatformBadge();

        // setupFullscreenButton inserts its button beside the settings control that
        // setupControllerChrome has just configured, and setupPoster needs the player view's
        // overlay frame.
        setupControllerChrome();
        setupFullscreenButton();
        setupPoster();

        // Gives the poster 400 ms to produce an initial ambient colour, unless a frame sample has
        // already supplied one.
        ticker.postDelayed(() -> {
            if (!dead() && ambDisplay == null) samplePosterAmbient();
        }, 400);
        setupSwipe();

        findViewById(R.id.btnCloseEpisode).setOnClickListener(v -> closeSheets());
        findViewById(R.id.btnCloseShare).setOnClickListener(v -> closeSheets());
        overlay.setOnClickListener(v -> closeSheets());

        RecyclerView epGrid = findViewById(R.id.recyclerEpisodeGrid);
        // Tapping a grid cell closes the sheet and plays that episode directly, without the slide
        // animation.
        epAdapter = new EpisodeGridAdapter(ep -> {
            closeSheets();
            playEpisode(ep);
        });
        epGrid.setLayoutManager(new GridLayoutManager(this, 6));
        epGrid.setAdapter(epAdapter);

        player.addListener(new Player.Listener() {

            // The poster covers the surface until real frames exist; setKeepContentOnPlayerReset
            // keeps the old frame visible through an episode switch.
            @Override public void onRenderedFirstFrame() {
                if (dead()) return;
                hidePoster();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (dead()) return;
                // Shows the audio badge only for audio-only media: audio tracks present but no
                // supported, non-empty video group.
                boolean hasVideo = false, hasAudio = false;
                try {
                    hasVideo = tracks.isTypeSupported(C.TRACK_TYPE_VIDEO)
                            && containsType(tracks, C.TRACK_TYPE_VIDEO);
                    hasAudio = containsType(tracks, C.TRACK_TYPE_AUDIO);
                } catch (Throwable ignored) {}
                showAudioBadge(hasAudio && !hasVideo);
            }

            @Override
            public void onVideoSizeChanged(VideoSize vs) {
                // Zero sizes arrive before the format is known and are ignored, so the orientation
                // decision waits for real dimensions.
                if (vs.width <= 0 || vs.height <= 0) return;
                boolean landscape = vs.width > vs.height;
                playerView.setResizeMode(landscape
                        ? androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                        : androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                onVideoOrientationKnown(landscape);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (dead()) return;
                // Each start of playback arms the prefetch and the ambient loop; both return early
                // when already armed.
                if (isPlaying) {
                    scheduleWarmNext();
                    startAmbientLoop();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (dead()) return;
                // Ready while playing also arms the prefetch, covering playback that resumes after
                // buffering.
                if (state == Player.STATE_READY && player != null && player.isPlaying()) {
                    scheduleWarmNext();
                }
                // End handling is posted to the next main-loop turn so the episode switch, which
                // stops and clears the player, runs after this callback has returned.
                if (state == Player.STATE_ENDED) {
                    ticker.post(() -> {
                        if (dead()) return;
                        onEpisodeEnded();
                    });
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (dead()) return;

                // A cached stream URL may have expired; fetch a fresh one and resume.
                if (urlFromCache) {
                    // Cleared first so a second failure on the fresh URL falls through to the
                    // fallback branch instead of fetching again.
                    urlFromCache = false;
                    refetchStreamFresh(Math.max(0, player == null ? 0 : player.getCurrentPosition()));
                    return;
                }

                // Tries the progressive alternative once, only when it differs from the URL that
                // just failed, resuming at the failed position through resumeMs.
                if (mp4Fallback != null && !mp4Fallback.isEmpty()
                        && lastVideoUrl != null && !mp4Fallback.equals(lastVideoUrl)) {
                    Toast.makeText(PlayerActivity.this,
                            "Mencoba kualitas alternatif…", Toast.LENGTH_SHORT).show();
                    resumeMs = Math.max(0, player == null ? 0 : player.getCurrentPosition());
                    startPlayback(mp4Fallback, false);
                    // Cleared after use so an error on the fallback stream shows the message
                    // instead of retrying.
                    mp4Fallback = "";
                    return;
                }
                // Last case: a message chosen from the error code range.
                Toast.makeText(PlayerActivity.this,
                        friendlyPlayError(error.errorCode), Toast.LENGTH_LONG).show();
            }
        });

        // playEpisode does not wait for the detail response; header, badge and grid fill in when
        // it arrives.
        loadDetailEpisodes();

        playEpisode(currentEp);
    }

    // Error code ranges: 2xxx I/O, 3xxx parsing, 4xxx decoding.
    private static String friendlyPlayError(int errorCode) {
        // Example: code 2001 falls in the first range and gets the connection message; a code such
        // as 1000, or 5000 and above, gets the generic one.
        if (errorCode >= 2000 && errorCode < 3000) {
            return "Koneksi bermasalah, video gagal dimuat. Coba lagi.";
        }
        if (errorCode >= 3000 && errorCode < 4000) {
            return "Video sedang bermasalah. Coba lagi sebentar lagi.";
        }
        if (errorCode >= 4000 && errorCode < 5000) {
            return "Video tidak dapat diputar di perangkat ini.";
        }
        return "Video gagal diputar. Coba lagi.";
    }

    /**
     * Set while an automatic or probed advance is switching episodes; cleared by the video
     * callbacks or on failure. It blocks the prefetch and a repeated end-of-episode run.
     */
    private boolean advancing = false;

    /**
     * Set when a fling triggers a switch; dispatchTouchEvent uses it to cancel the gesture for
     * child views at release.
     */
    private boolean swipeConsumed = false;

    /**
     * True while slideToEpisode's out-and-in animation runs; new flings are ignored and further
     * slide requests switch directly.
     */
    private boolean sliding = false;

    /**
     * destroyed and the nulled player are checked alongside the framework flags because onDestroy
     * sets both before calling super, so callbacks landing during teardown already see true.
     */
    private boolean dead() {
        return destroyed || player == null || isFinishing() || isDestroyed();
    }

    private ImageView imgMute;
    private TextView txtMute;
    private boolean destroyed = false;

    /**
     * Episode after which the server reported nothing further; later probes from that episode skip
     * the network, and the next button hides while it is current.
     */
    private int noMoreAfterEp = -1;
    /**
     * Keeps a second probe from starting while one is waiting for the server.
     */
    private boolean probingNext = false;

    private ImageView imgPlatformLogo;
    private TextView txtPlatformInitial;
    private TextView txtPlatformName;
    private String label = "";

    /**
     * Shows a text badge at once from the intent label or, failing that, the platform slug, with
     * its first letter as the initial, then looks the slug up in the server's platform list to
     * replace the name and swap in a logo. Example: empty label and slug abc give name abc and
     * initial A.
     */
    private void setupPlatformBadge() {
        final String fallback = (label != null && !label.isEmpty())
                ? label : (platform != null ? platform : "");
        txtPlatformName.setText(fallback.isEmpty() ? "Platform" : fallback);
        txtPlatformInitial.setText(fallback.isEmpty()
                ? "▦" : fallback.substring(0, 1).toUpperCase());
        txtPlatformInitial.setVisibility(View.VISIBLE);
        imgPlatformLogo.setVisibility(View.INVISIBLE);

        if (platform == null || platform.isEmpty()) return;
        api.platforms(new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (dead()) return;
                try {
                    JSONArray items = ApiClient.arr(json, "items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        if (it == null) continue;
                        if (!platform.equalsIgnoreCase(it.optString("slug"))) continue;
                        String lbl = it.optString("label", "");
                        // optString turns a JSON null into the text null, so that text is rejected
                        // along with empty values.
                        if (!lbl.isEmpty() && !"null".equals(lbl)) {
                            txtPlatformName.setText(lbl);
                            txtPlatformInitial.setText(lbl.substring(0, 1).toUpperCase());
                        }
                        String url = it.optString("logo", "");
                        if (!url.isEmpty() && !"null".equals(url)) {
                            // The logo replaces the initial only once the bitmap arrives; a failed
                            // load leaves the initial showing.
                            PlatformLogoLoader.load(imgPlatformLogo, url,
                                    bmp -> {
                                        if (dead()) return;
                                        imgPlatformLogo.setImageBitmap(bmp);
                                        imgPlatformLogo.setVisibility(View.VISIBLE);
                                        txtPlatformInitial.setVisibility(View.GONE);
                                    },
                                    () -> { });
                        }
                        // Stops at the first matching slug.
                        return;
                    }
                } catch (Throwable ignored) {}
            }
            @Override public void onError(String msg) { }
        });
    }

    /**
     * Reuses an existing main activity in the task through clear-top plus single-top, passes the
     * platform, then closes the player.
     */
    private void openPlatformPage() {
        if (dead() || platform == null || platform.isEmpty()) return;
        android.content.Intent i = new android.content.Intent(this, MainActivity.class);
        i.putExtra("platform", platform);
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Flips the flag the player volume follows; startPlayback reapplies it, so mute carries over
     * to later episodes.
     */
    private void toggleMute() {
        if (dead()) return;
        muted = !muted;
        try { player.setVolume(muted ? 0.0f : 1.0f); } catch (Throwable ignored) { }
        if (imgMute != null)
            imgMute.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        if (txtMute != null)
            txtMute.setText(muted ? "Bisu" : "Suara");
    }

    private EpisodeGridAdapter epAdapter;

    private void closeSheets() {
        overlay.setVisibility(View.GONE);
        episodeDrawer.setVisibility(View.GONE);
        shareDrawer.setVisibility(View.GONE);
    }

    /**
     * Refreshes the grid with the current episode highlighted on every open, since the active
     * episode may have changed since the last one.
     */
    private void openEpisodeSheet() {
        if (episodes.isEmpty()) {
            Toast.makeText(this, "Daftar episode belum siap", Toast.LENGTH_SHORT).show();
            return;
        }
        shareDrawer.setVisibility(View.GONE);
        epAdapter.setData(episodes, currentEp);
        overlay.setVisibility(View.VISIBLE);
        episodeDrawer.setVisibility(View.VISIBLE);
        episodeDrawer.bringToFront();
        capEpisodeSheet();
    }

    // Limits the episode sheet to half the screen and scrolls to the current episode.
    private void capEpisodeSheet() {
        final ViewGroup panel = (ViewGroup) episodeDrawer;
        final RecyclerView grid = findViewById(R.id.recyclerEpisodeGrid);
        if (panel == null || grid == null) return;
        // Posted so the newly visible panel has a laid-out parent and width; before layout, screen
        // metrics stand in.
        panel.post(() -> {
            int hostH = 0;
            View parent = (View) panel.getParent();
            if (parent != null && parent.getHeight() > 0) hostH = parent.getHeight();
            else hostH = getResources().getDisplayMetrics().heightPixels;
            int maxH = hostH / 2;
            int panelW = panel.getWidth() > 0 ? panel.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            android.view.ViewGroup.LayoutParams gp = grid.getLayoutParams();
            // Resets the grid to wrap content first so the measurement below returns the full
            // natural height even after an earlier cap.
            gp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            grid.setLayoutParams(gp);
            int w = android.view.View.MeasureSpec.makeMeasureSpec(
                    panelW, android.view.View.MeasureSpec.EXACTLY);
            int h = android.view.View.MeasureSpec.makeMeasureSpec(
                    0, android.view.View.MeasureSpec.UNSPECIFIED);
            // Measures with the real width and no height limit to learn how tall the sheet wants
            // to be.
            panel.measure(w, h);
            int naturalH = panel.getMeasuredHeight();
            android.view.ViewGroup.LayoutParams pp = panel.getLayoutParams();
            // Taller than half the host: the panel is fixed at the cap and the grid gets zero
            // height with weight 1, so it takes the leftover space and scrolls. Example: a 2000 px
            // host caps at 1000, so a natural 1400 becomes 1000.
            if (naturalH > maxH) {
                pp.height = maxH;
                gp.height = 0;
                if (gp instanceof android.widget.LinearLayout.LayoutParams) {
                    ((android.widget.LinearLayout.LayoutParams) gp).weight = 1f;
                }
            } else {
                pp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                gp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            panel.setLayoutParams(pp);
            grid.setLayoutParams(gp);

            // Scrolls so the current episode's cell sits 8 dp below the top; skipped when the
            // episode is not in the list.
            final int target = episodes.indexOf(currentEp);
            if (target >= 0) {
                grid.post(() -> {
                    RecyclerView.LayoutManager lm = grid.getLayoutManager();
                    if (lm instanceof GridLayoutManager) {
                        ((GridLayoutManager) lm).scrollToPositionWithOffset(target, dp(8));
                    } else {
                        grid.scrollToPosition(target);
                    }
                });
            }
        });
    }

    private void openShareSheet() {
        episodeDrawer.setVisibility(View.GONE);
        buildShareOptions();
        overlay.setVisibility(View.VISIBLE);
        shareDrawer.setVisibility(View.VISIBLE);
        shareDrawer.bringToFront();
    }

    /**
     * Rebuilt on every open. Each of the four app rows targets one package with a web-share
     * prefix, except one with no prefix that falls back to the system chooser.
     */
    private void buildShareOptions() {
        shareOptions.removeAllViews();
        addShareRow("WhatsApp", () ->
                shareToPackage("com.whatsapp", "https://wa.me/?text="));
        addShareRow("Facebook", () ->
                shareToPackage("com.facebook.katana",
                        "https://www.facebook.com/sharer/sharer.php?u="));
        addShareRow("TikTok", () -> shareToPackage("com.zhiliaoapp.musically", null));
        addShareRow("Telegram", () ->
                shareToPackage("org.telegram.messenger",
                        "https://t.me/share/url?url="));
        addShareRow("Bagikan lewat aplikasi…", this::shareSystemChooser);
        addShareRow("Salin link", this::copyShareLink);
        addShareRow("Unduh offline", this::downloadCurrent);
    }

    /**
     * Each row closes the sheets before running its action, so an action that leaves the activity
     * does not come back to an open sheet.
     */
    private void addShareRow(String label, Runnable action) {
        TextView tv = new TextView(this);
        tv.setText(label);
        Ui.endIcon(tv, R.drawable.ic_chevron_right, 0xFFA1A1AA, 18f);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16f);
        tv.setPadding(dp(16), dp(18), dp(16), dp(18));
        tv.setBackgroundResource(android.R.drawable.list_selector_background);
        tv.setOnClickListener(v -> { closeSheets(); action.run(); });
        shareOptions.addView(tv);
    }

    /**
     * Converts dp to pixels with rounding: 8 dp at density 2.75 is 22 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Title and episode number on the first line, share link on the second.
     */
    private String sharePayloadText() {
        return titleText + " · Ep " + currentEp + "\n" + resolveShareUrl();
    }

    private String resolveShareUrl() {
        if (shareUrl != null && !shareUrl.isEmpty()) return shareUrl;
        return "https://stream.example/play/" + platform + "/" + bookId + "/" + currentEp;
    }

    private void shareSystemChooser() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, sharePayloadText());
        startActivity(Intent.createChooser(i, "Bagikan"));
    }

    // Shares straight to the app when installed, otherwise through its web share link.
    private void shareToPackage(String pkg, String fallbackPrefix) {
        // text carries title and link, link the bare URL; the fallback branches below each use one
        // or the other.
        String text = sharePayloadText();
        String link = resolveShareUrl();
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.setPackage(pkg);
        // Sends straight to the package only when it is installed; an ActivityNotFoundException
        // from an installed package with no matching activity falls through to the fallback.
        try {
            if (isPackageInstalled(pkg)) {
                startActivity(i);
                return;
            }
        } catch (ActivityNotFoundException ignored) {}

        if (fallbackPrefix != null) {
            String url;
            // Three fallback shapes: one prefix takes the whole encoded text, one takes the
            // encoded link plus the title as a separate text parameter, and any other takes only
            // the encoded link.
            if (fallbackPrefix.contains("wa.me")) {
                url = fallbackPrefix + Uri.encode(text);
            } else if (fallbackPrefix.contains("t.me")) {
                url = fallbackPrefix + Uri.encode(link) + "&text=" + Uri.encode(titleText);
            } else {
                url = fallbackPrefix + Uri.encode(link);
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            shareSystemChooser();
        }
    }

    private boolean isPackageInstalled(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies only the link, without the title line.
     */
    private void copyShareLink() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("Lanlenix", resolveShareUrl()));
            Toast.makeText(this, "Link disalin", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks a progressive file to save: the fallback URL when there is one, otherwise the playing
     * URL as long as it does not look like HLS.
     */
    private void downloadCurrent() {
        String url = "";
        if (mp4Fallback != null && !mp4Fallback.isEmpty()) {
            url = mp4Fallback;
        } else if (lastVideoUrl != null && !lastVideoUrl.isEmpty()
                && !looksLikeHls(lastVideoUrl)) {
            url = lastVideoUrl;
        }
        // No URL at all means nothing has loaded yet; a URL that was rejected means the episode
        // only has a segmented stream.
        if (url.isEmpty()) {
            String msg = (lastVideoUrl == null || lastVideoUrl.isEmpty())
                    ? "Video belum siap diunduh"
                    : "Episode ini format streaming, belum bisa diunduh";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // File name from book and episode, e.g. book abc, episode 3 gives lanlenix-abc-ep3.mp4; the
        // last argument is passed as the referer for the download.
        String file = "lanlenix-" + bookId + "-ep" + currentEp + ".mp4";
        VideoSaver.download(this, url, file, "https://stream.example/");
    }

    /**
     * Replaces the episode list and title from the detail response. Errors are silent and leave
     * the list empty, so the episode sheet refuses to open and next relies on probing the server.
     */
    private void loadDetailEpisodes() {
        api.detail(platform, bookId, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (dead()) return;
                episodes.clear();
                JSONObject video = json.optJSONObject("video");
                if (video != null) {
                    titleText = video.optString("title", "Lanlenix");
                    txtTitleTop.setText(titleText);
                    String img = video.optString("image");
                    // Only loads the poster here when the intent gave none; otherwise the one
                    // already shown stays, though imageUrl now holds the server value for history
                    // and ambient sampling.
                    if (img != null && !img.isEmpty()) {
                        boolean hadImage = imageUrl != null && !imageUrl.isEmpty();
                        imageUrl = img;
                        if (!hadImage) loadPosterImage();
                    }
                    // Without a page link shareUrl stays empty, and resolveShareUrl builds the path
                    // from the episode that is current when the link is shared.
                    shareUrl = video.optString("page_link");
                }
                JSONArray arr = ApiClient.arr(json, "episodes");
                // No list: numbers 1..total, taking total_episodes, then total_episode, then 20; a
                // total of 0 or less still yields episode 1.
                if (arr.length() == 0) {
                    int total = video != null
                            ? video.optInt("total_episodes",
                            video.optInt("total_episode", 20)) : 20;
                    for (int i = 1; i <= Math.max(1, total); i++) episodes.add(i);
                } else {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject ep = arr.optJSONObject(i);
                        if (ep == null) continue;
                        // Number from serial_number, else episode, else position plus one; values
                        // below 1 become 1.
                        int num = ep.optInt("serial_number",
                                ep.optInt("episode", i + 1));
                        episodes.add(Math.max(1, num));
                    }
                }
                updateHeader();
                if (!episodes.isEmpty()) {
                    txtEpBadge.setVisibility(View.VISIBLE);
                    txtEpBadge.setText(String.valueOf(episodes.size()));
                }
                epAdapter.setData(episodes, currentEp);

                // Arms the prefetch now because, before the list existed, nextEpisodeNumber found
                // nothing.
                if (player != null && player.isPlaying()) scheduleWarmNext();
            }
            @Override public void onError(String msg) { }
        });
    }

    /**
     * Writes progress every 5 s once startPlayback has posted it; it re-posts itself, and
     * startPlayback removes any pending copy before posting so only one chain runs.
     */
    private final Runnable saveTick = new Runnable() {
        @Override public void run() {
            saveProgress();
            ticker.postDelayed(this, 5000);
        }
    };

    /**
     * Central switch for every route to an episode: saves the outgoing position, works out where
     * to resume, records the target in history, shows spinner and poster, stops the player and
     * requests the stream, whose answer goes to handleVideoResponse.
     */
    private void playEpisode(int ep) {
        if (dead()) return;

        // Read and reset at once so only the call made by an advance sees it; the flag decides
        // whether paywall exits close the activity.
        final boolean fromAuto = autoNextRequest;
        autoNextRequest = false;

        cancelWarmNext();

        try {
            playerView.setControllerAutoShow(false);
            playerView.setKeepContentOnPlayerReset(true);
            playerView.hideController();
        } catch (Throwable ignored) { }

        // Must run before currentEp and lastVideoUrl change so the position is stored for the
        // episode being left.
        saveProgress();
        currentEp = ep;
        // History holds one entry per series, so a resume point exists only when its stored
        // episode equals the target.
        HistoryStore.Entry h = history.get(platform, bookId);
        // Resume from history unless barely started or almost finished.
        resumeMs = (h != null && h.episode == ep && h.posMs > 3000
                && (h.durMs <= 0 || h.posMs < h.durMs - 5000))
                ? h.posMs : 0;
        // Cleared so the save tick and onStop write nothing for the new episode until its stream
        // starts.
        lastVideoUrl = "";
        urlFromCache = false;

        // Writes the target at once, keeping the stored duration only for the same episode. Resume
        // example: stored 60000 of 120000 ms resumes at 60000; 117000 of 120000 is within the last
        // 5 s and starts at 0, as does 2000.
        saveEntry(ep, resumeMs, h != null && h.episode == ep ? h.durMs : 0);
        updateHeader();
        progress.setVisibility(View.VISIBLE);
        showPoster();

        if (player != null) {
            // Stopping and clearing before the request keeps the old stream from playing on while
            // the new one loads.
            try { player.stop(); player.clearMediaItems(); } catch (Throwable ignored) { }
        }

        // Responses for superseded requests are dropped.
        final int reqSeq = ++videoReqSeq;
        api.video(platform, bookId, ep, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (dead()) return;
                // Success is dropped unless this is still the newest request and its episode is
                // still current.
                if (reqSeq != videoReqSeq || ep != currentEp) return;
                advancing = false;
                try {
                    handleVideoResponse(json, fromAuto);
                } catch (Throwable t) {
                    try { progress.setVisibility(View.GONE); } catch (Throwable ignored) { }
                    if (!dead()) Toast.makeText(PlayerActivity.this,
                            "Gagal memutar episode", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                if (dead()) return;
                // An error from a superseded request is dropped; only the newest one hides the
                // spinner and shows the server's message or the default one.
                if (reqSeq != videoReqSeq) return;
                advancing = false;
                progress.setVisibility(View.GONE);
                Toast.makeText(PlayerActivity.this,
                        (msg == null || msg.isEmpty()) ? "Video belum tersedia" : msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private long resumeMs = 0;

    /**
     * Drops the cached stream entry for the current episode, requests it again and resumes at atMs
     * through resumeMs. Like playEpisode it takes a request number, so an episode switch made
     * before the answer drops it; it does not touch history or the header.
     */
    private void refetchStreamFresh(long atMs) {
        if (dead()) return;
        api.invalidateVideo(platform, bookId, currentEp);
        progress.setVisibility(View.VISIBLE);
        try { player.stop(); player.clearMediaItems(); } catch (Throwable ignored) { }
        resumeMs = atMs;
        final int reqSeq = ++videoReqSeq;
        api.video(platform, bookId, currentEp, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (dead() || reqSeq != videoReqSeq) return;
                try { handleVideoResponse(json, false); }
                catch (Throwable t) {
                    try { progress.setVisibility(View.GONE); } catch (Throwable ignored) { }
                    if (!dead()) Toast.makeText(PlayerActivity.this,
                            "Gagal memutar episode", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                if (dead() || reqSeq != videoReqSeq) return;
                progress.setVisibility(View.GONE);
                Toast.makeText(PlayerActivity.this,
                        (msg == null || msg.isEmpty()) ? "Video belum tersedia" : msg,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns a video response into a checkout redirect, a message, or a URL and stream type for
     * startPlayback. Checks run in order: instant paywall, locked tiers that go straight to
     * checkout, premium or app-required notices, then URL resolution.
     */
    private void handleVideoResponse(JSONObject json, boolean fromAuto) {
        // The _kin_cached marker flags a response served from cache; onPlayerError reads the
        // result.
        urlFromCache = json.optBoolean("_kin_cached", false);
        Log.i("LanlenixWarm", "play ep=" + currentEp + " urlFromCache=" + urlFromCache);

        progress.setVisibility(View.GONE);

        // Needs both flags; the server message is shown, then checkout opens. During an
        // auto-advance the player stays open behind checkout.
        if (json.optBoolean("locked") && json.optBoolean("instant_paywall")) {
            Toast.makeText(this, json.optString("message", "VIP required"), Toast.LENGTH_LONG).show();
            Intent pay = new Intent(this, CheckoutActivity.class);
            pay.putExtra("source", "player");
            pay.putExtra("cat", platform != null ? platform : "");
            startActivity(pay);
            if (!fromAuto) finish();
            return;
        }
        // Locked tiers other than premium_locked go straight to checkout.
        String err = json.optString("error");
        if ("exclusive_locked".equals(err)
                || "vvip_locked".equals(err)
                || "premium_package_locked".equals(err)
                || (err.endsWith("_locked") && !"premium_locked".equals(err))) {
            Intent pay = new Intent(this, CheckoutActivity.class);
            pay.putExtra("source", "player");
            pay.putExtra("cat", platform != null ? platform : "");
            startActivity(pay);
            if (!fromAuto) finish();
            return;
        }
        // premium_locked shows its message and opens checkout; apk_required only shows the
        // message. Both close the player unless this was an auto-advance.
        String errType = json.optString("error");
        if ("premium_locked".equals(errType) || "apk_required".equals(errType)) {
            Toast.makeText(this,
                    json.optString("message", "Tidak bisa diputar"), Toast.LENGTH_LONG).show();
            if ("premium_locked".equals(errType)) {
                Intent pay = new Intent(this, CheckoutActivity.class);
                pay.putExtra("source", "player");
                pay.putExtra("cat", platform != null ? platform : "");
                startActivity(pay);
            }
            if (!fromAuto) finish();
            return;
        }

        String url = json.optString("video_url");
        mp4Fallback = json.optString("mp4_fallback_url");
        // HLS when the server flags it or the URL matches the heuristic; DASH from the playback
        // mode or an .mpd in the URL.
        boolean hls = json.optBoolean("is_hls") || looksLikeHls(url);
        boolean dash = "dash".equalsIgnoreCase(json.optString("playback_mode"))
                || (url != null && url.toLowerCase().contains(".mpd"));
        // Handed to startPlayback through this field, which reads it once and resets it.
        pendingDash = dash;
        // Without a main URL, takes the first quality entry that has url, play_url or video_url,
        // tried in that order within each entry.
        if ((url == null || url.isEmpty()) && json.has("quality_list")) {
            org.json.JSONArray qs = json.optJSONArray("quality_list");
            if (qs != null) {
                for (int i = 0; i < qs.length(); i++) {
                    JSONObject q = qs.optJSONObject(i);
                    if (q == null) continue;
                    String cand = q.optString("url");
                    if (cand.isEmpty()) cand = q.optString("play_url");
                    if (cand.isEmpty()) cand = q.optString("video_url");
                    if (!cand.isEmpty()) { url = cand; break; }
                }
            }
        }
        // Last resort is the progressive fallback, which is always played without the HLS hint.
        if ((url == null || url.isEmpty()) && mp4Fallback != null && !mp4Fallback.isEmpty()) {
            url = mp4Fallback;
            hls = false;
        }
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Video belum tersedia", Toast.LENGTH_LONG).show();
            return;
        }

        String finalUrl = ApiClient.normalizeMediaUrl(url);
        mp4Fallback = ApiClient.normalizeMediaUrl(mp4Fallback);

        startPlayback(finalUrl, hls);
    }

    /**
     * Case-insensitive substring test for a playlist extension, HLS path markers and a few
     * specific media hosts; a false result leaves the MIME type unset in startPlayback unless DASH
     * applies.
     */
    private boolean looksLikeHls(String url) {
        if (url == null || url.isEmpty()) return false;
        String u = url.toLowerCase();
        return u.contains(".m3u8")
                || u.contains("proxy-hls")
                || u.contains("stream-hls")
                || u.contains("/hls/")
                || u.contains("media-one.example/video/")
                || u.contains("media-two.example")
                || u.contains("media-three.example/video/");
    }

    /**
     * DASH hint from the last response, consumed by the next startPlayback.
     */
    private boolean pendingDash = false;

    private boolean lastDash = false;

    /**
     * Loads one URL into the player at resumeMs and starts it. Fresh responses, refetches and the
     * error fallback all play media through here.
     */
    private void startPlayback(String url, boolean hlsHint) {
        if (dead()) return;

        lastVideoUrl = url;
        lastIsHls = hlsHint || looksLikeHls(url);
        // HLS wins when both hints are present; DASH only applies otherwise.
        lastDash = !lastIsHls
                && (pendingDash || url.toLowerCase().contains(".mpd"));
        pendingDash = false;

        try {
            // A quality override belongs to the previous item's track groups, so it is cleared and
            // the label returns to Auto; the mute state is reapplied to the player.
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .build());
            qualityLabel = "Auto";
            player.setVolume(muted ? 0.0f : 1.0f);
        } catch (Throwable ignored) { }

        MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
        // Explicit MIME types let the media source factory choose the HLS or DASH source for URLs
        // whose extension does not reveal the type.
        if (lastIsHls) mb.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (lastDash) mb.setMimeType(MimeTypes.APPLICATION_MPD);
        try {
            // resumeMs is used once then zeroed, so a later load that sets no resume point starts
            // at the beginning.
            player.setMediaItem(mb.build(), resumeMs);
            resumeMs = 0;
            player.prepare();
            player.play();
        } catch (Throwable t) {
            progress.setVisibility(View.GONE);
            Toast.makeText(this, "Gagal memutar video", Toast.LENGTH_SHORT).show();
            return;
        }
        // Removing before posting keeps a single save chain across episode switches.
        ticker.removeCallbacks(saveTick);
        ticker.postDelayed(saveTick, 5000);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet, then leaves fullscreen, and only then leaves the
        // activity.
        if (episodeDrawer.getVisibility() == View.VISIBLE
                || shareDrawer.getVisibility() == View.VISIBLE) {
            closeSheets();
        } else if (fullscreenOn) {
            exitFullscreenToPortrait();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancels prefetch and ambient sampling, saves the position and pauses; the save tick stays
     * posted and keeps recording the paused position.
     */
    @Override protected void onStop() {
        super.onStop();
        cancelWarmNext();
        stopAmbientLoop();
        saveProgress();
        if (player != null) player.pause();
    }

    @Override protected void onDestroy() {
        // Set before anything else so callbacks landing during teardown see dead() as true.
        destroyed = true;
        cancelWarmNext();
        stopAmbientLoop();
        stopPortraitWatcher();
        ticker.removeCallbacksAndMessages(null);
        if (player != null) {
            // player is nulled before stop and release so dead() is already true for listener
            // calls made while releasing.
            ExoPlayer p = player;
            player = null;
            try { p.stop(); } catch (Exception ignored) { }
            try { p.release(); } catch (Exception ignored) { }
        }
        super.onDestroy();
    }

    /**
     * Builds a complete history entry from the current fields, with nulls stored as empty strings
     * and the default title stored as empty.
     */
    private void saveEntry(int ep, long posMs, long durMs) {
        HistoryStore.Entry e = new HistoryStore.Entry();
        e.platform = platform != null ? platform : "";
        e.bookId = bookId != null ? bookId : "";
        e.title = (titleText != null && !"Lanlenix".equals(titleText)) ? titleText : "";
        e.image = imageUrl != null ? imageUrl : "";
        e.accent = accent != null ? accent : "";
        e.label = label != null ? label : "";
        e.episode = ep;
        e.posMs = posMs;
        e.durMs = durMs;
        history.save(e);
    }

    private void saveProgress() {
        // Nothing is saved before a stream has started or after the episode ended, leaving
        // end-of-episode entries to the advance code.
        if (player == null || lastVideoUrl == null || lastVideoUrl.isEmpty()) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) return;
        long pos = Math.max(0, player.getCurrentPosition());
        // Duration is negative while unknown and is stored as 0.
        long dur = player.getDuration();
        if (dur < 0) dur = 0;
        saveEntry(currentEp, pos, dur);
    }

    /**
     * Smallest listed number above the current one, whatever the list order; -1 when none.
     * Example: list 1, 2, 3, 5 with current 3 gives 5; with current 5 gives -1.
     */
    private int nextEpisodeNumber() {
        int best = -1;
        for (int i = 0; i < episodes.size(); i++) {
            Integer v = episodes.get(i);
            if (v == null) continue;
            if (v > currentEp && (best < 0 || v < best)) best = v;
        }
        return best;
    }

    private boolean ambientLoopOn = false;
    /**
     * Re-posts itself each interval while alive, sampling only while playing; a dead activity or
     * an exception ends the loop by clearing the flag.
     */
    private final Runnable ambientTick = new Runnable() {
        @Override public void run() {
            try {
                if (dead() || player == null) { ambientLoopOn = false; return; }
                if (player.isPlaying()) sampleAmbientFrame();
                ticker.postDelayed(this, AMBIENT_EVERY_MS);
            } catch (Throwable t) { ambientLoopOn = false; }
        }
    };

    /**
     * The flag prevents a second chain when playback restarts while the loop is still running.
     */
    private void startAmbientLoop() {
        try {
            if (ambientLoopOn || dead()) return;
            ambientLoopOn = true;
            ticker.removeCallbacks(ambientTick);
            ticker.postDelayed(ambientTick, 700);
        } catch (Throwable ignored) { }
    }

    /**
     * Also cancels a colour animation in progress so no further window updates happen.
     */
    private void stopAmbientLoop() {
        try {
            ambientLoopOn = false;
            ticker.removeCallbacks(ambientTick);
            if (ambAnim != null) { ambAnim.cancel(); ambAnim = null; }
        } catch (Throwable ignored) { }
    }

    /**
     * Colour currently shown, updated on every animation step; null until the first sample
     * succeeds.
     */
    private int[] ambDisplay = null;
    private ValueAnimator ambAnim = null;

    /**
     * Failures since the last good video frame; only a successful video sample resets it.
     */
    private int ambFailCount = 0;

    /**
     * Last poster URL handed to Glide for sampling, used to avoid reloading the same poster.
     */
    private String ambPosterTriedUrl = "";

    // Grabs a tiny copy of the current video frame to derive the ambient color.
    private void sampleAmbientFrame() {
        try {
            // A 24x24 copy is enough for an average colour and keeps each sample cheap.
            final Bitmap bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            View surface = playerView.getVideoSurfaceView();
            if (surface instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) surface;
                Surface live = sv.getHolder().getSurface();
                // Copying from an invalid surface cannot succeed, so that case counts as a failure
                // right away.
                if (!live.isValid()) {
                    ambientFailed("surface-invalid");
                    return;
                }
                // PixelCopy works asynchronously; its result is delivered on ticker, the main
                // thread, where the bitmap is then read.
                android.view.PixelCopy.request(sv, bmp, copyResult -> {
                    try {
                        if (dead()) return;
                        if (copyResult != android.view.PixelCopy.SUCCESS) {
                            ambientFailed("pixelcopy-" + copyResult);
                            return;
                        }
                        if (!onAmbientSample(bmp, "video")) ambientFailed("video-dark");
                    } catch (Throwable t) { ambientFailed("cb-"+t.getClass().getSimpleName()); }
                }, ticker);
            } else if (surface instanceof TextureView) {
                // A TextureView can be read synchronously at the requested size.
                Bitmap b2 = ((TextureView) surface).getBitmap(24, 24);
                if (b2 == null) { ambientFailed("texture-null"); return; }
                if (!onAmbientSample(b2, "texture")) ambientFailed("texture-null");
            } else {
                ambientFailed("no-surface-view");
            }
        } catch (Throwable t) {
            ambientFailed("ex-" + t.getClass().getSimpleName());
        }
    }

    /**
     * Logs the first three failures and every tenth after. With a colour already shown, the first
     * failure is ignored; from the second on, or with no colour yet, it samples the poster.
     * Example: count 1 with a colour returns; count 2 tries the poster.
     */
    private void ambientFailed(String reason) {
        ambFailCount++;
        if (ambFailCount <= 3 || ambFailCount % 10 == 0) {
            Log.w("LanlenixAmbient", "frame sample failed: " + reason
                    + " n=" + ambFailCount);
        }
        if (ambDisplay != null && ambFailCount < 2) return;

        samplePosterAmbient();
    }

    /**
     * Decodes the poster at 24x24 through Glide. It does nothing when this URL was already tried
     * and a colour exists, so repeated frame failures do not reload the same poster.
     */
    private void samplePosterAmbient() {
        try {
            if (dead() || imageUrl == null || imageUrl.isEmpty()) return;
            if (imageUrl.equals(ambPosterTriedUrl) && ambDisplay != null) return;
            ambPosterTriedUrl = imageUrl;
            // The application context keeps the load from being tied to the activity's lifecycle;
            // dead() is checked when the result arrives instead.
            com.bumptech.glide.Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .override(24, 24)
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(24, 24) {
                        @Override public void onResourceReady(
                                Bitmap r, com.bumptech.glide.request.transition.Transition<? super Bitmap> t) {
                            try {
                                if (dead()) return;

                                // Works on a copy rather than the bitmap handed to the target,
                                // since Glide may reuse that one after the target is cleared.
                                Bitmap b = r.copy(Bitmap.Config.ARGB_8888, false);
                                onAmbientSample(b, "poster");
                            } catch (Throwable ignored) { }
                        }
                        @Override public void onLoadFailed(android.graphics.drawable.Drawable e) {
                            Log.w("LanlenixAmbient", "poster sample load failed");
                        }
                        @Override public void onLoadCleared(android.graphics.drawable.Drawable p) { }
                    });
        } catch (Throwable t) {
            Log.w("LanlenixAmbient", "poster sample ex " + t);
        }
    }

    // Animates the ambient color from the shown value toward the new sample.
    private boolean onAmbientSample(Bitmap b, String src) {
        // A null sample returns false, which the frame path reports as a dark frame.
        int[] c = PlayerAmbient.sample(b);
        if (c == null) return false;
        // Only a good video frame resets the failure count; poster and texture samples do not.
        if (src.equals("video")) ambFailCount = 0;
        final int[] rgb = PlayerAmbient.boost(c);
        // Animates from the colour on screen, or near-black 15,15,15 the first time, over 700 ms.
        // Example: start 15 and target 115 show 65 halfway.
        final int[] start = ambDisplay != null ? ambDisplay.clone() : new int[]{15, 15, 15};
        // Cancelling mid-way still starts smoothly because start was taken from ambDisplay, which
        // holds the last interpolated colour.
        if (ambAnim != null) ambAnim.cancel();
        ambAnim = ValueAnimator.ofFloat(0f, 1f);
        ambAnim.setDuration(700);
        ambAnim.addUpdateListener(a -> {
            if (dead()) return;
            float t = (float) a.getAnimatedValue();
            int r = Math.round(start[0] + (rgb[0]-start[0]) * t);
            int g = Math.round(start[1] + (rgb[1]-start[1]) * t);
            int bl= Math.round(start[2] + (rgb[2]-start[2]) * t);
            ambDisplay = new int[]{r, g, bl};
            applyAmbient(r, g, bl);
        });
        ambAnim.start();
        Log.i("LanlenixAmbient", "applied src=" + src
                + " rgb=" + c[0] + "," + c[1] + "," + c[2]
                + " boost=" + rgb[0] + "," + rgb[1] + "," + rgb[2]
                + " sdk=" + android.os.Build.VERSION.SDK_INT);
        return true;
    }

    private boolean ambWindowPrepared = false;
    /**
     * Turns one RGB colour into window and glow colours. The top colour is a darkened copy: 8 plus
     * 0.34 of red and 4 plus 0.34 of green and blue, capped at 255, so red 200 gives 76. The
     * bottom colour comes from PlayerAmbient.mix with 18 and 0.34.
     */
    private void applyAmbient(int r, int g, int b) {
        try {
            final int tr = Math.min(255, Math.round(8 + r * 0.34f));
            final int tg = Math.min(255, Math.round(4 + g * 0.34f));
            final int tb = Math.min(255, Math.round(4 + b * 0.34f));
            final int TOP = android.graphics.Color.rgb(tr, tg, tb);
            final int BOTTOM = android.graphics.Color.rgb(
                    PlayerAmbient.mix(r, 18, 0.34),
                    PlayerAmbient.mix(g, 18, 0.34),
                    PlayerAmbient.mix(b, 18, 0.34));

            // From API 35 the system bars are transparent, so the window background shows through.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                android.graphics.drawable.GradientDrawable bg =
                        new android.graphics.drawable.GradientDrawable(
                                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{TOP, TOP, BOTTOM, BOTTOM});
                // Stops at 0, 0.5, 0.5 and 1 give a hard edge halfway: the upper half is the top
                // colour, the lower half the bottom colour, with no blend between.
                bg.setColors(new int[]{TOP, TOP, BOTTOM, BOTTOM},
                        new float[]{0f, 0.5f, 0.5f, 1f});
                getWindow().setBackgroundDrawable(bg);
            } else {
                // Window flags change once: translucent bars off and bar-background drawing on,
                // which the bar colour setters need, and on 29+ contrast enforcement off so the
                // system adds no scrim over the colour.
                if (!ambWindowPrepared) {
                    ambWindowPrepared = true;
                    android.view.Window w = getWindow();
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        w.setNavigationBarContrastEnforced(false);
                        w.setStatusBarContrastEnforced(false);
                    }
                }
                getWindow().setStatusBarColor(TOP);
                getWindow().setNavigationBarColor(BOTTOM);
            }

            if (ambientGlow != null) {
                // The glow fades from transparent at the top through alpha 24 to 56 at the bottom.
                final int POSTER_ALPHA = 56;
                ambientGlow.setVisibility(View.VISIBLE);
                android.graphics.drawable.GradientDrawable glow =
                        new android.graphics.drawable.GradientDrawable(
                                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{
                                        android.graphics.Color.argb(0,
                                                r, g, b),
                                        android.graphics.Color.argb(24,
                                                r, g, b),
                                        android.graphics.Color.argb(POSTER_ALPHA,
                                                r, g, b)});
                ambientGlow.setBackground(glow);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Episode a prefetch was armed for, or -1; a match with currentEp means it is already armed.
     */
    private int warmScheduledEp = -1;

    /**
     * Arms the prefetch once per episode: skipped when already armed, during an advance, before a
     * stream has started, or when no later episode is listed. The runnable rechecks when it fires.
     */
    private void scheduleWarmNext() {
        try {
            if (dead()) return;
            if (warmScheduledEp == currentEp) return;
            if (advancing) return;
            if (lastVideoUrl == null || lastVideoUrl.isEmpty()) return;
            int nextEp = nextEpisodeNumber();
            if (nextEp <= 0) return;
            warmScheduledEp = currentEp;
            ticker.removeCallbacks(warmNextRunnable);
            ticker.postDelayed(warmNextRunnable, WARM_NEXT_DELAY_MS);
        } catch (Throwable ignored) { }
    }

    private void cancelWarmNext() {
        try {
            ticker.removeCallbacks(warmNextRunnable);
            warmScheduledEp = -1;
        } catch (Throwable ignored) { }
    }

    // Asks the server for the episode after the current one when the list has nothing further.
    private void probeBeyondList(final boolean fromAuto) {
        // Only one probe runs at a time.
        if (dead() || probingNext) return;
        final int cur = currentEp;
        final int nextEp = cur + 1;
        // A known end or a non-positive current episode skips the network and reports the end
        // directly.
        if (cur <= 0 || noMoreAfterEp == cur) {
            onReachedLastEpisode(cur, fromAuto);
            return;
        }
        probingNext = true;
        api.video(platform, bookId, nextEp, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                probingNext = false;
                // A response after the user moved elsewhere is ignored; probingNext was cleared
                // first so later probes are not blocked.
                if (dead() || cur != currentEp) return;
                try {
                    // Anything playable, paywalled or locked proves the next episode exists; the
                    // switch then lets handleVideoResponse deal with any lock through its usual
                    // checks.
                    if (ResponseCache.playable(json)
                            || json.optBoolean("instant_paywall")
                            || json.optString("error").endsWith("_locked")) {

                        // For an auto-advance it marks the advance and writes the next episode at
                        // position 0 before switching, as onEpisodeEnded does.
                        if (fromAuto) {
                            advancing = true;
                            autoNextRequest = true;
                            saveEntry(nextEp, 0, 0);
                        }
                        slideToEpisode(nextEp, 1);
                    } else {
                        // Anything else records the end, so later probes skip the network and the
                        // next button hides.
                        noMoreAfterEp = cur;
                        onReachedLastEpisode(cur, fromAuto);
                    }
                } catch (Throwable t) {
                    advancing = false;
                    autoNextRequest = false;
                }
            }
            @Override public void onError(String msg) {
                probingNext = false;
                if (dead() || cur != currentEp) return;
                String m = msg == null ? "" : msg;
                // Transient network errors don't mean the series has ended.
                if (m.equals(ApiClient.SLOW_MSG)
                        || m.startsWith("Server sedang sibuk")
                        || m.startsWith("Gagal memuat data")) {
                    Toast.makeText(PlayerActivity.this, m, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any other error is taken to mean there is no further episode.
                noMoreAfterEp = cur;
                onReachedLastEpisode(cur, fromAuto);
            }
        });
    }

    /**
     * After auto-play the finished episode is stored at position 0, so reopening restarts it
     * rather than resuming at the end. updateHeader then hides the next button when the end has
     * been recorded.
     */
    private void onReachedLastEpisode(final int cur, final boolean fromAuto) {
        if (dead()) return;
        if (fromAuto) {

            saveEntry(cur, 0, 0);
            Toast.makeText(this, "Episode terakhir selesai", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Ini episode terakhir", Toast.LENGTH_SHORT).show();
        }
        try { updateHeader(); } catch (Throwable ignored) {}
    }

    /**
     * Next button: the following listed episode with a slide, or a server probe when the list has
     * nothing later.
     */
    private void nextEpisode() {
        if (dead()) return;
        int next = nextEpisodeNumber();
        if (next < 0) {
            probeBeyondList(false);
            return;
        }
        slideToEpisode(next, 1);
    }

    private void onEpisodeEnded() {
        // Runs from the posted ended event; advancing blocks a second run until the video
        // callbacks clear it.
        if (dead() || advancing) return;
        try {
            int next = nextEpisodeNumber();
            if (next > 0 && next != currentEp) {

                advancing = true;
                autoNextRequest = true;
                Toast.makeText(this, "Lanjut ke episode " + next, Toast.LENGTH_SHORT).show();
                // Writing the next episode at 0 keeps history pointing forward even if the
                // activity closes before the switch finishes.
                saveEntry(next, 0, 0);
                slideToEpisode(next, 1);
            } else {
                probeBeyondList(true);
            }
        } catch (Throwable t) {

            // On failure both advance flags are cleared so the next end or tap can try again.
            advancing = false;
            autoNextRequest = false;
            if (!dead()) {
                try { progress.setVisibility(View.GONE); } catch (Throwable ignored) {}
                Toast.makeText(this, "Gagal lanjut ke episode berikutnya",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int prevEpisodeNumber() {
        // Episode 1 or below has no predecessor.
        if (currentEp <= 1) return -1;
        // An episode beyond the list with nothing listed after it steps back by one.
        if (!episodes.isEmpty() && !episodes.contains(currentEp)) {
            boolean hasLater = false;
            for (int i = 0; i < episodes.size(); i++) {
                Integer v = episodes.get(i);
                if (v != null && v > currentEp) { hasLater = true; break; }
            }
            if (!hasLater) return currentEp - 1;
        }
        // Otherwise the largest listed number below current: list 1, 2, 3, 5 with current 5 gives
        // 3. Current 12 beyond a list ending at 10 gives 11 from the branch above.
        int best = -1;
        for (int i = 0; i < episodes.size(); i++) {
            Integer v = episodes.get(i);
            if (v == null) continue;
            if (v < currentEp && (best < 0 || v > best)) best = v;
        }
        return best;
    }

    private android.view.GestureDetector swipeDetector;

    /**
     * Handed from the advance code to the next playEpisode call, which reads and clears it.
     */
    private boolean autoNextRequest = false;

    private void setupSwipe() {
        swipeDetector = new android.view.GestureDetector(this,
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    // Claiming the down event lets the detector receive the rest of the gesture.
                    @Override public boolean onDown(MotionEvent e) { return true; }

                    @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
                                                     float vx, float vy) {
                        if (e1 == null || e2 == null) return false;
                        // No new swipe while a slide animation is running.
                        if (dead() || sliding) return false;
                        float dy = e2.getY() - e1.getY();
                        float dx = e2.getX() - e1.getX();

                        // Ignore flings starting over the top bar or the bottom controls.
                        int h = playerView != null ? playerView.getHeight() : 0;
                        if (h > 0 && (e1.getY() > h - dp(110) || e1.getY() < dp(70))) {
                            return false;
                        }
                        // Thresholds: at least 90 dp vertical, at least 1.5 times the horizontal
                        // distance, and 700 px/s vertical speed. Example at density 3: 300 px up
                        // with 100 px sideways passes the first two, against 270 and 150 px.
                        if (Math.abs(dy) < dp(90)) return false;
                        if (Math.abs(dy) < Math.abs(dx) * 1.5f) return false;
                        if (Math.abs(vy) < 700) return false;

                        // Upward flings go forward and downward flings go back; forward past the
                        // list probes the server.
                        if (dy < 0) {
                            int next = nextEpisodeNumber();
                            if (next < 0) probeBeyondList(false);
                            else slideToEpisode(next, 1);
                        } else {
                            int prev = prevEpisodeNumber();
                            if (prev < 0) {
                                Toast.makeText(PlayerActivity.this,
                                        "Ini episode pertama", Toast.LENGTH_SHORT).show();
                            } else {
                                slideToEpisode(prev, -1);
                            }
                        }
                        swipeConsumed = true;
                        return true;
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipes are watched at the window level before children see events, except while a sheet
        // is open so sheet scrolling is left alone.
        boolean sheetOpen = (episodeDrawer != null
                && episodeDrawer.getVisibility() == View.VISIBLE)
                || (shareDrawer != null
                && shareDrawer.getVisibility() == View.VISIBLE);
        if (swipeDetector != null && !sheetOpen && !dead()) {
            // Each new gesture starts unconsumed.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) swipeConsumed = false;
            try { swipeDetector.onTouchEvent(ev); } catch (Throwable ignored) {}
            if (swipeConsumed) {
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Cancel the gesture for children so the release after a swipe isn't a tap.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    try { super.dispatchTouchEvent(cancel); }
                    finally { cancel.recycle(); }
                    swipeConsumed = false;
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Slides the current video out, switches at the end, then slides the new one in from the
     * opposite edge. dir 1 moves up: with height 2000 it goes to -2000, jumps to 2000, returns to
     * 0; dir -1 mirrors this. Without a laid-out view or during a slide it switches directly.
     */
    private void slideToEpisode(final int ep, final int dir) {
        if (dead()) return;
        if (playerView == null || playerView.getHeight() <= 0 || sliding) { playEpisode(ep); return; }
        int h = playerView.getHeight();
        sliding = true;
        final float out = dir * h;
        try {
            playerView.hideController();
            playerView.animate().cancel();
            playerView.animate()
                    .translationY(-out)
                    .setDuration(420)
                    .setInterpolator(new android.view.animation.AccelerateInterpolator(1.2f))
                    .withEndAction(() -> {
                        // If the activity died mid-animation only the flag is reset.
                        if (dead()) { sliding = false; return; }
                        try {
                            playEpisode(ep);
                            playerView.setTranslationY(out);
                            playerView.animate()
                                    .translationY(0)
                                    .setDuration(480)
                                    .setInterpolator(
                                            new android.view.animation.DecelerateInterpolator(1.5f))
                                    .withEndAction(() -> sliding = false)
                                    .start();
                        } catch (Throwable t) {
                            sliding = false;
                            if (playerView != null) playerView.setTranslationY(0);
                        }
                    })
                    .start();
        } catch (Throwable t) {
            sliding = false;
            try { playerView.setTranslationY(0); } catch (Throwable ignored) {}
            playEpisode(ep);
        }
    }

    private void setupControllerChrome() {
        try {
            // Clears the controller's background scrims and colours the time bar's played part and
            // scrubber in the brand red.
            View ctrlBg = playerView.findViewById(androidx.media3.ui.R.id.exo_controls_background);
            if (ctrlBg != null) ctrlBg.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            View bottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
            if (bottomBar != null) bottomBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            View timebarV = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (timebarV instanceof DefaultTimeBar) {
                DefaultTimeBar tb = (DefaultTimeBar) timebarV;
                tb.setPlayedColor(BRAND_RED);
                tb.setScrubberColor(BRAND_RED);
            }

            View settings = playerView.findViewById(androidx.media3.ui.R.id.exo_settings);
            if (settings != null) {
                settings.setVisibility(View.VISIBLE);
                // The controller's settings button opens the custom menu above instead of its own
                // behaviour.
                settings.setOnClickListener(v -> showSettingsMenu());
            }
        } catch (Throwable ignored) { }
    }

    // Adds a fullscreen button right after the controller's settings button.
    private void setupFullscreenButton() {
        try {
            View settings = playerView.findViewById(androidx.media3.ui.R.id.exo_settings);
            if (settings == null || !(settings.getParent() instanceof android.view.ViewGroup)) {
                return;
            }
            android.view.ViewGroup row = (android.view.ViewGroup) settings.getParent();
            ImageView fs = new ImageView(this);
            fs.setId(View.generateViewId());
            fs.setImageResource(R.drawable.ic_fullscreen);
            fs.setScaleType(ImageView.ScaleType.CENTER);
            fs.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            fs.setContentDescription("Layar penuh");
            // Hidden until a landscape video is detected.
            fs.setVisibility(View.GONE);
            android.view.ViewGroup.LayoutParams sp = settings.getLayoutParams();
            android.view.ViewGroup.LayoutParams fp;
            if (row instanceof LinearLayout) {
                // Matches the settings button's fixed size when it has one, otherwise 48 dp.
                fp = new LinearLayout.LayoutParams(
                        sp.width > 0 ? sp.width : dp(48),
                        sp.height > 0 ? sp.height : dp(48));
            } else {
                fp = new android.view.ViewGroup.LayoutParams(dp(48), dp(48));
            }
            int idx = row.indexOfChild(settings);
            row.addView(fs, idx + 1, fp);
            fs.setOnClickListener(v -> toggleFullscreen());
            btnFullscreen = fs;
        } catch (Throwable ignored) { }
    }

    private void onVideoOrientationKnown(boolean videoIsLandscape) {
        // Portrait or square video counts as not landscape and hides the fullscreen button.
        videoLandscape = videoIsLandscape;
        if (btnFullscreen != null) {
            btnFullscreen.setVisibility(videoIsLandscape ? View.VISIBLE : View.GONE);
        }
        if (videoIsLandscape) {

            // Free rotation only when not already fullscreen and not waiting for the upright
            // position, so a pending wait is not overridden.
            if (!fullscreenOn && portraitWatcher == null) {
                try {
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } catch (Throwable ignored) { }
            }
        } else {

            // Portrait video: end any wait, lock portrait and drop fullscreen chrome.
            stopPortraitWatcher();
            try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            catch (Throwable ignored) { }
            if (fullscreenOn) applyFullscreenUi(false);
        }
    }

    private void toggleFullscreen() {
        // Fullscreen applies only to landscape video.
        if (dead() || !videoLandscape) return;
        if (fullscreenOn) exitFullscreenToPortrait();
        else {
            stopPortraitWatcher();
            // Sensor landscape allows either landscape side but not portrait.
            try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
            catch (Throwable ignored) { }
            applyFullscreenUi(true);
        }
    }

    private void exitFullscreenToPortrait() {
        // Forces portrait, then for landscape video waits until the device is upright before
        // allowing sensor rotation again; otherwise the sensor would rotate straight back while
        // the device is still sideways.
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        catch (Throwable ignored) { }
        applyFullscreenUi(false);

        if (videoLandscape) startPortraitWatcher();
    }

    // Keeps portrait until the device is actually held upright, then hands rotation back to the sensor.
    private void startPortraitWatcher() {

        stopPortraitWatcher();
        try {
            portraitWatcher = new OrientationEventListener(this) {
                @Override public void onOrientationChanged(int degrees) {
                    if (degrees == ORIENTATION_UNKNOWN || dead()) return;
                    // Near portrait means within 25 degrees of upright or of upside down: 340 and
                    // 180 qualify, 90 does not.
                    boolean nearPortrait = (degrees <= 25 || degrees >= 335)
                            || (degrees >= 155 && degrees <= 205);
                    if (!nearPortrait) return;

                    // One-shot: the watcher removes itself on the first upright reading.
                    stopPortraitWatcher();

                    if (videoLandscape && !fullscreenOn) {
                        try {
                            setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        } catch (Throwable ignored) { }
                    }
                }
            };
            if (portraitWatcher.canDetectOrientation()) {
                portraitWatcher.enable();
            } else {
                portraitWatcher = null;
            }
        } catch (Throwable ignored) {
            portraitWatcher = null;
        }

        // Without an orientation sensor there is nothing to wait for, so rotation is unlocked
        // straight away.
        if (portraitWatcher == null && videoLandscape) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } catch (Throwable ignored) { }
        }
    }

    private void stopPortraitWatcher() {
        if (portraitWatcher != null) {
            try { portraitWatcher.disable(); } catch (Throwable ignored) { }
            portraitWatcher = null;
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dead()) return;

        // Fullscreen chrome follows the actual orientation, but only for landscape video.
        boolean nowLandscape = newConfig.orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        applyFullscreenUi(nowLandscape && videoLandscape);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // Losing focus resets the cache so the bars are hidden again once focus returns in
            // fullscreen.
            immersiveApplied = false;
            return;
        }
        if (fullscreenOn) setImmersiveBars(true);
    }

    private void setImmersiveBars(boolean hide) {
        // Sticky immersive mode: the bars hide and reappear briefly on an edge swipe.
        if (immersiveApplied == hide) return;
        immersiveApplied = hide;
        try {
            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (c == null) return;
            if (hide) {
                c.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                c.show(WindowInsetsCompat.Type.systemBars());
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Applies chrome for either state: bars, button icon and description, side control position
     * and scale, resize mode, and the controller shown on entry.
     */
    private void applyFullscreenUi(boolean on) {
        fullscreenOn = on;
        setImmersiveBars(on);
        if (btnFullscreen != null) {
            btnFullscreen.setImageResource(on
                    ? R.drawable.ic_fullscreen_exit
                    : R.drawable.ic_fullscreen);
            btnFullscreen.setContentDescription(on ? "Keluar layar penuh" : "Layar penuh");
        }

        View side = findViewById(R.id.playerSideControls);
        if (side != null) {
            android.view.ViewGroup.LayoutParams lp = side.getLayoutParams();
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                ((android.widget.FrameLayout.LayoutParams) lp).bottomMargin =
                        dp(on ? 52 : 76);
                side.setLayoutParams(lp);
            }
            // Scaled to 0.72 around its bottom-right corner once laid out, so it shrinks toward
            // where it is anchored.
            side.post(() -> {
                side.setPivotX(side.getWidth());
                side.setPivotY(side.getHeight());
                float s = on ? 0.72f : 1f;
                side.setScaleX(s);
                side.setScaleY(s);
            });
        }

        try {
            // Fit for landscape video, zoom for portrait, whichever state is being applied.
            playerView.setResizeMode(videoLandscape
                    ? androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                    : androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        } catch (Throwable ignored) { }

        if (on) {
            try { playerView.showController(); } catch (Throwable ignored) { }
        }
    }

    private ImageView imgPoster;
    private String posterLoadedUrl = "";

    // Poster image shown under the controls until the first video frame renders.
    private void setupPoster() {
        try {
            android.widget.FrameLayout overlay = playerView.getOverlayFrameLayout();
            if (overlay == null) return;
            imgPoster = new ImageView(this);
            imgPoster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgPoster.setBackgroundColor(0xFF000000);
            imgPoster.setClickable(false);
            imgPoster.setFocusable(false);
            // Added at index 0 so the audio badge, added later, stays above it.
            overlay.addView(imgPoster, 0,
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            loadPosterImage();
        } catch (Throwable ignored) {
            imgPoster = null;
        }
    }

    private void loadPosterImage() {
        // Skips when the normalized URL is already loaded. Decodes at most the screen size, capped
        // at 1080x1920, with at-most downsampling, high priority and no fade.
        if (imgPoster == null || dead() || imageUrl == null || imageUrl.isEmpty()) return;
        try {
            String url = ApiClient.normalizeMediaUrl(imageUrl);
            if (url.equals(posterLoadedUrl)) return;
            posterLoadedUrl = url;

            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int w = Math.min(dm.widthPixels, 1080);
            int h = Math.min(dm.heightPixels, 1920);
            com.bumptech.glide.Glide.with(this)
                    .load(url)
                    .override(w, h)
                    .downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy.AT_MOST)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                    .priority(com.bumptech.glide.Priority.HIGH)
                    .dontAnimate()
                    .into(imgPoster);
        } catch (Throwable ignored) { }
    }

    private void showPoster() {
        if (imgPoster != null) imgPoster.setVisibility(View.VISIBLE);
    }

    private void hidePoster() {
        if (imgPoster != null) imgPoster.setVisibility(View.GONE);
    }

    /**
     * Example: episode 3 of a 20-item list reads Episode 3 / 20. The next button hides only when
     * the current episode is the recorded end.
     */
    private void updateHeader() {
        int total = episodes.size();
        txtEpisode.setText(total > 0
                ? ("Episode " + currentEp + " / " + total)
                : ("Episode " + currentEp));
        btnNext.setVisibility(noMoreAfterEp == currentEp ? View.GONE : View.VISIBLE);
    }

    /**
     * Grid of episode numbers; holds its own copy of the list and the one episode to highlight.
     */
    static class EpisodeGridAdapter
            extends RecyclerView.Adapter<EpisodeGridAdapter.VH> {

        interface Listener { void onClick(int ep); }

        private final Listener listener;
        private final List<Integer> data = new ArrayList<>();
        private int active = 1;

        EpisodeGridAdapter(Listener l) { this.listener = l; }

        /**
         * Copies the list so later changes to the activity's list do not reach the grid until the
         * next call, then redraws every cell.
         */
        void setData(List<Integer> eps, int activeEp) {
            data.clear();
            data.addAll(eps);
            active = activeEp;
            notifyDataSetChanged();
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            View v = LayoutInflater.from(p.getContext())
                    .inflate(R.layout.item_episode_cell, p, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            int ep = data.get(pos);
            h.txt.setText(String.valueOf(ep));
            h.txt.setBackgroundResource(ep == active
                    ? R.drawable.bg_episode_cell_active
                    : R.drawable.bg_episode_cell);
            // Captures the episode number rather than the position, so the click reports the
            // number shown in the cell.
            h.itemView.setOnClickListener(v -> listener.onClick(ep));
        }

        @Override public int getItemCount() { return data.size(); }

        static class VH extends RecyclerView.ViewHolder {
            TextView txt;
            VH(@NonNull View v) {
                super(v);
                txt = v.findViewById(R.id.txtEpNum);
            }
        }
    }
}
