/*
 * Shows one series' detail screen. It reads the platform, book id, accent, label and list cover
 * from the launching intent, shows skeleton placeholders, then asks ApiClient for details and
 * fills in the title, synopsis, cover, episode grid and the similar and recommended shelves.
 * Episode numbers live in the shared eps list and are paged into tabs of TAB_SIZE. refreshResume
 * combines eps with HistoryStore to pick the resume episode, the play button text and the active
 * tab, and it runs again on every onResume. Bottom navigation and the platform sheet send the user
 * back to MainActivity with extras and clear-top flags, then finish this screen.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.data.TokenStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    /**
     * onCreate turns a null accent or label into ""; platform and bookId may stay null if the
     * extras are missing, and they are passed on unchanged to the API, history and player.
     */
    private String platform, bookId, accent = "", label = "";
    /**
     * Holds the untruncated synopsis so the expand toggle can set the text again after it changes
     * maxLines and ellipsize.
     */
    private String fullIntro = "";
    private boolean introExpanded = false;
    private HistoryStore history;
    /**
     * Shows only the slice of eps that belongs to the selected tab, not the whole list.
     */
    private PlayerActivity.EpisodeGridAdapter epAdapter;
    private LinearLayout epTabs;
    private View epTabScroll;
    /**
     * Episodes per tab. For example, 75 episodes give (75+29)/30 = 3 tabs, labelled 1-30, 31-60
     * and 61-75.
     */
    private static final int TAB_SIZE = 30;
    private Button playBtn;
    private Button retryBtn;
    private ApiClient api;
    private String posterUrl = "";
    /**
     * posterUrl is overwritten by the detail portrait and by each successful load, so this copy is
     * what keeps the list card cover available as the last candidate.
     */
    private String listPosterUrl = ""; // cover dari card di list, fallback ke cover portrait
    /**
     * URL whose drawable is currently in the cover view; loadCoverCandidates compares against it
     * so it does not load the same image twice.
     */
    private String shownCoverUrl = "";
    private final List<Integer> eps = new ArrayList<>();
    /**
     * Defaults to 1 when there is no history entry; the play button reads it at click time.
     */
    private int resumeEp = 1;
    private final List<JSONObject> platforms = new ArrayList<>();
    /**
     * -1 means no tab has been chosen yet. lastResumeTab stores the tab that held the resume
     * episode at the previous refresh, so a tab the user picked survives until the resume episode
     * moves to another tab.
     */
    private int selectedTab = -1;
    private int lastResumeTab = -1;
    private PlatformSheetController platformSheet;

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        setContentView(R.layout.activity_detail);
        platform = getIntent().getStringExtra("platform");
        bookId = getIntent().getStringExtra("book_id");
        accent = getIntent().getStringExtra("accent"); if (accent == null) accent = "";
        label = getIntent().getStringExtra("label");
        // Cover pertama = portrait dari list.
        String imgExtra = getIntent().getStringExtra("image");
        // Both cover fields start from the list card image, so the cover appears at once and the
        // player gets an image even before the detail response arrives.
        if (imgExtra != null) { posterUrl = imgExtra; listPosterUrl = imgExtra; }
        if (label == null) label = "";
        history = new HistoryStore(this);
        api = new ApiClient(new TokenStore(this));

        ImageView img = findViewById(R.id.imgCover);
        TextView title = findViewById(R.id.txtTitle);
        TextView platformBadge = findViewById(R.id.txtPlatform);
        TextView intro = findViewById(R.id.txtIntro);
        TextView expandIntro = findViewById(R.id.btnExpandIntro);
        Button play = findViewById(R.id.btnPlay);
        RecyclerView recommendations = findViewById(R.id.recyclerRecs);
        RecyclerView similar = findViewById(R.id.recyclerSimilar);
        // Both shelves share this listener. It opens a new detail screen for the tapped item and
        // finishes this one, so hopping between series does not deepen the back stack.
        PosterMiniAdapter recAdapter = new PosterMiniAdapter(
                d -> { Intent intent = new Intent(DetailActivity.this, DetailActivity.class);
                    intent.putExtra("platform", d.optString("platform"));
                    intent.putExtra("book_id", d.optString("book_id"));
                    intent.putExtra("image", d.optString("image"));
                    startActivity(intent); finish(); });
        PosterMiniAdapter simAdapter = new PosterMiniAdapter(recAdapter.listener);
        recommendations.setLayoutManager(new GridLayoutManager(this, 3));
        similar.setLayoutManager(new GridLayoutManager(this, 3));
        recommendations.setAdapter(recAdapter);
        similar.setAdapter(simAdapter);
        RecyclerView epRec = findViewById(R.id.recyclerEpisodes);
        epRec.setLayoutManager(new GridLayoutManager(this, 6));
        // The grid passes an episode number, not a position, and that number goes straight to the
        // player.
        epAdapter = new PlayerActivity.EpisodeGridAdapter(ep -> openPlayer(ep));
        epRec.setAdapter(epAdapter);
        epTabs = findViewById(R.id.episodeTabs);
        epTabScroll = findViewById(R.id.episodeTabScroll);
        playBtn = play;
        // resumeEp is read when the button is clicked, so the click follows the latest
        // refreshResume.
        play.setOnClickListener(v -> openPlayer(resumeEp));

        // Tombol expand / sembunyikan sinopsis.
        expandIntro.setOnClickListener(v -> {
            // The text is set again after each mode switch so the new line limit and ellipsis take
            // effect on the full synopsis.
            introExpanded = !introExpanded;
            if (introExpanded) {
                intro.setMaxLines(Integer.MAX_VALUE);
                intro.setEllipsize(null);
                expandIntro.setText("Sembunyikan");
            } else {
                intro.setMaxLines(3);
                intro.setEllipsize(TextUtils.TruncateAt.END);
                expandIntro.setText("Lihat Selengkapnya");
            }
            intro.setText(fullIntro);
        });

        // === Platform Sheet ===
        platformSheet = new PlatformSheetController(this, findViewById(R.id.platformSheetInclude),
                (p, lbl) -> {
                    Intent mi = new Intent(DetailActivity.this, MainActivity.class);
                    mi.putExtra("platform", p);
                    mi.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mi);
                    finish();
                });

        // === Bottom Navigation ===
        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                goHomeMain(); return true;
            } else if (id == R.id.nav_riwayat) {
                // Returning false keeps the history item from becoming selected, because
                // HistoryActivity opens on top while this screen stays.
                startActivity(new Intent(this, HistoryActivity.class)); return false; // jangan pilih tab ini
            } else if (id == R.id.nav_search) {
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("open_search", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i); finish(); return true;
            } else if (id == R.id.nav_platform) {
                // The platform item toggles the sheet in place, with no navigation; the reselect
                // listener below repeats the toggle for taps on an item that is already selected.
                if (platformSheet.isVisible()) platformSheet.hide();
                else platformSheet.show();
                return true;
            } else if (id == R.id.nav_profile) {
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("open_profile", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i); finish(); return true;
            }
            return false;
        });
        bottomNav.setOnItemReselectedListener(item -> {
            if (item.getItemId() == R.id.nav_platform) {
                if (platformSheet.isVisible()) platformSheet.hide();
                else platformSheet.show();
            } else if (item.getItemId() == R.id.nav_home) {
                goHomeMain();
            }
        });

        // Runs alongside the detail request; its result only fills the platform sheet.
        loadPlatforms();

        // Terapkan cover pertama (portrait dari list) segera.
        if (posterUrl != null && !posterUrl.isEmpty() && !"null".equals(posterUrl)) {
            List<String> first = new ArrayList<>(); first.add(posterUrl);
            loadCoverCandidates(img, first, 0);
        }
        // Skeleton sementara detail dimuat.
        Skeleton.pulse(img);
        // Each skeleton is inserted above its RecyclerView. The returned references (possibly
        // null) are captured so both callbacks can remove them.
        View episodeSk = addSkeletonBefore(R.id.recyclerEpisodes, episodeSkeleton());
        View similarSk = addSkeletonBefore(R.id.recyclerSimilar, Skeleton.shelf(this, false));
        View recsSk = addSkeletonBefore(R.id.recyclerRecs, Skeleton.shelf(this, false));

        api.detail(platform, bookId, new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject res){
                // Both callbacks remove the skeletons first, so they never outlive the request.
                removeSk(episodeSk); removeSk(similarSk); removeSk(recsSk);
                Skeleton.stopPulse(img);
                JSONObject video = res.optJSONObject("video");
                if (video != null) {
                    title.setText(video.optString("title"));
                    fullIntro = video.optString("intro");
                    // A blank intro falls back to description; the later null check guarantees
                    // fullIntro is never null for length().
                    if (fullIntro == null || fullIntro.trim().isEmpty()) fullIntro = video.optString("description");
                    if (fullIntro == null) fullIntro = "";
                    intro.setText(fullIntro);
                    // A fixed 90-character threshold decides whether the expand control shows; the
                    // rendered line count is not measured.
                    expandIntro.setVisibility(fullIntro.length() > 90 ? View.VISIBLE : View.GONE);
                    // Kandidat cover bertingkat: portrait dari /detail dulu, baru fallback.
                    String portrait = firstImage(video);
                    // posterUrl moves to the detail portrait right away, so the player receives it
                    // even while the Glide load is still pending.
                    if(!portrait.isEmpty()) posterUrl = portrait;
                    String platformName = video.optString("platform_label");
                    if(platformName == null || platformName.isEmpty()) platformName = platform != null ? platform : "";
                    platformBadge.setText(platformName.toUpperCase());
                    if(accent != null && !accent.isEmpty()) platformBadge.setBackgroundColor(Ui.parse(accent, 0xFFDC2626));
                    // A label from the intent takes precedence; only an empty one is replaced by
                    // the badge name sent to the player.
                    if(label.isEmpty()) label = platformName;
                    // Candidate order is detail portrait, then its /id/ variant, then the list
                    // cover. For example, ".../en/a.jpg" gives [".../en/a.jpg", ".../id/a.jpg",
                    // listCover], and addCand drops blanks, "null" and duplicates.
                    List<String> cands = new ArrayList<>();
                    addCand(cands, portrait);
                    // Jika portrait punya /en/, coba juga versi /id/.
                    if(portrait != null && portrait.contains("/en/"))
                        addCand(cands, portrait.replace("/en/", "/id/"));
                    // Fallback: cover dari card.
                    addCand(cands, listPosterUrl);
                    // With no candidates, only the pulse stops; any cover already drawn from the
                    // list image stays.
                    if(cands.isEmpty()) Skeleton.stopPulse(img);
                    else loadCoverCandidates(img, cands, 0);
                }

                simAdapter.setData(ApiClient.arr(res, "similar"));
                recAdapter.setData(ApiClient.arr(res, "recommendations"));
                // Sembunyikan judul section bila datanya kosong.
                View sH = findViewById(R.id.hdrSimilar); if (sH != null) sH.setVisibility(simAdapter.getItemCount()>0?View.VISIBLE:View.GONE);
                View rH = findViewById(R.id.hdrRecs); if (rH != null) rH.setVisibility(recAdapter.getItemCount()>0?View.VISIBLE:View.GONE);

                // Parse episode: serial_number atau episode, skip entri kosong.
                eps.clear();
                JSONArray eArr = ApiClient.arr(res, "episodes");
                // With no episode objects, numbers 1..total are generated from total_episodes, or
                // from total_episode when that key is absent. A total of 0 leaves eps empty, which
                // hides the episodes title in refreshResume.
                if (eArr.length() == 0) {
                    int total = video != null ? video.optInt("total_episodes", video.optInt("total_episode", 0)) : 0;
                    for (int i = 1; i <= total; i++) eps.add(i);
                } else {
                    for (int i = 0; i < eArr.length(); i++) {
                        JSONObject e = eArr.optJSONObject(i);
                        if (e == null) continue;
                        // serial_number is preferred, then episode, then position+1, and values
                        // below 1 are clamped to 1. Duplicates are kept, and refreshResume's
                        // indexOf finds the first one.
                        int sn = e.optInt("serial_number", e.optInt("episode", i + 1));
                        eps.add(Math.max(1, sn));
                    }
                }
                // Called only after eps is filled, so tab count and resume tab reflect the real
                // episode list.
                refreshResume();
            }
            @Override public void onError(String m){
                removeSk(episodeSk); removeSk(similarSk); removeSk(recsSk);
                Skeleton.stopPulse(img);
                // Treats as slow either the exact slow-connection message or a lower-cased message
                // containing timeout, timed out, failed to connect or unable to resolve; all of
                // these are then shown as that one message.
                boolean slow = (m != null && (m.equals(ApiClient.SLOW_MSG)
                        || m.toLowerCase().contains("timeout") || m.toLowerCase().contains("timed out")
                        || m.toLowerCase().contains("failed to connect") || m.toLowerCase().contains("unable to resolve")));
                if(slow) m = ApiClient.SLOW_MSG;
                else if(m == null || m.isEmpty()) m = "Seri ini belum punya episode atau gagal dimuat. Coba seri lain.";
                Toast.makeText(DetailActivity.this, m, Toast.LENGTH_LONG).show();
                title.setText(slow ? "Gagal memuat" : "Seri tidak tersedia");
                intro.setText(m);
                expandIntro.setVisibility(View.GONE);
                // The retryBtn check builds the button only once per activity instance. It is
                // placed right after intro and calls recreate, which reloads with the same intent.
                // If addView throws, the field is reset so a later error can try again.
                if(retryBtn == null && intro.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) intro.getParent();
                    retryBtn = new Button(DetailActivity.this);
                    retryBtn.setText("Coba Lagi");
                    retryBtn.setAllCaps(false);
                    retryBtn.setTextColor(0xFFFFFFFF);
                    retryBtn.setBackgroundResource(R.drawable.bg_btn_red);
                    retryBtn.setOnClickListener(v -> recreate());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(DetailActivity.this,44));
                    lp.leftMargin = Ui.dp(DetailActivity.this,16); lp.topMargin = Ui.dp(DetailActivity.this,8);
                    try { parent.addView(retryBtn, parent.indexOfChild(intro)+1, lp); } catch (Throwable ignored) { retryBtn = null; }
                }
                // On error both shelf headers are hidden outright, whatever the adapters hold.
                View sH = findViewById(R.id.hdrSimilar); if (sH != null) sH.setVisibility(View.GONE);
                View rH = findViewById(R.id.hdrRecs); if (rH != null) rH.setVisibility(View.GONE);
            }
        });
    }

    /** Skeleton grid 6 kolom x 3 baris untuk area episode sebelum detail selesai dimuat. */
    private View episodeSkeleton() {
        // Builds 3 rows of 6 equal-weight 44dp boxes so the placeholder matches the 6-column
        // episode grid.
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this,12), Ui.dp(this,4), Ui.dp(this,12), 0);
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = Ui.dp(this,8);
            for (int c = 0; c < 6; c++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this,44), 1f);
                lp.leftMargin = Ui.dp(this,4); lp.rightMargin = Ui.dp(this,4);
                row.addView(Skeleton.box(this, 0, 0, 8f), lp);
            }
            wrap.addView(row, rowLp);
        }
        return wrap;
    }

    /** Sisipkan skeleton tepat sebelum sebuah view (mis. RecyclerView) di parent-nya. Return null bila id tak ada. */
    private View addSkeletonBefore(int anchorId, View skeleton) {
        View anchor = findViewById(anchorId);
        if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) return null;
        ViewGroup parent = (ViewGroup) anchor.getParent();
        // Inserting at the anchor's own index pushes the anchor down one slot, so the skeleton
        // sits directly above it.
        parent.addView(skeleton, parent.indexOfChild(anchor));
        return skeleton;
    }

    /** Ambil URL gambar portrait dari field umum, lalu dari raw. */
    private static String firstImage(JSONObject v){
        // A null video yields "", which callers treat as "no portrait".
        if(v==null) return "";
        // Kandidat ditelusuri bertingkat:
        // 1) cover/image/poster/thumbnail/thumb -> 2) raw.* -> "".
        String[] keys={"cover","image","poster","thumbnail","thumb"};
        for(String k:keys){
            String x=v.optString(k,"");
            if(x!=null&&!x.trim().isEmpty()&&!"null".equals(x.trim())) return x.trim();
        }
        JSONObject raw=v.optJSONObject("raw");
        if(raw!=null)
            for(String k:new String[]{"cover","image","poster","thumbnail"}){
                String x=raw.optString(k,"");
                if(x!=null&&!x.trim().isEmpty()&&!"null".equals(x.trim())) return x.trim();
            }
        return "";
    }

    /**
     * Trims before the duplicate check, so " a " and "a" count as a single candidate.
     */
    private static void addCand(List<String> cands, String u){
        if(u==null) return;
        u = u.trim();
        if(!u.isEmpty() && !"null".equals(u) && !cands.contains(u)) cands.add(u);
    }

    /** Muat cover bertingkat: coba kandidat per indeks, lanjut ke berikutnya kalau gagal (onLoadFailed). */
    private void loadCoverCandidates(final ImageView img, final List<String> cands, final int idx){
        // Returns early once the activity is finishing or destroyed, which also stops failure
        // retries that arrive after the screen closes.
        if (isFinishing() || isDestroyed()) return;
        // Past the last candidate, the pulse stops and whatever drawable is already shown is left
        // in place.
        if(idx >= cands.size()) {
            Skeleton.stopPulse(img);
            return; // semua gagal -> biarkan kosong
        }
        String url = cands.get(idx);
        // Skips the request when this URL is already displayed, for example when the detail
        // portrait equals the list cover that was loaded first.
        if (url.equals(shownCoverUrl) && img.getDrawable() != null) { Skeleton.stopPulse(img); return; }
        com.bumptech.glide.Glide.with(this)
            .load(ApiClient.normalizeMediaUrl(url))
            .dontAnimate()
            .into(new com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>(){
                @Override public void onResourceReady(@NonNull android.graphics.drawable.Drawable r, @Nullable com.bumptech.glide.request.transition.Transition<? super android.graphics.drawable.Drawable> t){
                    // A successful load records the URL as shown and as posterUrl, so the player
                    // receives the cover that actually loaded.
                    shownCoverUrl = url; posterUrl = url;
                    img.setImageDrawable(r);
                    Skeleton.stopPulse(img);
                }
                // Left empty, so the drawable stays in the ImageView after Glide clears the
                // request.
                @Override public void onLoadCleared(@Nullable android.graphics.drawable.Drawable p){ }
                @Override public void onLoadFailed(@Nullable android.graphics.drawable.Drawable err){
                    // Each failure moves one index forward, so one call chain makes at most
                    // cands.size() requests.
                    loadCoverCandidates(img, cands, idx+1); // gagal -> coba kandidat berikutnya
                }
            });
    }

    private void removeSk(View v){
        // Ignores null, which addSkeletonBefore returns when the anchor is missing.
        if(v!=null && v.getParent() instanceof ViewGroup)
            ((ViewGroup)v.getParent()).removeView(v);
    }

    /** Kembali ke Home. */
    private void goHomeMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("go_home", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one;
        // the go_home extra tells it to show home.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /** Muat daftar platform dari API (untuk isi grid bottom sheet). */
    private void loadPlatforms(){
        // Errors are ignored, so the sheet keeps whatever platforms it had before.
        api.platforms(new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject res){
                // Cleared before refilling so a repeated call does not duplicate entries; null
                // array items are skipped.
                platforms.clear();
                JSONArray arr = ApiClient.arr(res, "items");
                for(int i=0;i<arr.length();i++){
                    JSONObject p = arr.optJSONObject(i);
                    if(p != null) platforms.add(p);
                }
                platformSheet.setPlatforms(platforms);
            }
            @Override public void onError(String m){ }
        });
    }

    private void refreshResume(){
        // History is keyed by platform and bookId. With no entry, the button reads "Mulai Nonton"
        // and resume falls back to episode 1.
        HistoryStore.Entry e = history.get(platform, bookId);
        resumeEp = e != null ? e.episode : 1;
        if (playBtn != null) playBtn.setText(e != null ? "Lanjut Ep " + resumeEp : "Mulai Nonton");
        // Ceiling division, so an empty list gives 0 tabs and 31 episodes give 2.
        int tabCount = (eps.size() + TAB_SIZE - 1) / TAB_SIZE;
        // If the resume episode is not in eps, for example episode 80 of a 75-item list, the
        // resume tab falls back to 0.
        int epIdx = eps.indexOf(resumeEp);
        int resumeTab = epIdx >= 0 ? epIdx / TAB_SIZE : 0;
        // Riwayat refresh sering dipanggil dari onResume. Pilihan tab user tidak boleh
        // di-reset kecuali tab lama sudah tidak ada atau episode resume pindah tab.
        if (selectedTab < 0 || selectedTab >= tabCount || resumeTab != lastResumeTab) {
            selectedTab = resumeTab;
            lastResumeTab = resumeTab;
        }
        renderEpisodeTabs(tabCount);
        showTab(selectedTab);
        View title = findViewById(R.id.txtEpisodesTitle);
        if (title != null) title.setVisibility(eps.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Pills are rebuilt from scratch on every call. One tab or none hides the scroll strip
     * entirely, leaving the grid to show every episode.
     */
    private void renderEpisodeTabs(int tabCount){
        if(epTabs == null) return;
        epTabs.removeAllViews();
        if (tabCount <= 1) {
            if(epTabScroll != null) epTabScroll.setVisibility(View.GONE); return;
        }
        if(epTabScroll != null) epTabScroll.setVisibility(View.VISIBLE);
        for (int ti = 0; ti < tabCount; ti++) {
            final int tabIndex = ti;
            // Labels come from list positions, not stored episode numbers. For example, the second
            // tab of 75 reads "31-60" even if eps holds different serial numbers.
            int tabStart = ti * TAB_SIZE + 1;
            int tabEnd = Math.min(eps.size(), (ti + 1) * TAB_SIZE);
            TextView pill = new TextView(this);
            pill.setText(tabStart + "-" + tabEnd);
            pill.setTextSize(13);
            pill.setTypeface(null, Typeface.BOLD);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(Ui.dp(this,14), Ui.dp(this,7), Ui.dp(this,14), Ui.dp(this,7));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(Ui.dp(this,4), 0, Ui.dp(this,4), 0);
            pill.setLayoutParams(lp);
            // tabCount is captured when the pill is created, and a click rebuilds every pill
            // before showing the chosen slice.
            pill.setOnClickListener(v -> { selectedTab = tabIndex; renderEpisodeTabs(tabCount); showTab(tabIndex); });
            epTabs.addView(pill);
        }
        styleTabs();
    }

    private void styleTabs(){
        if(epTabs == null) return;
        // Uses the screen accent for the selected pill, with a red fallback; all other pills get a
        // fixed gray.
        int accentColor = Ui.parse(accent, 0xFFDC2626);
        for (int i = 0; i < epTabs.getChildCount(); i++) {
            TextView tv = (TextView) epTabs.getChildAt(i);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Ui.dp(this,16));
            if (i == selectedTab) { bg.setColor(accentColor); tv.setTextColor(0xFFFFFFFF); }
            else { bg.setColor(0xFF27272A); tv.setTextColor(0xFFA1A1AA); }
            tv.setBackground(bg);
        }
        // Scroll agar pill aktif terlihat.
        int idx = selectedTab;
        if (epTabScroll instanceof android.widget.HorizontalScrollView && idx >= 0 && idx < epTabs.getChildCount()) {
            ((android.widget.HorizontalScrollView) epTabScroll).post(() -> {
                TextView active = (TextView) epTabs.getChildAt(idx);
                int target = Math.max(0, active.getLeft() - Ui.dp(this,24));
                ((android.widget.HorizontalScrollView) epTabScroll).smoothScrollTo(target, 0);
            });
        }
    }

    private void showTab(int tabIndex){
        if (epAdapter == null) return;
        // For example, tab 2 of 75 episodes gives from=60 and to=75. A negative index is treated
        // as 0, and an index past the end gives an empty slice.
        int from = Math.max(0, tabIndex) * TAB_SIZE, to = Math.min(eps.size(), from + TAB_SIZE);
        // The slice is copied into a new list because subList is a live view of eps, which is
        // cleared when details reload.
        java.util.List<Integer> sub = from < to ? new java.util.ArrayList<>(eps.subList(from, to)) : new java.util.ArrayList<>();
        epAdapter.setData(sub, resumeEp);
        styleTabs();
    }

    /**
     * Also runs on first display, before details arrive, with eps still empty; it is re-run after
     * the response and whenever the user returns from the player.
     */
    @Override protected void onResume(){ super.onResume(); if(history != null) refreshResume(); }

    private void openPlayer(int ep){
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("platform", platform);
        i.putExtra("book_id", bookId);
        i.putExtra("episode", ep);
        i.putExtra("accent", accent);
        i.putExtra("label", label);
        // The image extra is added only when a cover URL is known, so the player may get none.
        if (posterUrl != null && !posterUrl.isEmpty()) i.putExtra("image", posterUrl);
        startActivity(i);
    }

    @Override public void onBackPressed(){
        // Back closes an open platform sheet first; only a second press leaves the screen.
        if(platformSheet != null && platformSheet.isVisible()){
            platformSheet.hide();
            return;
        }
        super.onBackPressed();
    }

    static class PosterMiniAdapter extends RecyclerView.Adapter<PosterMiniAdapter.VH> {
        private final List<JSONObject> data = new ArrayList<>();
        /**
         * Package-private so onCreate can hand the same listener to the second shelf adapter.
         */
        private final MainActivity.PosterAdapter.Listener listener;

        PosterMiniAdapter(MainActivity.PosterAdapter.Listener l){
            this.listener = l;
        }

        void setData(JSONArray arr){
            data.clear();
            // Skip entry kosong dan seri tanpa episode.
            for(int i=0;i<arr.length();i++){
                JSONObject o = arr.optJSONObject(i);
                if(o == null) continue;
                // Items without total_episodes are kept. Items that have the key are kept only
                // when its value is above 0, and a value optInt cannot parse counts as 1, so it is
                // kept too.
                if(!o.has("total_episodes") || o.optInt("total_episodes",1) > 0) data.add(o);
            }
            notifyDataSetChanged();
        }

        @NonNull @Override public VH onCreateViewHolder(ViewGroup p, int v){
            View view = LayoutInflater.from(p.getContext()).inflate(R.layout.item_poster, p, false);
            return new VH(view);
        }

        @Override public void onBindViewHolder(VH h, int i){
            JSONObject o = data.get(i);
            h.title.setText(o.optString("title"));
            Ui.tintBadge(h.badge, o.optString("platform_label"), o.optString("platform_accent"));
            // The placeholder drawable doubles as the error image, so a failed poster never leaves
            // the cell blank.
            Glide.with(h.img.getContext()).load(ApiClient.normalizeMediaUrl(o.optString("image")))
                .placeholder(R.drawable.bg_poster_placeholder)
                .error(R.drawable.bg_poster_placeholder)
                .into(h.img);
            // The click captures this row's JSON object, so the listener receives the item that
            // was bound at this position.
            h.itemView.setOnClickListener(v -> listener.onClick(o));
        }

        @Override public int getItemCount(){
            return data.size();
        }

        static class VH extends RecyclerView.ViewHolder {
            ImageView img;
            TextView title;
            TextView badge;

            VH(@NonNull View v){
                super(v);
                img = v.findViewById(R.id.imgPoster);
                title = v.findViewById(R.id.txtTitle);
                badge = v.findViewById(R.id.txtBadge);
            }
        }
    }
}
