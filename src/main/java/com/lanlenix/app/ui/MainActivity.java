/*
 * Main screen after login: one activity that switches between a home page of horizontal shelves, a
 * paged three-column grid for a single platform or a search, and an account page, driven by a
 * bottom navigation bar, a platform picker sheet and a side drawer. Most navigation ends in
 * load(), which picks shelf mode or grid mode from currentPlatform, currentKeyword and searchMode.
 * Shelf mode rebuilds the home through loadShelves and a chain of per-platform loadNextShelf
 * requests; grid mode pages through api.browse and, for a newly opened platform, first fetches its
 * feed tabs. Two generation counters, shelfGen and browseGen, are bumped on reloads and checked in
 * each network callback, so late responses from an earlier view are dropped. Skeleton placeholders
 * are attached per section and removed as that section's data arrives or fails. Tab and filter
 * state is written to the saved-instance bundle and replayed once through restoreTabState when the
 * activity is recreated.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.HistoryStore;
import com.lanlenix.app.data.LangStore;
import com.lanlenix.app.data.TokenStore;
import com.lanlenix.app.push.PushRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /** Diset dari luar saat paket/premium berubah; onResume lalu memuat ulang katalog & profil. */
    public static volatile boolean entitlementsDirty;

    /**
     * ApiClient is built on the TokenStore, which also decides the login check in onCreate;
     * HistoryStore feeds the Lanjut Tonton shelf and is wiped on logout.
     */
    private ApiClient api;
    private TokenStore store;
    private HistoryStore history;
    private DrawerLayout drawer;

    /**
     * The hero's view is re-added at the top of homeShelves on every shelf rebuild; heroItems
     * collects candidate items until either six are gathered or finishHero hands over whatever was
     * found.
     */
    private HeroSlider hero;
    private final List<JSONObject> heroItems = new java.util.ArrayList<>();
    private LinearLayout homeShelves;

    // bar suggestion + chip platform (dipakai ulang; disembunyikan dari tampilan, platform via bottom nav)
    private android.view.View chipScroll;
    /**
     * Chips are rebuilt by loadPlatforms for VIP-group platforms; each chip's tag holds its slug,
     * which syncChips compares with currentPlatform to set the checked state.
     */
    private com.google.android.material.chip.ChipGroup chips;
    private RecyclerView recycler;
    private SwipeRefreshLayout swipe;
    /**
     * homeScroll (shelves) and gridWrap (browse or search grid) are switched by load(): one is
     * made visible and the other gone on every call.
     */
    private NestedScrollView homeScroll;
    private android.view.View gridWrap;
    /**
     * Cleared and rebuilt by buildGridHeader on each grid reset; for platform pages it holds the
     * title row, the optional tab row and skSlot.
     */
    private android.widget.FrameLayout gridHeader;
    /**
     * Owns the platform picker overlay; its visibility feeds syncNavIndicator, onSaveInstanceState
     * and the first step of onBackPressed.
     */
    private PlatformSheetController platformSheet;
    /** Feed aktif pada tab feed platform ("" = tanpa tab feed). */
    private String currentFeed = "";
    /** Slug platform yang tab feed-nya sudah di-fetch. "" = belum ada / bukan platform page. */
    private String feedTabsFor = "";
    /**
     * Holds the current platform's feed tabs only when there are at least two usable ones;
     * otherwise it is empty and no tab row is drawn.
     */
    private final List<JSONObject> feedTabs = new java.util.ArrayList<>();
    /** Token generasi untuk fetch tab feed; respons basi di-drop &amp; clear loading terjaga. */
    private int browseGen = 0;
    /**
     * Kept so buildGridHeader can carry the tab row's horizontal scroll offset across a rebuild;
     * null whenever the current header has no tab row.
     */
    private android.widget.HorizontalScrollView tabsScroll;
    private Spinner searchSpinner;

    /**
     * Adapter of the browse grid only; each shelf row creates its own PosterAdapter with a fixed
     * cell width.
     */
    private PosterAdapter adapter;
    /**
     * Together with currentKeyword and searchMode it decides shelf versus grid mode in
     * isShelfMode, so changing it without calling load leaves the wrong view on screen.
     */
    private String currentPlatform = "";   // "" = semua platform
    private String currentKeyword = "";
    // Search mode: halaman Cari. Filter platform terpisah dari bottom nav. "" = semua.
    private boolean searchMode = false;
    /**
     * Filters search results and is set from the spinner; load() uses it instead of
     * currentPlatform while searchMode is on.
     */
    private String searchPlatform = "";
    /**
     * Raised while fillSearchSpinner repopulates, so the spinner's selection callback ignores the
     * events caused by setAdapter and setSelection.
     */
    private boolean searchSpinnerFilling = false;
    private final List<String> searchSpinnerSlugs = new java.util.ArrayList<>();  // slug per posisi spinner Cari (paralel)
    /**
     * Next grid page to request; reset to 1 by load(true) and advanced only after a page arrives.
     */
    private int page = 1;
    // Generasi pemuat shelf; di-bump tiap reload supaya respons basi tidak menambah blok ganda.
    private int shelfGen = 0;
    // Browse platform/grid dimuat segmen demi segmen (tidak menunggu semua).
    private boolean hasMore = true;
    /**
     * True while a grid page or a feed-tab fetch is in flight; the scroll listener and non-reset
     * load calls skip work while it is set.
     */
    private boolean loading = false;

    // Skeleton ditandai lalu dilepas per segmen saat data per-bagian tiba (tidak sekaligus).
    private android.view.View skHero, skGrid, skChips, skShelf;
    // Slot di bawah header grid; skeleton grid ditempel di sini supaya tepat di bawah bar header.
    private android.widget.FrameLayout skSlot;
    // Wadah shelf "Lanjut Tonton" di halaman home.
    private android.widget.FrameLayout continueHolder;
    // Bottom nav: snapshot daftar platform untuk icon/label nav.
    private final List<JSONObject> platforms = new java.util.ArrayList<>();
    // Hero sudah diisi untuk generasi shelf saat ini.
    private boolean heroDone;

    /**
     * setSpinner cancels any pending run of this task before turning the refresh indicator off.
     */
    private final Runnable spinnerTimeout = () -> {      // aman: spinner tak boleh menyangkut selamanya
        if (swipe != null) swipe.setRefreshing(false);
    };

    /**
     * Kept between renders so applyTheme can re-render the profile in the new colours without
     * another request.
     */
    private JSONObject profileMe;            // terakhir dimuat; disimpan supaya tema bisa re-render tanpa refetch
    /**
     * Filled by checkoutConfig in loadMember and passed to ProfileRenderer; may still be null when
     * the first render happens.
     */
    private JSONArray profilePkgs;
    private boolean profileMode = false;
    /**
     * Counts consecutive rate-limit retries for the shelf currently loading; loadNextShelf allows
     * two and resets it on success or skip.
     */
    private int shelfRetry = 0;             // retry saat server minta jeda (rate-limit)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        store = new TokenStore(this);
        api = new ApiClient(store);
        history = new HistoryStore(this);

        // Without a session the activity hands off to login and returns before setContentView, so
        // every view field stays null; the drawer and platformSheet null checks in the state
        // methods depend on this.
        if (!store.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Area di luar sidebar digelapkan.
        drawer = findViewById(R.id.drawerLayout);
        // Semi-transparent black scrim over the content while the drawer is open.
        drawer.setScrimColor(0x99000000);

        // Recomputes the highlighted sidebar row on each open, since the account page may have
        // been shown or hidden since the last time.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(android.view.View d) { updateSidebarState(); }
        });

        // Sidebar 78% lebar layar (maks 340dp).
        android.view.View sidebar = findViewById(R.id.memberSidebar);
        // Width example: at density 3 on a 1080 px screen, 340 dp is 1020 px and 78% is 842 px, so
        // the sidebar gets 842 px; on a wide screen the 340 dp cap is smaller and wins.
        if (sidebar != null) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxPx = (int) (340 * dm.density);
            int pctPx = (int) (dm.widthPixels * 0.78f);
            int w = Math.min(maxPx, pctPx);
            ViewGroup.LayoutParams lp = sidebar.getLayoutParams();
            lp.width = w;
            sidebar.setLayoutParams(lp);
        }

        // Bar pilihan platform dilepas dari layout (platform pindah ke bottom nav). Ref
        // dipakai ulang: bar dipasang lagi di home saat shelf dimuat; klik tetap lewat load.
        chips = findViewById(R.id.chipPlatforms);
        // The chip row's scroll container is detached here but kept in chipScroll; loadShelves
        // adds it back to homeShelves on each rebuild, which needs it to have no parent or addView
        // would throw.
        chipScroll = (android.view.View) chips.getParent();
        if (chipScroll.getParent() != null) ((ViewGroup) chipScroll.getParent()).removeView(chipScroll);

        // The hero's tap and play callbacks route to openItem (detail screen) and playItem (player
        // at episode 1).
        hero = new HeroSlider(this, this::openItem, this::playItem);
        recycler = findViewById(R.id.recyclerBrowse);
        swipe = findViewById(R.id.swipeRefresh);
        homeScroll = findViewById(R.id.homeScroll);
        homeShelves = findViewById(R.id.homeShelves);
        gridWrap = findViewById(R.id.gridWrap);
        gridHeader = findViewById(R.id.gridHeader);

        adapter = new PosterAdapter(this::openItem);
        // Three-column grid; the scroll listener below casts the layout manager back to
        // GridLayoutManager, so changing the manager type would break infinite scroll.
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        recycler.setAdapter(adapter);
        // Mode rak: scroll halaman lewat NestedScrollView. Mode browse: grid infinite scroll.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                // Paging is skipped while a page is in flight, after the server reported no
                // further pages, and in shelf mode where this grid is hidden.
                if (lm == null || loading || !hasMore || isShelfMode()) return;
                // Prefetch threshold example: with 30 items loaded, a last visible position of 24
                // or more requests the next page through load(false).
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 6) load(false);
            }
        });
        swipe.setColorSchemeColors(0xFFE50914);
        swipe.setProgressBackgroundColorSchemeColor(Th.c(this, R.color.app_popup));
        // Pull-to-refresh dimatikan; callback scroll-up tetap mengikuti view yang aktif di mode saat ini.
        swipe.setEnabled(false);
        swipe.setOnChildScrollUpCallback((p, child) -> {
            if (isShelfMode()) return homeScroll.canScrollVertically(-1);
            return recycler.canScrollVertically(-1);
        });
        // Tarik ke bawah = hapus cache lalu muat ulang (penyegaran isi platform tanpa ubah tab/filter).
        swipe.setOnRefreshListener(() -> { ApiClient.clearCache(); load(true); });

        // A pick in the sheet first leaves the account page, then loads that platform; a null slug
        // is treated as the home shelves.
        platformSheet = new PlatformSheetController(this,
                findViewById(R.id.platformSheetInclude), (slug, label) -> {
                    showHome();
                    selectPlatform(slug == null ? "" : slug);
                });

        // Penghubung tab frame konten & navigasi bawah.
        android.view.View contentHome = findViewById(R.id.contentHome);
        android.view.View contentAccount = findViewById(R.id.contentAccount);
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        // Every branch except nav_platform hides the platform sheet before switching; returning
        // true lets the bar mark the tapped item as selected.
        bn.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                platformSheet.hide();
                showHome(); goHomeFromNav();
                return true;
            }
            if (id == R.id.nav_search) {
                platformSheet.hide();
                showHome(); openSearch();
                return true;
            }
            if (id == R.id.nav_riwayat) {
                // Mode akun: item ini membuka/menutup sidebar; selain itu membuka halaman Riwayat.
                platformSheet.hide();
                // In account mode this item is relabelled Setting by setProfileMode and toggles
                // the drawer; outside it, the item opens the history screen.
                if (profileMode) {
                    if (drawer.isDrawerOpen(androidx.core.view.GravityCompat.START)) drawer.closeDrawer(androidx.core.view.GravityCompat.START);
                    else drawer.openDrawer(androidx.core.view.GravityCompat.START);
                } else {
                    startActivity(new Intent(this, HistoryActivity.class));
                }
                return false; // item ini tidak ditandai terpilih
            }
            if (id == R.id.nav_platform) {
                if (platformSheet.isVisible()) platformSheet.hide(); else platformSheet.show();
                return true;
            }
            if (id == R.id.nav_profile) {
                platformSheet.hide();
                // The account page is shown by visibility alone; setProfileMode runs before
                // loadMember so the nav is relabelled and reordered while the profile request is
                // pending.
                contentHome.setVisibility(android.view.View.GONE);
                contentAccount.setVisibility(android.view.View.VISIBLE);
                setProfileMode(true);
                loadMember();
                return true;
            }
            return false;
        });
        // Ketuk ulang item aktif (OnItemSelected tak terpanggil untuk tab saat ini).
        bn.setOnItemReselectedListener(item -> {
            if (item.getItemId() == R.id.nav_platform) {
                if (platformSheet.isVisible()) platformSheet.hide(); else platformSheet.show();
            } else if (item.getItemId() == R.id.nav_home) {
                platformSheet.hide(); showHome(); goHomeFromNav();
            }
        });

        // The bell badge is refreshed separately in onResume through refreshBell.
        findViewById(R.id.btnTopBell).setOnClickListener(v -> startActivity(new Intent(this, NotificationsActivity.class)));
        // Language toggle state reflects LangStore at creation; a switch recreates the activity
        // rather than updating the buttons in place.
        wireLangToggle();
        findViewById(R.id.btnOpenSidebar).setOnClickListener(v -> drawer.openDrawer(androidx.core.view.GravityCompat.START));
        wireSidebar();
        findViewById(R.id.btnLogout).setOnClickListener(v -> doLogout());

        // Tap pemberitahuan (notifikasi OS) membawa extra "open_notifications" → buka halaman notif.
        handleIntent(getIntent());

        // Android 13+ baru izinkan notifikasi sistem bila runtime diminta.
        askNotificationPermission();

        // Pendaftaran device push.
        PushRegistrar.sync(this);
        // Both callbacks of loadPlatforms end in load(true), so the first home or grid view is
        // built once the platform list request returns, whether it succeeds or fails.
        loadPlatforms();
        // Runs at most once per process because of the static updateChecked flag.
        checkAppUpdate();
        wireSearch();
        // Must run before restoreTabState, which may call fillSearchSpinner and needs
        // searchSpinner to be assigned.
        setupSearchPanel();

        // Pulihkan tab/halaman setelah activity dibuat ulang.
        if (savedInstanceState != null) restoreTabState(savedInstanceState);
    }

    // ===== Simpan/pulihkan state tab + frame konten saat activity dibuat ulang =====

    /** Tandai supaya sync nav dan restore state tidak saling timpa. */
    private boolean tabRestored;

    /** Bundle tab state yang pending — di-apply setelah UI siap. null = sudah di-apply / tidak ada. */
    private Bundle pendingTabState;

    /** Tangkap tab aktif + frame konten sebelum activity dihancurkan. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when onCreate returned early for a logged-out user, since no views were
        // inflated.
        if (drawer == null || platformSheet == null) return;
        // Tab aktif = state account content / search bar / platform bar.
        boolean inAccount = profileMode || findViewById(R.id.contentAccount).getVisibility() == android.view.View.VISIBLE;
        boolean inSearch = searchMode || findViewById(R.id.searchBar).getVisibility() == android.view.View.VISIBLE;
        outState.putBoolean("k38_profile", inAccount);
        outState.putBoolean("k38_search", inSearch);
        outState.putString("k38_keyword", currentKeyword != null ? currentKeyword : "");
        // EditText search — ambil text-nya kalau panel search muncul.
        android.widget.EditText input = findViewById(R.id.inputSearch);
        // Raw input text is saved apart from currentKeyword because typed but unsubmitted text can
        // differ from the last submitted keyword.
        outState.putString("k38_input", input != null ? input.getText().toString() : "");
        outState.putString("k38_searchPlatform", searchPlatform != null ? searchPlatform : "");
        outState.putString("k38_platform", currentPlatform != null ? currentPlatform : "");
        outState.putString("k38_feed", currentFeed != null ? currentFeed : "");
        outState.putBoolean("k38_sheet", platformSheet.isVisible());
        // Save bottom nav selected item biar restore cocok.
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        // The nav id doubles as the marker restoreTabState looks for; a bundle without k38_nav is
        // treated as having no tab state.
        outState.putInt("k38_nav", bn != null ? bn.getSelectedItemId() : R.id.nav_home);
    }

    /** Restore state saat activity dibuat ulang. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Terapkan state tertunda bila belum diterapkan.
        if (pendingTabState != null && !tabRestored) {
            restoreTabState(pendingTabState);
        }
        syncNavIndicator();
    }

    private void restoreTabState(@androidx.annotation.NonNull Bundle b) {
        // Runs at most once per activity instance: tabRestored is set before any work, and views
        // must already exist.
        if (tabRestored || drawer == null || platformSheet == null) return;
        if (!b.containsKey("k38_nav")) return;
        tabRestored = true;
        pendingTabState = b;
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        if (bn == null) return;

        boolean wasProfile = b.getBoolean("k38_profile", false);
        boolean wasSearch = b.getBoolean("k38_search", false);
        boolean wasSheet = b.getBoolean("k38_sheet", false);
        String wasPlatform = b.getString("k38_platform", "");
        String wasFeed = b.getString("k38_feed", "");

        // Set feed dulu supaya kalau platform lanjut di-load, tab ke-pilih benar.
        if (wasFeed != null && !wasFeed.isEmpty()) currentFeed = wasFeed;

        // Account restore repeats the nav_profile branch of the bottom-nav listener directly,
        // without going through the listener.
        if (wasProfile) {
            platformSheet.hide();
            findViewById(R.id.contentHome).setVisibility(android.view.View.GONE);
            findViewById(R.id.contentAccount).setVisibility(android.view.View.VISIBLE);
            setProfileMode(true);
            loadMember();
        } else {
            showHome();
            // Search restore repeats openSearch without showing the keyboard, restoring the
            // spinner filter first so fillSearchSpinner selects it.
            if (wasSearch) {
                String wasKeyword = b.getString("k38_keyword", "");
                String wasInput = b.getString("k38_input", "");
                String wasSearchPlatform = b.getString("k38_searchPlatform", "");
                if (wasSearchPlatform != null) searchPlatform = wasSearchPlatform;
                // Inline show + pulihkan search state lalu load dengan filter yang tersimpan.
                findViewById(R.id.searchBar).setVisibility(android.view.View.VISIBLE);
                searchMode = true;
                fillSearchSpinner();
                currentKeyword = wasKeyword != null ? wasKeyword : "";
                android.widget.EditText input = findViewById(R.id.inputSearch);
                if (input != null && wasInput != null && !wasInput.isEmpty()) input.setText(wasInput);
                load(true);
            } else if (wasPlatform != null && !wasPlatform.isEmpty() && !wasPlatform.equals(currentPlatform)) {
                selectPlatform(wasPlatform);
            }
            // The sheet is reopened on top of whatever home or grid view was restored.
            if (wasSheet) platformSheet.show();
        }
        syncNavIndicator();
        // Ulangi setelah view tree settle supaya highlight nempel di tab yang benar.
        bn.post(this::syncNavIndicator);
    }

    /** Tandai item bottom nav yang sesuai dengan state UI saat ini. */
    private void syncNavIndicator() {
        if (drawer == null || platformSheet == null) return;
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        if (bn == null) return;
        int target;
        // Priority when several states hold: account page, then open platform sheet, then search,
        // then home.
        if (findViewById(R.id.contentAccount).getVisibility() == android.view.View.VISIBLE || profileMode) {
            target = R.id.nav_profile;
        } else if (platformSheet.isVisible()) {
            target = R.id.nav_platform;
        } else if (searchMode || findViewById(R.id.searchBar).getVisibility() == android.view.View.VISIBLE) {
            target = R.id.nav_search;
        } else {
            target = R.id.nav_home;
        }
        // Cuma override kalau mismatch — hindari ripple/animasi tak perlu.
        if (bn.getSelectedItemId() != target) {
            android.view.MenuItem item = bn.getMenu().findItem(target);
            if (item != null) item.setChecked(true);
        }
    }

    // profileFirst = true: item Akun sebelum item Riwayat/Setting; false: sebaliknya.
    private void orderBottomNav(boolean profileFirst) {
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        if (bn == null) return;
        android.view.Menu menu = bn.getMenu();
        // Looks up the current positions of the two swappable items; if either is missing, nothing
        // is reordered.
        int iRiwayat = -1, iProfile = -1;
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            if (id == R.id.nav_riwayat) iRiwayat = i;
            if (id == R.id.nav_profile) iProfile = i;
        }
        if (iRiwayat < 0 || iProfile < 0) return;
        boolean riwayatAfter = iRiwayat > iProfile;
        // Example: with Akun at index 3 and Riwayat at 4, riwayatAfter is true, so a call with
        // profileFirst true returns at once.
        if (riwayatAfter == profileFirst) return;          // sudah sesuai
        // The re-added items are new and unchecked, so the selected id is captured here and
        // reapplied after the swap.
        int selected = bn.getSelectedItemId();
        android.view.MenuItem mR = menu.findItem(R.id.nav_riwayat);
        android.view.MenuItem mP = menu.findItem(R.id.nav_profile);
        CharSequence tR = mR.getTitle(), tP = mP.getTitle();
        android.graphics.drawable.Drawable dR = mR.getIcon(), dP = mP.getIcon();
        // Menu has no move operation, so both items are removed and re-added with their saved
        // titles and icons; items of equal order keep insertion order, so the pair is appended in
        // the chosen sequence.
        menu.removeItem(R.id.nav_riwayat);
        menu.removeItem(R.id.nav_profile);
        if (profileFirst) {
            android.view.MenuItem aP = menu.add(0, R.id.nav_profile, 0, tP); aP.setIcon(dP); aP.setCheckable(true);
            android.view.MenuItem aR = menu.add(0, R.id.nav_riwayat, 0, tR); aR.setIcon(dR); aR.setCheckable(true);
        } else {
            android.view.MenuItem aR = menu.add(0, R.id.nav_riwayat, 0, tR); aR.setIcon(dR); aR.setCheckable(true);
            android.view.MenuItem aP = menu.add(0, R.id.nav_profile, 0, tP); aP.setIcon(dP); aP.setCheckable(true);
        }
        // Re-marks group 0 as exclusively checkable so the new items behave like the others; any
        // failure is ignored.
        try { menu.setGroupCheckable(0, true, true); } catch (Throwable ignored) {}
        android.view.MenuItem sel = menu.findItem(selected);
        if (sel != null && !sel.isChecked()) sel.setChecked(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with hero.stop in onPause.
        if (hero != null) hero.start();          // lanjutkan auto-slide
        // Saat kembali (mis. dari player), segarkan shelf "Lanjut Tonton" bila konten home sudah dimuat.
        if (continueHolder != null) renderContinue();
        // Refresh badge lonceng di top bar (sinkron dengan halaman notifikasi).
        refreshBell();
        // Kalau ada perubahan paket/premium sejak pemuatan terakhir, refresh katalog platform
        // (cache dibersihkan) + profil tanpa harus restart app.
        if (entitlementsDirty) {
            // Cleared before reloading so a later resume does not reload again; the cache is
            // cleared first so the platform list and the load(true) it triggers fetch fresh data.
            entitlementsDirty = false;
            ApiClient.clearCache();
            loadPlatforms();
            // The profile is refetched only when the account page is showing; otherwise the next
            // nav_profile tap loads it.
            if (profileMode) loadMember();
        }
    }

    private void refreshBell() {
        // Requests page 1 of notifications only to read its unread count; on error the badge keeps
        // its previous state.
        api.notifications(1, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                android.widget.TextView badge = findViewById(R.id.txtBellBadge);
                if (badge == null) return;
                int unread = r.optInt("unread", 0);
                badge.setVisibility(unread > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                // Example: unread 150 shows 99+, 7 shows 7, and 0 hides the badge.
                badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            }
            @Override public void onError(String m) { /* badge opsional */ }
        });
    }

    /** Intent baru saat activity masih hidup: proses ekstra navigasinya. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so the extras handleIntent removes are
        // removed from the stored one as well.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Minta izin notifikasi sistem (Android 13+) supaya push muncul sebagai notifikasi OS. */
    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); earlier
        // versions skip the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            try {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    androidx.core.app.ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4021);
                }
            } catch (Exception ignored) {}
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // Each recognised extra is removed once handled, so handling the same Intent object again
        // does nothing.
        if (intent.getBooleanExtra("open_notifications", false)) {
            intent.removeExtra("open_notifications");
            startActivity(new Intent(this, NotificationsActivity.class));
        }
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        if (intent.getBooleanExtra("open_profile", false)) {
            intent.removeExtra("open_profile");
            // Selecting a nav item programmatically fires the bottom-nav listener, so these extras
            // reuse the same branches as a user tap.
            bn.setSelectedItemId(R.id.nav_profile);
        }
        if (intent.getBooleanExtra("open_search", false)) {
            intent.removeExtra("open_search");
            bn.setSelectedItemId(R.id.nav_search);
        }
        if (intent.getBooleanExtra("open_sheet", false)) {
            intent.removeExtra("open_sheet");
            bn.setSelectedItemId(R.id.nav_platform);
        }
        // go_home takes precedence over a platform extra in the same intent: both are removed and
        // the method returns after resetting to home.
        if (intent.getBooleanExtra("go_home", false)) {
            intent.removeExtra("go_home");
            intent.removeExtra("platform");
            if (platformSheet != null) platformSheet.hide();
            showHome();
            android.view.MenuItem home = bn.getMenu().findItem(R.id.nav_home);
            if (home != null) home.setChecked(true);
            goHomeFromNav();
            return;
        }
        // Ekstra "platform" — buka langsung ke platform itu.
        String plat = intent.getStringExtra("platform");
        // No platform extra: nothing else to do.
        if (plat == null) return;
        intent.removeExtra("platform");
        if (platformSheet != null) platformSheet.hide();
        // Search is closed without reloading because load(true) below already reloads with the new
        // platform.
        if (searchMode || findViewById(R.id.searchBar).getVisibility() == android.view.View.VISIBLE) closeSearch(false);
        showHome();
        // setChecked marks Home without firing the listener, whose home branch would run
        // goHomeFromNav and clear the platform set next.
        android.view.MenuItem nav = bn.getMenu().findItem(R.id.nav_home);
        if (nav != null) nav.setChecked(true);
        currentPlatform = plat;
        updatePlatformNavItem();
        syncChips();
        load(true);
    }

    /** Hentikan animasi skeleton dan lepas dari parent-nya. */
    private void removeSkeleton(android.view.View sk) {
        Skeleton.stopPulse(sk);
        // Detaches only when the view still has a ViewGroup parent; a null or already removed
        // skeleton is left alone.
        if (sk != null && sk.getParent() instanceof ViewGroup) ((ViewGroup) sk.getParent()).removeView(sk);
    }

    // Mode rak adalah tampilan home; dipisahkan dari mode grid platform/pencarian.
    private boolean isShelfMode() { return currentPlatform.isEmpty() && currentKeyword.isEmpty() && !searchMode; }

    /** Indikator refresh selalu dimatikan; parameter diabaikan. */
    private void setSpinner(boolean on) {
        // The argument is ignored: each call cancels the pending timeout and forces the indicator
        // off, so callers passing true show no spinner.
        if (swipe == null) return;
        swipe.removeCallbacks(spinnerTimeout);
        swipe.setRefreshing(false);     // paksa reset — hindari bar yang membandel
    }


    /** Pilih platform lalu muat hasilnya ("" / null = kembali ke home). */
    private void selectPlatform(String slug) {
        // null and "" both return to the home shelves through load(true).
        currentPlatform = slug == null ? "" : slug;
        updatePlatformNavItem();
        syncChips();
        load(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops hero auto-slide while another activity, such as the player, is in front.
        if (hero != null) hero.stop();           // hentikan auto-slide saat app di background/dibuka player
    }

    /** Tap tombol ▶ di hero → langsung ke player (bukan detail). */
    private void playItem(JSONObject it) {
        // Starts at episode 1 regardless of watch history; resuming a stored episode goes through
        // openItem instead.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("platform", it.optString("platform"));
        i.putExtra("book_id", it.optString("book_id"));
        i.putExtra("episode", 1);
        i.putExtra("title", it.optString("title"));
        i.putExtra("image", it.optString("image"));
        i.putExtra("accent", it.optString("platform_accent"));
        i.putExtra("label", it.optString("platform_label"));
        startActivity(i);
    }

    /**
     * Item ber-_ep (Lanjut Tonton) → player ke episode terakhir; selain itu layar detail.
     */
    private void openItem(JSONObject it) {
        String platform = it.optString("platform");
        String bookId = it.optString("book_id");
        // renderContinue adds _ep to its items, so those posters open the player directly; a
        // non-numeric _ep falls back to episode 1.
        if (it.has("_ep")) {
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("platform", platform);
            i.putExtra("book_id", bookId);
            i.putExtra("episode", it.optInt("_ep", 1));
            i.putExtra("title", it.optString("title"));
            i.putExtra("image", it.optString("image"));
            i.putExtra("accent", it.optString("platform_accent"));
            i.putExtra("label", it.optString("platform_label"));
            startActivity(i);
            return;
        }
        Intent i = new Intent(this, DetailActivity.class);
        i.putExtra("platform", platform);
        i.putExtra("book_id", bookId);
        i.putExtra("accent", it.optString("platform_accent"));
        i.putExtra("label", it.optString("platform_label"));
        i.putExtra("image", it.optString("image"));
        startActivity(i);
    }

    private void wireSearch() {
        android.widget.EditText input = findViewById(R.id.inputSearch);
        // Tombol ikon di top-bar membuka bar pencarian inline.
        findViewById(R.id.btnTopSearch).setOnClickListener(v -> openSearch());
        findViewById(R.id.btnSearchClose).setOnClickListener(v -> closeSearch(true));
        // Both the search and done keyboard actions submit; returning true consumes the action so
        // the default IME handling does not run.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                    || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                submitSearch(); return true;
            }
            return false;
        });
    }

    /** Buka bar search, muat rekomendasi, dan tampilkan keyboard. */
    private void openSearch() {
        findViewById(R.id.searchBar).setVisibility(android.view.View.VISIBLE);
        searchMode = true;
        // The spinner is refilled before loading so its selection matches searchPlatform; with an
        // empty keyword load(true) fetches the recommendations list.
        fillSearchSpinner();
        load(true);                          // muat langsung (platform filter dari spinner)
        android.widget.EditText input = findViewById(R.id.inputSearch);
        input.requestFocus();
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Tutup search: selalu tutup bar dan bersihkan pilihan.
     * Data disegarkan hanya kalau ada hasil/filter search yang perlu dibuang.
     */
    private void closeSearch(boolean reload) {
        android.widget.EditText input = findViewById(R.id.inputSearch);
        input.setText("");
        hideKeyboard(input);
        findViewById(R.id.searchBar).setVisibility(android.view.View.GONE);
        // Read before the flags are cleared; an open search counts even without a keyword, so
        // closing it with reload true rebuilds the previous view.
        boolean wasFiltered = !currentKeyword.isEmpty() || searchMode;
        searchMode = false;
        currentKeyword = "";
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        // Moves the nav highlight off Search with setChecked, which does not fire the listener.
        if (bn.getSelectedItemId() == R.id.nav_search) bn.getMenu().findItem(R.id.nav_home).setChecked(true);
        // Callers that load right afterwards pass false to avoid a second reload.
        if (reload && wasFiltered) load(true);
    }

    private void hideKeyboard(@androidx.annotation.NonNull android.view.View anchor) {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    }

    /** Ketuk nav Home: reset search/platform → konten home. Sudah di home tanpa filter → tidak memuat ulang. */
    private void goHomeFromNav() {
        boolean wasSearching = searchMode || !currentKeyword.isEmpty()
                || findViewById(R.id.searchBar).getVisibility() == android.view.View.VISIBLE;
        if (wasSearching) closeSearch(false);            // bereskan search tanpa reload ganda
        // Leaving a platform view goes through selectPlatform, whose load(true) also replaces any
        // search results.
        if (!currentPlatform.isEmpty()) {    // dari tampilan platform → kembali ke home
            selectPlatform("");              // selectPlatform memicu load(true) sendiri
            return;
        }
        // Already on plain home with no search: nothing is reloaded, so shelves and hero stay as
        // they are.
        if (wasSearching) load(true);                    // dari search → rak home
    }

    /**
     * Shows the home container and leaves account mode; it does not touch platform or search
     * state, so callers follow it with the navigation they need.
     */
    private void showHome() {
        findViewById(R.id.contentHome).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.contentAccount).setVisibility(android.view.View.GONE);
        setProfileMode(false);
        // Tutup sidebar agar tidak menutupi konten.
        if (drawer.isDrawerOpen(androidx.core.view.GravityCompat.START))
            drawer.closeDrawer(androidx.core.view.GravityCompat.START);
    }

    /** Mode akun: tampilkan action Setting di nav. */
    private void setProfileMode(boolean on) {
        // The early return keeps repeated calls from swapping the nav items again.
        if (profileMode == on) return;
        profileMode = on;
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        android.view.MenuItem riw = bn.getMenu().findItem(R.id.nav_riwayat);
        if (riw == null) return;
        // In account mode the history item becomes a Setting item that toggles the drawer in the
        // bottom-nav listener.
        riw.setTitle(on ? "Setting" : "Riwayat");
        riw.setIcon(on ? R.drawable.ic_nav_setting : R.drawable.ic_nav_riwayat);
        orderBottomNav(on);               // Akun kiri / Setting kanan saat mode akun aktif
    }

    // Konten Akun + sidebar follow tema: terang = putih + tulisan gelap, gelap = hitam + teks terang.
    private boolean lightTheme() { return Th.isLight(this); }

    /** Terapkan warna frame konten Akun + sidebar sesuai tema saat ini. */
    private void applyTheme() {
        boolean light = lightTheme();
        // ProfileRenderer receives the theme before renderProfile runs below, so the re-rendered
        // profile uses the new colours.
        ProfileRenderer.setLight(light);   // profil ikut tema, konsisten dgn sidebar
        android.view.View account = findViewById(R.id.contentAccount);
        if (account != null) account.setBackgroundColor(light ? 0xFFF4F4F5 : 0xFF000000);
        android.widget.TextView accTitle = findViewById(R.id.txtProfileTitle);
        if (accTitle != null) accTitle.setTextColor(light ? 0xFF111827 : 0xFFFFFFFF);
        android.widget.ImageButton accMenu = findViewById(R.id.btnOpenSidebar);
        if (accMenu != null) accMenu.setColorFilter(light ? 0xFF111827 : 0xFFFFFFFF);

        android.view.View sidebar = findViewById(R.id.memberSidebar);
        if (sidebar != null) sidebar.setBackgroundColor(light ? 0xFFFFFFFF : 0xFF0F0F0F);
        android.widget.TextView sideTitle = findViewById(R.id.sideTitle);
        if (sideTitle != null) sideTitle.setTextColor(light ? 0xFF111827 : 0xFFFFFFFF);
        // Same row list as updateSidebarState; the logout row keeps a fixed red for both text and
        // icon in either theme.
        int[] rows = {R.id.sideHome, R.id.sideReferral, R.id.sideNotif, R.id.sidePassword, R.id.sideTagihan,
                R.id.sideChat, R.id.sideRiwayat, R.id.sideAdmin, R.id.sideTheme, R.id.sideWatch, R.id.sideLogout};
        for (int id : rows) {
            android.widget.TextView tv = findViewById(id);
            if (tv == null) continue;
            tv.setTextColor(id == R.id.sideLogout ? 0xFFF87171 : (light ? 0xFF111827 : 0xFFFFFFFF));
            int icon = (id == R.id.sideLogout) ? 0xFFF87171 : (light ? 0xFF3F3F46 : 0xFFE4E4E7);
            tv.setCompoundDrawableTintList(android.content.res.ColorStateList.valueOf(icon));
        }
        android.widget.TextView sideTheme = findViewById(R.id.sideTheme);
        // The label names the theme a tap will switch to, not the current one.
        if (sideTheme != null) sideTheme.setText(light ? "Tema Gelap" : "Tema Terang");

        // Re-render profil supaya teks ikut tema.
        if (profileMe != null) renderProfile();
    }

    // Sorot "Beranda" di sidebar saat halaman Akun sedang terbuka.
    private void updateSidebarState() {
        // The active background goes on the Beranda row only while the account page is visible;
        // every other row has its background cleared.
        boolean inAkun = findViewById(R.id.contentAccount).getVisibility() == android.view.View.VISIBLE;
        int[] rows = {R.id.sideHome, R.id.sideReferral, R.id.sideNotif, R.id.sidePassword, R.id.sideTagihan,
                R.id.sideChat, R.id.sideRiwayat, R.id.sideAdmin, R.id.sideTheme, R.id.sideWatch, R.id.sideLogout};
        for (int id : rows) {
            android.view.View row = findViewById(id);
            if (row == null) continue;
            if (id == R.id.sideHome && inAkun) row.setBackgroundResource(R.drawable.bg_side_active);
            else row.setBackground(null);
        }
    }

    /**
     * Dari sidebar "Referral": buka frame Akun lalu gulir ke blok "referral" di profil. Blok
     * referral bisa belum terpasang, jadi beri jeda agar profil termuat.
     */
    private void scrollToReferral() {
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        // Opening the account page through the nav runs the listener's nav_profile branch, which
        // starts loadMember.
        if (findViewById(R.id.contentAccount).getVisibility() != android.view.View.VISIBLE)
            bn.setSelectedItemId(R.id.nav_profile);   // picu onItemSelected → profil + loadMember
        final android.widget.LinearLayout root = findViewById(R.id.profileRoot);
        final android.widget.ScrollView sc = findViewById(R.id.profileScroll);
        // The 450 ms delay gives the profile request and ProfileRenderer time to add the view
        // tagged referral; if it is still absent a toast is shown instead of scrolling.
        root.postDelayed(() -> {
            android.view.View ref = root.findViewWithTag("referral");
            if (ref == null) {
                Toast.makeText(this, "Referral belum tersedia untuk akun ini.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Posisi relatif terhadap ScrollView (ref.getTop() relatif ke root), sisakan jarak kecil di atas.
            int headerPx = dp(8);
            // Example: root at 0 and the block at 600 px, with 8 dp being 24 px at density 3,
            // scrolls to 576; Math.max keeps the target at 0 or above.
            int y = Math.max(0, root.getTop() + ref.getTop() - headerPx);
            sc.smoothScrollTo(0, y);
        }, 450);
    }

    private void wireSidebar() {
        // Colours and the theme row label are set before listeners are attached, so the sidebar
        // matches the stored theme on first open.
        applyTheme();        // set warna awal sesuai tema
        // Tombol tutup sidebar.
        findViewById(R.id.sideClose).setOnClickListener(v -> drawer.closeDrawer(androidx.core.view.GravityCompat.START));
        // Beranda: tutup sidebar; buka halaman Akun, atau gulir ke atas kalau sudah terbuka.
        findViewById(R.id.sideHome).setOnClickListener(v -> {
            drawer.closeDrawer(androidx.core.view.GravityCompat.START);
            if (findViewById(R.id.contentAccount).getVisibility() != android.view.View.VISIBLE) {
                ((com.google.android.material.bottomnavigation.BottomNavigationView) findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_profile);
            } else {
                findViewById(R.id.profileScroll).scrollTo(0, 0);   // aktif: naik ke atas
            }
        });
        // Referral: tutup sidebar lalu gulir ke blok referral di halaman profil.
        findViewById(R.id.sideReferral).setOnClickListener(v -> {
            drawer.closeDrawer(androidx.core.view.GravityCompat.START);
            scrollToReferral();
        });
        // Tema: toggle terang/gelap, simpan, terapkan, lalu tutup sidebar.
        findViewById(R.id.sideTheme).setOnClickListener(v -> {
            // The new value is stored first; applyTheme then reads it back through lightTheme.
            Th.setLight(this, !lightTheme());
            applyTheme();
            drawer.closeDrawer(androidx.core.view.GravityCompat.START);
        });
        // Routing through the nav bar lets the listener's home branch reset search and platform
        // state.
        findViewById(R.id.sideWatch).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); ((com.google.android.material.bottomnavigation.BottomNavigationView) findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_home); });

        findViewById(R.id.sidePassword).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); startActivity(new Intent(this, MemberPageActivity.class).putExtra("mode", "password")); });
        findViewById(R.id.sideTagihan).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); startActivity(new Intent(this, MemberPageActivity.class).putExtra("mode", "tagihan")); });
        findViewById(R.id.sideNotif).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); startActivity(new Intent(this, NotificationsActivity.class)); });
        findViewById(R.id.sideAdmin).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); openAdminArea(); });
        // The admin button on the account page opens the same screen as the sidebar row;
        // loadMember hides both for non-admin roles.
        findViewById(R.id.btnAdminArea).setOnClickListener(v -> openAdminArea());
        findViewById(R.id.sideChat).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); startActivity(new Intent(this, MemberPageActivity.class).putExtra("mode", "chat")); });
        findViewById(R.id.sideRiwayat).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); startActivity(new Intent(this, HistoryActivity.class)); });
        findViewById(R.id.sideLogout).setOnClickListener(v -> { drawer.closeDrawer(androidx.core.view.GravityCompat.START); doLogout(); });
    }

    /** Wire pill toggle bahasa konten (ID↔EN) pada header Beranda. */
    private void wireLangToggle() {
        android.widget.TextView idBtn = findViewById(R.id.btnLangId);
        android.widget.TextView enBtn = findViewById(R.id.btnLangEn);
        // Layouts without the toggle buttons skip wiring entirely.
        if (idBtn == null || enBtn == null) return;
        applyLangToggleState(idBtn, enBtn);
        idBtn.setOnClickListener(v -> switchContentLang("id"));
        enBtn.setOnClickListener(v -> switchContentLang("en"));
    }

    private void applyLangToggleState(@androidx.annotation.NonNull android.widget.TextView idBtn,
                                      @androidx.annotation.NonNull android.widget.TextView enBtn) {
        // Any stored value other than en highlights the ID button.
        boolean en = "en".equals(LangStore.get());
        styleLangBtn(idBtn, !en);
        styleLangBtn(enBtn, en);
    }

    private void styleLangBtn(@androidx.annotation.NonNull android.widget.TextView b, boolean on) {
        b.setTextColor(on ? 0xFFFFFFFF : Th.c(this, R.color.app_soft));
        // Resource 0 removes the background from the inactive button.
        b.setBackgroundResource(on ? R.drawable.bg_lang_active : 0);
    }

    private void switchContentLang(@androidx.annotation.NonNull String code) {
        // Tapping the already active language does nothing, avoiding a needless recreate.
        if (code.equals(LangStore.get())) return;
        LangStore.set(this, code);
        // recreate rebuilds the activity; the saved tab state is replayed through restoreTabState.
        recreate();      // terapkan bahasa ke seluruh UI
    }

    private void openAdminArea() {
        startActivity(new Intent(this, AdminWebActivity.class));
    }

    /** Buka URL di browser luar. */
    private void openWeb(@androidx.annotation.NonNull String url) {
        // ACTION_VIEW with no app to handle the URL throws ActivityNotFoundException, which is
        // caught here and reported with a toast.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Tidak bisa membuka halaman", Toast.LENGTH_SHORT).show();
        }
    }

    private void doLogout() {
        // Lepas pendaftaran push + hapus riwayat lokal, lalu logout di server.
        PushRegistrar.unregister();
        history.clear();
        api.logout(new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                // finish removes this activity so pressing back on the login screen does not
                // return here.
                finish();
            }
            @Override public void onError(String m) {
                // Token server mungkin sudah tidak valid; tetap clear token lokal.
                store.clear();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    private void loadMember() {
        // Two independent requests; renderProfile waits for profileMe, so packages that arrive
        // first are shown once the user data lands.
        api.me(new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject me) {
                org.json.JSONObject user = me.optJSONObject("user");
                if (user == null) return;
                String role = user.optString("role", "member");
                // role defaults to member; admin and partner, in any letter case, show both admin
                // entries, and every other role hides them.
                boolean adminish = "admin".equalsIgnoreCase(role) || "partner".equalsIgnoreCase(role);
                findViewById(R.id.sideAdmin).setVisibility(adminish ? android.view.View.VISIBLE : android.view.View.GONE);
                findViewById(R.id.btnAdminArea).setVisibility(adminish ? android.view.View.VISIBLE : android.view.View.GONE);
                profileMe = me;           // simpan untuk render ulang saat tema berganti
                renderProfile();
            }
            @Override public void onError(String msg) {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        // Daftar paket untuk panel upgrade di profil.
        api.checkoutConfig(new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject config) {
                profilePkgs = ApiClient.arr(config, "packages");
                renderProfile();
            }
            @Override public void onError(String msg) { /* opsional */ }
        });
    }

    /** Render bagian profil memakai data terakhir + tema saat ini. */
    private void renderProfile() {
        // Returns until the user response has arrived; profilePkgs may still be null and is passed
        // on as it is.
        if (profileMe == null) return;
        android.widget.LinearLayout root = findViewById(R.id.profileRoot);
        if (root == null) return;
        ProfileRenderer.render(this, root, profileMe, profilePkgs, new ProfileRenderer.Host() {
            @Override public void onPackage(org.json.JSONObject pkg) {
                Intent i = new Intent(MainActivity.this, CheckoutActivity.class);
                i.putExtra("package_id", pkg.optString("id"));
                startActivity(i);
            }
            @Override public void onUpgrade(org.json.JSONObject variant, org.json.JSONObject plan) {
                openUpgrade(variant, plan);
            }
        });
    }

    private int dp(float v) { return Ui.dp(this, v); }

    /** Upgrade: varian + durasi dipilih di panel → bayar via checkout (plan pertama bila belum dipilih). */
    private void openUpgrade(@androidx.annotation.NonNull org.json.JSONObject v, org.json.JSONObject plan) {
        org.json.JSONArray plans = v.optJSONArray("plans");
        // Falls back to the variant's first plan; with no plan at all nothing opens.
        if (plan == null && plans != null) plan = plans.optJSONObject(0);
        if (plan == null) return;
        Intent i = new Intent(this, CheckoutActivity.class);
        i.putExtra("variant", v.optString("key"));
        i.putExtra("origin", "profile");
        i.putExtra("duration", plan.optString("key"));
        i.putExtra("package_id", v.optString("package"));
        // Example: title Plus, amount 50000 and label 1 Bulan give "Paket Plus — Rp 50.000 (1
        // Bulan)", using the id-ID grouping separator.
        i.putExtra("up_label", "Paket " + v.optString("title") + " — Rp "
                + java.text.NumberFormat.getInstance(new java.util.Locale("id", "ID")).format(plan.optInt("amount"))
                + " (" + plan.optString("label") + ")");
        i.putExtra("up_amount", plan.optInt("amount"));
        startActivity(i);
    }

    /** Flag sesi agar cek update hanya sekali selama proses aplikasi hidup. */
    private static boolean updateChecked = false;

    /**
     * Cek versi terbaru di server sekali; bila version_code server lebih besar dari versi build
     * ini (BuildConfig.VERSION_CODE) dan apk_url berawalan https://, tawarkan unduh update.
     * {@code force=true} tidak memberi opsi "Nanti" dan dialog tidak bisa dibatalkan.
     */
    private void checkAppUpdate() {
        // The static flag is set before the request, so the check runs once per process even if
        // the request fails or the activity is recreated.
        if (updateChecked) return;
        updateChecked = true;
        api.appVersion(new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                org.json.JSONObject v = r.optJSONObject("version");
                if (v == null || isFinishing()) return;
                int serverCode = v.optInt("version_code", 0);
                String apkUrl = v.optString("apk_url", "");
                if (serverCode <= com.lanlenix.app.BuildConfig.VERSION_CODE || !apkUrl.startsWith("https://")) return;
                boolean force = v.optBoolean("force", false);
                String notes = v.optString("release_notes", "");
                String msg = "Lanlenix v" + v.optString("version_name") + " sudah tersedia."
                        + (notes.isEmpty() ? "" : "\n\n" + notes);
                // force makes the dialog non-cancellable and, since the negative button is then
                // skipped, leaves Unduh as the only choice.
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Update tersedia").setMessage(msg).setCancelable(!force)
                        .setPositiveButton("Unduh", (d, w) -> {
                            // Buka APK di browser lalu jadwalkan penutupan app; gagal + wajib update → tutup app.
                            if (UpdateLaunchActivity.openInBrowser(MainActivity.this, apkUrl)) {
                                UpdateLaunchActivity.scheduleClose(MainActivity.this);
                            } else if (force) {
                                finishAffinity();
                            }
                        });
                // Nanti has a null listener, so it just dismisses the dialog.
                if (!force) b.setNegativeButton("Nanti", null);
                b.show();
            }
            @Override public void onError(String msg) { /* update opsional */ }
        });
    }

    /**
     * Returns the input unchanged when parsing throws; a parsed value is rewritten as day, short
     * month and year with Indonesian month names.
     */
    private String formatDate(String d) {
        try {
            java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            java.util.Date dt = in.parse(d);
            if (dt == null) {
                in = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
                dt = in.parse(d);
            }
            if (dt != null) d = new java.text.SimpleDateFormat("d MMM yyyy", new java.util.Locale("id", "ID")).format(dt);
        } catch (Exception ignored) {}
        return d;
    }

    private void loadPlatforms() {
        api.platforms(new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                // Chips and the platform snapshot are rebuilt from scratch on each call, so a
                // reload after entitlements change drops platforms the server no longer returns.
                chips.removeAllViews();
                platforms.clear();
                org.json.JSONArray items = ApiClient.arr(r, "items");
                for (int i = 0; i < items.length(); i++) {
                    org.json.JSONObject p = items.optJSONObject(i);
                    if (p == null) continue;
                    platforms.add(p);                          // snapshot untuk icon/label bottom nav
                    // Hanya platform grup VIP yang menjadi chip.
                    if (!isVipGroup(p)) continue;
                    Chip c = makeChip(p.optString("label"), p.optString("slug"),
                            p.optString("accent", "#DC2626"));
                    // Sinkron status check dgn platform yang sedang dipilih.
                    c.setChecked(currentPlatform.equals(p.optString("slug")));
                    chips.addView(c);
                }
                // The full snapshot, not only VIP platforms, goes to the sheet, the nav label
                // lookup and the search spinner.
                platformSheet.setPlatforms(platforms);
                updatePlatformNavItem();     // label nav = "Platform", atau platform aktif
                fillSearchSpinner();         // spinner platform Cari
                removeSkeleton(skChips);
                // Triggers the first content load; if the chip skeleton had been shown, it is
                // already removed by now.
                load(true);
            }
            @Override public void onError(String msg) {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                removeSkeleton(skChips);
                load(true);                 // tetap coba muat browse walau platform gagal
            }
        });
    }

    /** Sinkron checked state semua chip dengan currentPlatform aktif. */
    private void syncChips() {
        // Chip tags hold the slugs set in makeChip; on home the empty currentPlatform matches no
        // chip unless some slug is empty, so all chips are unchecked.
        for (int i = 0; i < chips.getChildCount(); i++) {
            android.view.View c = chips.getChildAt(i);
            if (c instanceof Chip) {
                Object tag = c.getTag();
                ((Chip) c).setChecked(String.valueOf(tag).equals(currentPlatform));
            }
        }
    }

    private Chip makeChip(String label, String slug, String accent) {
        Chip c = new Chip(this);
        c.setText(label);
        c.setCheckable(true);
        c.setCheckedIconVisible(false);             // tanpa icon centang
        c.setTag(slug);
        c.setTextColor(0xFFFFFFFF);
        c.setTextSize(11);
        c.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        c.setEnsureMinTouchTargetSize(false);
        c.setChipMinHeight(Ui.dp(this, 30));
        c.setChipCornerRadius(Ui.dp(this, 999));
        c.setChipStrokeWidth(Ui.dp(this, 1));

        // Latar tidak terpilih = accent dicampur warna gelap (0.55) supaya teks putih tetap terbaca.
        int accentColor = Ui.parse(accent, 0xFFDC2626);
        int darkBg     = 0xFF141414;
        // Mixes the accent with the dark background using factor 0.55 in Ui.blend; an unparsable
        // accent falls back to the same red used elsewhere.
        int unselBg    = Ui.blend(accentColor, darkBg, 0.55f);
        c.setChipBackgroundColor(ColorStateList.valueOf(unselBg));

        // State list: a checked chip uses the full accent and others the blended colour; it
        // replaces the single colour set just above.
        android.content.res.ColorStateList bg = new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accentColor, unselBg});
        c.setChipBackgroundColor(bg);
        android.content.res.ColorStateList border = new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0xFFFFFFFF, 0x1AFFFFFF});
        c.setChipStrokeColor(border);
        // A chip tap leaves the account page and loads that platform's grid.
        c.setOnClickListener(v -> { showHome(); selectPlatform(slug); });
        return c;
    }

    /** Label platform by slug (utk label bottom nav); fallback ke slug. */
    private String platformLabel(@androidx.annotation.NonNull String slug) {
        // Linear scan of the snapshot; before platforms load, or for an unknown slug, the slug
        // itself is shown.
        for (org.json.JSONObject o : platforms) {
            if (slug.equals(o.optString("slug"))) return o.optString("label", slug);
        }
        return slug;
    }

    /** Item platform di bottom nav: tanpa platform aktif = label "Platform" + ikon grid; selain itu
     *  label platform + ikon inisial, diganti logo platform kalau sudah dimuat. */
    private void updatePlatformNavItem() {
        com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
        if (bn == null) return;
        android.view.MenuItem it = bn.getMenu().findItem(R.id.nav_platform);
        if (it == null) return;
        // No platform: the default tint list is restored together with the grid icon and generic
        // title, since the custom drawable below ignores tint.
        if (currentPlatform == null || currentPlatform.isEmpty()) {
            // Kembali ke icon GRID aslinya.
            it.setIconTintList(androidx.appcompat.content.res.AppCompatResources.getColorStateList(this, R.color.bn_item_color));
            it.setIcon(R.drawable.ic_nav_platform);
            it.setTitle("Platform");
            return;
        }
        it.setTitle(platformLabel(currentPlatform));
        String logo = "";
        for (org.json.JSONObject o : platforms) {
            if (currentPlatform.equals(o.optString("slug"))) { logo = o.optString("logo", ""); break; }
        }
        // Icon: placeholder huruf awal dalam lingkaran warna accent, dipasang DULU supaya
        // nav langsung berbeda dari GRID. Kalau ada logo, override di async callback.
        it.setIcon(new NoTintBitmapDrawable(getResources(), initialBitmap(platformLabel(currentPlatform))));
        // An absent logo, an empty string or the literal string null keeps the initial
        // placeholder.
        if (logo == null || logo.isEmpty() || "null".equals(logo)) return;
        // Captured slug is compared when the logo arrives, so a late bitmap for a platform the
        // user already left is discarded.
        final String slugAtFetch = currentPlatform;
        PlatformLogoLoader.load(new android.widget.ImageView(this), logo, bmp -> {
            // Cek masih platform yang sama — user mungkin tap platform lain sebelum fetch selesai.
            if (!slugAtFetch.equals(currentPlatform)) return;
            if (bmp == null) return;
            it.setIcon(new NoTintBitmapDrawable(getResources(), bmp));
        }, () -> {});
    }

    /** Lingkaran accent dgn huruf awal label — terlihat beda dari icon GRID. */
    private android.graphics.Bitmap initialBitmap(String label) {
        // 48 dp square bitmap; the circle colour comes from currentPlatform rather than from
        // label, so callers pass the current platform's label.
        int size = Ui.dp(this, 48);
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // Lingkaran bg accent solid.
        p.setColor(Ui.parse(platformAccent(currentPlatform), 0xFFDC2626));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, p);
        // Inisial huruf besar (1 char) — putih.
        p.setColor(0xFFFFFFFF);
        p.setTextAlign(android.graphics.Paint.Align.CENTER);
        p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        p.setTextSize(size * 0.5f);
        // Only the first character is used, upper-cased; an empty or null label shows a question
        // mark.
        String ini = (label == null || label.isEmpty()) ? "?" : label.substring(0, 1).toUpperCase();
        android.graphics.Paint.FontMetrics fm = p.getFontMetrics();
        // Baseline example: ascent -40 and descent 10 at radius 72 give y = 72 + 15 = 87, centring
        // the glyph vertically in the circle.
        float y = radius - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(ini, radius, y, p);
        return bmp;
    }

    /**
     * accent hex platform by slug; default merah "#DC2626".
     */
    private String platformAccent(@androidx.annotation.NonNull String slug) {
        // Same scan as platformLabel; unknown slugs and platforms without an accent get the
        // default red.
        for (org.json.JSONObject o : platforms) {
            if (slug.equals(o.optString("slug"))) return o.optString("accent", "#DC2626");
        }
        return "#DC2626";
    }

    /**
     * Narrower than grid mode in general: true only for a platform grid outside search, which is
     * where feed tabs apply.
     */
    private boolean isPlatformPage() {
        return !searchMode && currentKeyword.isEmpty() && !currentPlatform.isEmpty();
    }

    /**
     * Pasang skeleton grid baru di slot header (skSlot), atau langsung di gridHeader bila slot tidak ada.
     */
    private void attachSkeleton() {
        // Any previous grid skeleton is stopped and detached first, so at most one is on screen.
        removeSkeleton(skGrid);            // pegang cuma satu grid skeleton sekaligus
        skGrid = Skeleton.grid(this);
        // buildGridHeader creates skSlot only for platform pages; search headers have none, so the
        // skeleton goes into gridHeader directly.
        if (skSlot != null) skSlot.addView(skGrid);
        else if (gridHeader != null) gridHeader.addView(skGrid);
    }

    /** Ambil daftar tab feed untuk [currentPlatform], lalu bangun bar header + grid-nya. */
    private void fetchFeedTabs() {
        // Generation and platform are captured now; a later load(true) bumps browseGen and the
        // response is then ignored.
        final int gen = browseGen;
        final String plat = currentPlatform;
        // loading stays true until the response, so the grid's scroll listener and paging calls
        // wait while tabs are fetched.
        loading = true;
        setSpinner(true);
        api.platformFeeds(plat, new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                if (gen != browseGen) return;          // basi — pengguna sudah pindah
                loading = false;
                // Recorded even when no tabs come back, so load(true) for the same platform, such
                // as after a tab tap, does not fetch tabs again.
                feedTabsFor = plat;
                feedTabs.clear();
                org.json.JSONArray items = ApiClient.arr(r, "items");
                String defaultFeed = "";
                for (int i = 0; i < items.length(); i++) {
                    org.json.JSONObject t = items.optJSONObject(i);
                    // Entries without a feed value are skipped and never become tabs.
                    if (t == null || t.optString("feed").isEmpty()) continue;
                    feedTabs.add(t);
                    if (defaultFeed.isEmpty() && t.optBoolean("default", false))
                        defaultFeed = t.optString("feed");
                }
                // Fewer than two usable tabs means no tab row: feedTabs is emptied and currentFeed
                // reset, so browse is requested without a feed.
                if (feedTabs.size() < 2) {
                    feedTabs.clear();
                    currentFeed = "";
                } else {
                    // Example: tabs A, B flagged default, and C select B; with no flag A is
                    // selected.
                    currentFeed = defaultFeed.isEmpty() ? feedTabs.get(0).optString("feed") : defaultFeed;
                    // A tab saved before the activity was recreated is taken back once, while this
                    // platform still offers it.
                    String saved = pendingTabState != null && plat.equals(pendingTabState.getString("k38_platform"))
                            ? pendingTabState.getString("k38_feed", "") : "";
                    for (org.json.JSONObject t : feedTabs) if (t.optString("feed").equals(saved)) currentFeed = saved;
                    if (!saved.isEmpty()) pendingTabState.remove("k38_feed");
                }
                // The header is rebuilt now that tabs are known, a fresh skeleton goes under the
                // tab row, and load(false) fetches page 1 because the calling load(true) already
                // reset paging.
                buildGridHeader();
                attachSkeleton();
                load(false);          // muat grid platform
            }
            @Override public void onError(String msg) {
                if (gen != browseGen) return;
                loading = false;
                // On error the platform still counts as fetched, so the grid loads without tabs
                // instead of retrying the tab request.
                feedTabsFor = plat;
                feedTabs.clear();
                currentFeed = "";     // tab gagal → grid-only, jangan blokir halaman
                buildGridHeader();
                attachSkeleton();
                load(false);
            }
        });
    }

    /** Pilih tab feed lalu muat ulang grid dari awal. */
    private void selectFeed(String feed) {
        // Tapping the active tab does nothing; another tab resets paging through load(true), which
        // keeps the tabs because feedTabsFor already matches the platform.
        if (feed == null || feed.equals(currentFeed)) return;
        currentFeed = feed;
        load(true);
    }

    /**
     * reset true starts over (clears the grid, bumps generations, rebuilds headers); reset false
     * appends the next page and is ignored while a fetch is in flight.
     */
    private void load(boolean reset) {
        boolean shelfMode = isShelfMode();
        if (shelfMode) {
            // Mode rak (home).
            gridWrap.setVisibility(android.view.View.GONE);
            homeScroll.setVisibility(android.view.View.VISIBLE);
            // In shelf mode only a reset rebuilds; a non-reset call just clears the indicator.
            if (reset) loadShelves(); else setSpinner(false);
            return;
        }
        // Mode browse/search: grid 3-kolom dimuat per halaman.
        homeScroll.setVisibility(android.view.View.GONE);
        gridWrap.setVisibility(android.view.View.VISIBLE);
        // Leaving the home invalidates shelf callbacks and delayed shelf tasks, so they cannot add
        // rows to a home that is no longer shown.
        if (reset) shelfGen++;             // bikin respons shelf basi tak menambah blok ganda
        // A paging call is dropped while a fetch is in flight; a reset call continues and
        // supersedes it.
        if (loading && !reset) return;
        if (reset) {
            browseGen++;                   // respons fetch lama jadi basi (loading dicegah macet)
            loading = false;   // reset memaksa muat ulang meski ada fetch in-flight (race)
            page = 1; hasMore = true;
            // The old results are cleared before the header is rebuilt, so the grid never shows
            // items from the previous platform, feed or keyword.
            adapter.clear();
            // Platform page baru: ambil tab feed dulu, lalu buka grid di tab default. Selain itu:
            // header + grid langsung dibangun ulang lalu fetch grid.
            boolean fresh = isPlatformPage() && !currentPlatform.equals(feedTabsFor);
            if (fresh) { currentFeed = ""; feedTabs.clear(); }
            buildGridHeader();
            // Skeleton di slot header; platform baru fetch tab dulu (fetchFeedTabs → load(false)).
            attachSkeleton();
            // fetchFeedTabs calls load(false) itself once the tabs are known, which fetches page
            // 1.
            if (fresh) { fetchFeedTabs(); return; }
        }
        // After the last page, paging calls end here without a request.
        if (!hasMore) { setSpinner(false); return; }
        loading = true;
        setSpinner(true);
        // Page, generation, platform and feed are frozen for the callback, since the fields may
        // change before the response arrives.
        final int reqPage = page;
        final int gen = browseGen;
        // Search uses the spinner's filter, independent of the platform chosen in the nav.
        final String plat = searchMode ? searchPlatform : currentPlatform;
        final String feed = isPlatformPage() ? currentFeed : "";
        final boolean rec = searchMode && currentKeyword.isEmpty();   // search tanpa kata kunci = rekomendasi
        // Recommendation requests pass 15 as the extra numeric argument and other requests 0; the
        // result is also trimmed to 15 below.
        api.browse(plat, currentKeyword, feed, reqPage, rec ? 15 : 0, new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                if (gen != browseGen) return;          // basi — pengguna sudah beda platform/feed
                loading = false;
                setSpinner(false);
                removeSkeleton(skGrid);      // ganti skeleton grid dengan konten konkret
                org.json.JSONArray items = ApiClient.arr(r, "items");
                java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
                for (int k = 0; k < items.length(); k++) {
                    org.json.JSONObject it = items.optJSONObject(k);
                    if (it != null) list.add(it);
                }
                // Rekomendasi: batasi maksimal 15 item untuk ringkas.
                if (rec && list.size() > 15) list = new java.util.ArrayList<>(list.subList(0, 15));
                adapter.addAll(list);
                // Pencarian tanpa hasil di halaman pertama → toast.
                if (reqPage == 1 && list.isEmpty() && !currentKeyword.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Tidak ada judul untuk \"" + currentKeyword + "\"", Toast.LENGTH_SHORT).show();
                }
                // Tab feed kosong untuk tab ini → placeholder (bar + tab tetap, halaman tidak blank).
                if (reqPage == 1 && list.isEmpty() && !feed.isEmpty() && skSlot != null) {
                    android.widget.TextView empty = new android.widget.TextView(MainActivity.this);
                    empty.setText("Belum ada judul di tab ini.");
                    empty.setTextColor(Th.c(MainActivity.this, R.color.app_muted));
                    empty.setTextSize(13);
                    empty.setGravity(android.view.Gravity.CENTER);
                    empty.setPadding(Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 40),
                            Ui.dp(MainActivity.this, 16), Ui.dp(MainActivity.this, 40));
                    skSlot.addView(empty);
                }
                // Rekomendasi hanya satu halaman; selain itu ikut flag has_more server.
                hasMore = !rec && r.optBoolean("has_more", false);
                // page advances only on success; an error leaves page and hasMore as they were, so
                // the next scroll retries the same page.
                page = reqPage + 1;
            }
            @Override public void onError(String msg) {
                if (gen != browseGen) return;
                loading = false;
                setSpinner(false);
                removeSkeleton(skGrid);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Baris pil sub-tab feed yang bisa digeser; tab aktif memakai warna accent platform. */
    private android.view.View buildFeedTabs() {
        // An unparsable platform accent falls back to the default red for the active pill.
        int accent = Ui.parse(platformAccent(currentPlatform), 0xFFDC2626);
        android.widget.HorizontalScrollView hsv = new android.widget.HorizontalScrollView(this);
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 8));
        for (org.json.JSONObject t : feedTabs) {
            final String feed = t.optString("feed");
            boolean active = feed.equals(currentFeed);
            android.widget.TextView pill = new android.widget.TextView(this);
            pill.setText(t.optString("label", feed));
            pill.setTextSize(13);
            pill.setSingleLine(true);
            pill.setTextColor(active ? 0xFFFFFFFF : Th.c(this, R.color.app_text2));
            pill.setTypeface(active ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
            pill.setPadding(Ui.dp(this, 14), Ui.dp(this, 7), Ui.dp(this, 14), Ui.dp(this, 7));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setCornerRadius(Ui.dp(this, 999));
            bg.setColor(active ? accent : Th.c(this, R.color.app_chip_bg));
            pill.setBackground(bg);
            // Each pill captures its own feed; a tap goes through selectFeed and load(true), which
            // rebuilds the whole header, so the active styling is drawn fresh rather than toggled.
            pill.setOnClickListener(v -> selectFeed(feed));
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            row.addView(pill, lp);
        }
        hsv.addView(row);
        return hsv;
    }

    /**
     * Susun header grid. Platform page = baris judul platform, lalu row sub-tab feed yang bisa
     * digeser, lalu slot skeleton ({@link #skSlot}) tepat di bawah row tab.
     * Search = label rekomendasi atau judul hasil. Selain itu kosong.
     */
    private void buildGridHeader() {
        // Simpan offset scroll tabs lama sebelum di-rebuild, lalu pulihkan di tabs baru.
        int savedScrollX = tabsScroll != null ? tabsScroll.getScrollX() : 0;
        removeSkeleton(skGrid);                         // pegang cuma satu grid skeleton
        gridHeader.removeAllViews();
        // skSlot and tabsScroll are nulled so they refer only to views in the current header;
        // attachSkeleton and the empty-tab message check skSlot.
        skSlot = null;
        tabsScroll = null;
        // The platform header is chosen whenever currentPlatform is set, even in search mode; the
        // tab row below additionally needs isPlatformPage.
        if (!currentPlatform.isEmpty()) {
            // Column: row pertama = chevron + judul platform + Ganti (horizontal), row kedua = tabs
            // scroll (kalau platform punya beberapa feed).
            android.widget.LinearLayout col = new android.widget.LinearLayout(this);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);

            android.widget.LinearLayout headRow = new android.widget.LinearLayout(this);
            headRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            headRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            // Tombol kembali ke home.
            android.widget.TextView back = new android.widget.TextView(this);
            back.setText("");
            Ui.startIcon(back, R.drawable.ic_chevron_left, Th.c(this, R.color.app_icon), 30);
            back.setTextColor(Th.c(this, R.color.app_icon));
            back.setTextSize(30);
            back.setGravity(android.view.Gravity.CENTER);
            back.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 6), 0);
            // The back arrow returns to the home shelves through selectPlatform with an empty
            // slug.
            back.setOnClickListener(v -> selectPlatform(""));
            headRow.addView(back);
            android.view.View head = sectionHeader(null, platformLabel(currentPlatform),
                    platformAccent(currentPlatform), null, null);
            headRow.addView(head, new android.widget.LinearLayout.LayoutParams(0,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // Pintasan "Ganti platform" → buka sheet pemilih.
            android.widget.TextView change = new android.widget.TextView(this);
            change.setText("Ganti platform");
            Ui.endIcon(change, R.drawable.ic_expand_more, Th.c(this, R.color.app_accent_soft), 16);
            change.setTextColor(Th.c(this, R.color.app_accent_soft));
            change.setTextSize(12);
            change.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            change.setPadding(Ui.dp(this, 10), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 6));
            // Opens the platform sheet; a pick there goes through the sheet callback set in
            // onCreate.
            change.setOnClickListener(v -> platformSheet.show());
            headRow.addView(change);
            col.addView(headRow);

            // Kalau platform punya >1 feed tab, row pilihan scroll horizontal di bawah head.
            if (isPlatformPage() && feedTabs.size() >= 2) {
                android.view.View tabsView = buildFeedTabs();
                tabsScroll = (android.widget.HorizontalScrollView) tabsView;
                col.addView(tabsView);
                // Pulihkan scrollX ke posisi sebelum rebuild.
                // The restore is posted because the new row has no width until laid out; the null
                // check covers a rebuild that runs before the post does.
                tabsScroll.post(() -> {
                    if (tabsScroll != null) tabsScroll.scrollTo(savedScrollX, 0);
                });
            }

            // Placed last so the grid skeleton and empty-tab message sit right under the tab row.
            skSlot = new android.widget.FrameLayout(this);
            col.addView(skSlot, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            gridHeader.addView(col);
        } else if (searchMode && currentKeyword.isEmpty()) {
            android.widget.TextView rec = new android.widget.TextView(this);
            rec.setText("REKOMENDASI");
            rec.setTextColor(Th.c(this, R.color.app_muted));
            rec.setTextSize(11);
            rec.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            rec.setLetterSpacing(0.12f);
            rec.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 8));
            gridHeader.addView(rec);
        } else if (!currentKeyword.isEmpty()) {
            gridHeader.addView(sectionHeader(null, "Hasil pencarian: " + currentKeyword, "#DC2626", null, null));
        }
    }

    /** Isi spinner platform panel Cari dengan daftar platform yang sudah dimuat + "Semua platform". */
    private void setupSearchPanel() {
        searchSpinner = findViewById(R.id.spinnerSearchPlatform);
        fillSearchSpinner();
        searchSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
                // Selections fired while fillSearchSpinner repopulates are ignored.
                if (searchSpinnerFilling) return;
                // Positions map to slugs by index in the parallel list; position 0 is the empty
                // all-platforms slug, also used for an out-of-range position.
                String slug = (pos >= 0 && pos < searchSpinnerSlugs.size()) ? searchSpinnerSlugs.get(pos) : "";
                if (slug.equals(searchPlatform)) return;
                searchPlatform = slug;
                // Outside search mode the new filter is stored and applied the next time search
                // opens.
                if (searchMode) load(true);             // filter platform berubah → muat ulang hasil search
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        android.view.View go = findViewById(R.id.btnSearchGo);
        if (go != null) go.setOnClickListener(v -> submitSearch());
    }

    private void fillSearchSpinner() {
        if (searchSpinner == null) return;
        // Labels and slugs are rebuilt in step, so position i in the spinner maps to
        // searchSpinnerSlugs at index i.
        searchSpinnerFilling = true;                    // suppress callback saat repopulate program
        java.util.List<String> labels = new java.util.ArrayList<>();
        searchSpinnerSlugs.clear();
        // The first entry always means all platforms and maps to the empty slug.
        labels.add("Semua platform"); searchSpinnerSlugs.add("");
        for (org.json.JSONObject o : platforms) {
            String slug = o.optString("slug");
            if (slug.isEmpty()) continue;
            labels.add(o.optString("label", slug));
            searchSpinnerSlugs.add(slug);
        }
        android.widget.ArrayAdapter<String> a = new android.widget.ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, labels) {
            // Warna teks dari tema app — cegah spinner memakai warna sistem yang membuatnya tak terbaca.
            @Override public android.view.View getView(int pos, android.view.View cv, android.view.ViewGroup parent) {
                android.widget.TextView tv = (android.widget.TextView) super.getView(pos, cv, parent);
                tv.setTextColor(Th.c(MainActivity.this, R.color.app_text));
                tv.setTextSize(14);
                return tv;
            }
            @Override public android.view.View getDropDownView(int pos, android.view.View cv, android.view.ViewGroup parent) {
                android.widget.TextView tv = (android.widget.TextView) super.getDropDownView(pos, cv, parent);
                tv.setTextColor(Th.c(MainActivity.this, R.color.app_text));
                tv.setBackgroundColor(Th.c(MainActivity.this, R.color.app_popup));
                return tv;
            }
        };
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchSpinner.setAdapter(a);
        int idx = searchSpinnerSlugs.indexOf(searchPlatform);
        // A searchPlatform not in the list gives -1, clamped to 0 (all platforms); searchPlatform
        // itself is left unchanged.
        searchSpinner.setSelection(Math.max(0, idx));
        // Lepas flag suppress terlambat supaya callback OnItemSelected sintetis dari setAdapter
        // tertelan dulu sebelum flag mati.
        searchSpinner.post(() -> searchSpinnerFilling = false);
    }

    /** Tombol GO ditekan → commit kata kunci + platform spinner, lalu muat. */
    private void submitSearch() {
        android.widget.EditText input = findViewById(R.id.inputSearch);
        // The keyword is trimmed, so input of only spaces becomes empty and in search mode loads
        // the recommendations again.
        currentKeyword = input.getText().toString().trim();
        hideKeyboard(input);
        load(true);
    }

    /**
     * Rakit home: hero + chip + lanjut tonton + shelf trending + shelf per platform. Data ditaruh
     * begitu tiba; skeleton menutup tiap bagian sampai datanya datang. gen menjaga agar callback
     * basi diabaikan kalau pengguna berganti tab saat masih loading.
     */
    private void loadShelves() {
        // Bumping shelfGen here invalidates pending callbacks and delayed tasks of the previous
        // build, including the hero safety timer and shelf retries.
        final int gen = ++shelfGen;
        // Removing all views also detaches the hero view and chipScroll, so both can be added
        // again below.
        homeShelves.removeAllViews();
        heroItems.clear();
        heroDone = false;
        hero.reset();
        homeShelves.addView(hero.view());
        // The hero skeleton appears only when the hero has nothing to show.
        if (!hero.hasItems()) {           // hero belum punya item → tampilkan skeleton hero
            skHero = Skeleton.hero(this);
            homeShelves.addView(skHero);
        }
        // Chips sit directly under the hero; their skeleton is shown only until loadPlatforms
        // fills the group.
        homeShelves.addView(chipScroll);
        if (chips.getChildCount() == 0) {   // chip belum ada → skeleton chip sampai platform dimuat
            skChips = Skeleton.chips(this);
            homeShelves.addView(skChips);
        }
        // "Lanjut Tonton" berada di bawah chip; continueHolder ditaruh sekarang, diisi oleh renderContinue().
        continueHolder = new android.widget.FrameLayout(this);
        homeShelves.addView(continueHolder);
        renderContinue();
        setSpinner(true);
        // Trending skeleton in ranked style; loadNextShelf later reuses skShelf for per-platform
        // placeholders.
        skShelf = Skeleton.shelf(this, true);              // skeleton rak trending (bergaya peringkat)
        homeShelves.addView(skShelf);
        // Jaring pengaman: hero diselesaikan paling lambat 8 detik.
        homeShelves.postDelayed(() -> finishHero(gen), 8000);
        // Halaman pertama tanpa filter platform → rak "Terbaru" + isi awal hero.
        api.browse("", "", 1, new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                // Responses from an earlier build are ignored here and in every later shelf
                // callback.
                if (gen != shelfGen) return;
                removeSkeleton(skShelf);
                java.util.List<org.json.JSONObject> trending = toList(ApiClient.arr(r, "items"));
                // Takes up to six items that have an image; if at least one is found the hero is
                // set and the per-platform top-up in loadNextShelf is skipped.
                if (!heroDone) {
                    for (org.json.JSONObject x : trending) {   // ambil item bergambar, maks 6
                        if (!x.optString("image").isEmpty()) heroItems.add(x);
                        if (heroItems.size() >= 6) break;
                    }
                    if (!heroItems.isEmpty()) {
                        heroDone = true;
                        hero.setItems(heroItems);
                    }
                    // finishHero also removes the hero skeleton and hides the hero when nothing
                    // was set.
                    finishHero(gen);
                }
                // Items with total_episodes 0 were already filtered out by toList, so the Terbaru
                // shelf can be shorter than the response.
                if (!trending.isEmpty()) {
                    homeShelves.addView(buildShelf("Terbaru", "Trending & Populer", "#DC2626", trending, true, null));
                }
                // Platform shelves start only after trending returns, so the Terbaru shelf stays
                // above them.
                loadNextShelf(gen, 0);                   // lanjut rak per platform berurutan
            }
            @Override public void onError(String m) {
                if (gen != shelfGen) return;
                removeSkeleton(skShelf);
                // A trending failure still starts the platform chain, so the home can fill from
                // platform shelves alone.
                loadNextShelf(gen, 0);
            }
        });
    }

    /** Menyelesaikan hero untuk generasi saat ini (idempoten, basi diabaikan). */
    private void finishHero(int gen) {
        // A stale call from an earlier build, such as the 8-second safety timer, is ignored.
        if (gen != shelfGen) return;
        removeSkeleton(skHero);
        if (!heroDone && !heroItems.isEmpty()) {   // bertahan walau respons trending basi/gagal
            heroDone = true;
            hero.setItems(heroItems);
        }
        // Nothing to show: the hero view is hidden instead of leaving an empty slider on the page.
        if (!hero.hasItems() && hero.view() != null) hero.view().setVisibility(android.view.View.GONE);   // tidak ada data → sembunyikan hero
    }

    // Batch awal shelf dimuat tanpa jeda; sisanya berjeda. Maksimal 200 shelf.
    private static final int FAST_SHELVES = 8, MAX_SHELVES = 200;
    private static final long SHELF_GAP_MS = 800;

    /** Platform yang tampil sebagai shelf di home: clickable dan grup VIP. */
    private java.util.List<org.json.JSONObject> shelfPlatforms() {
        java.util.List<org.json.JSONObject> out = new java.util.ArrayList<>();
        for (org.json.JSONObject p : platforms) {
            // A platform without a clickable field counts as clickable.
            if (!p.optBoolean("clickable", true)) continue;
            if (!isVipGroup(p)) continue;     // grup lain disembunyikan dari home
            out.add(p);
        }
        return out;
    }

    /** Grup "vip" (atau grup kosong) yang tampil di bar chip & shelf home. */
    private static boolean isVipGroup(org.json.JSONObject p) {
        // A missing group is treated as vip, and an empty group also passes.
        String g = p.optString("group", "vip");
        return g.isEmpty() || "vip".equalsIgnoreCase(g);
    }

    /** Jadwalkan shelf berikutnya; setelah batch awal diberi jeda supaya server tidak kewalahan. */
    private void scheduleNextShelf(int gen, int nextIdx) {
        if (gen != shelfGen) return;                     // basi: sudah pindah tab/load ulang
        // Example: indices 1 through 7 start right after their predecessor; index 8 and later wait
        // 800 ms each.
        if (nextIdx < FAST_SHELVES) {
            loadNextShelf(gen, nextIdx);               // batch awal: langsung
        } else {
            homeShelves.postDelayed(() -> loadNextShelf(gen, nextIdx), SHELF_GAP_MS);
        }
    }

    /**
     * Rate-limit? Pesan "terlalu banyak" atau "429" → aman retry setelah jeda supaya platform
     * berikutnya tidak ikut kosong.
     */
    private static boolean isRateLimited(String msg) {
        if (msg == null) return false;
        // Case-insensitive substring check on the error text; a null message is not treated as
        // rate limiting.
        String m = msg.toLowerCase();
        return m.contains("terlalu banyak") || m.contains("429");
    }

    /**
     * Muat shelf per-platform satu per satu, tiap panggilan dijaga gen. Shelf dilewati kalau
     * browse platform-nya kosong atau gagal.
     */
    private void loadNextShelf(final int gen, final int idx) {
        if (gen != shelfGen) return;
        // The eligible list is recomputed on each step from the current platform snapshot.
        java.util.List<org.json.JSONObject> plats = shelfPlatforms();
        // The chain ends after the last eligible platform or at the 200-shelf cap; the cleanup
        // below runs whichever path led here.
        if (idx >= plats.size() || idx >= MAX_SHELVES) {
            setSpinner(false);
            removeSkeleton(skShelf);
            removeSkeleton(skChips);           // safety: skeleton chip tersisa
            finishHero(gen);                   // safety: hero diselesaikan
            // homeShelves berisi hero + chip + continue (skeleton sudah dilepas); <= 3 anak berarti
            // tidak ada shelf.
            if (homeShelves.getChildCount() <= 3) {
                // Empty-state message for a home with no shelves at all; the count of 3 is the
                // threshold from the comment above.
                android.widget.TextView empty = new android.widget.TextView(this);
                empty.setText("Belum ada konten. Tarik ke bawah untuk memuat ulang.");
                empty.setTextColor(Th.c(this, R.color.app_muted));
                empty.setGravity(android.view.Gravity.CENTER);
                empty.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), 0);
                homeShelves.addView(empty);
            }
            return;
        }
        org.json.JSONObject p = plats.get(idx);
        String slug = p.optString("slug");
        // Requests run one at a time, so a single skShelf is reused; a new one is attached when
        // the previous one was removed.
        if (skShelf == null || skShelf.getParent() == null) {   // pasang skeleton shelf baru bila belum terpasang
            skShelf = Skeleton.shelf(this, false);
            homeShelves.addView(skShelf);
        }
        api.browse(slug, "", 1, new ApiClient.Callback() {
            @Override public void onSuccess(org.json.JSONObject r) {
                if (gen != shelfGen) return;
                java.util.List<org.json.JSONObject> items = toList(ApiClient.arr(r, "items"));
                // The skeleton is removed for empty results too, so an empty platform leaves no
                // placeholder behind.
                removeSkeleton(skShelf);       // skeleton shelf ini diganti baris nyata
                if (!items.isEmpty()) {
                    homeShelves.addView(buildShelf(null, p.optString("label", slug),
                            p.optString("accent", "#DC2626"), items, false, slug));
                    // Hero top-up runs only while no earlier source set the hero, taking one
                    // imaged item per platform, so six platforms with images fill it.
                    if (!heroDone) {
                        // Tambah satu item bergambar per platform ke hero; pasang begitu terkumpul 6.
                        for (org.json.JSONObject s : items) {
                            if (!s.optString("image").isEmpty()) { heroItems.add(s); break; }
                        }
                        if (heroItems.size() >= 6) {
                            heroDone = true;
                            hero.setItems(heroItems);
                            removeSkeleton(skHero);
                        }
                    }
                }
                // The retry counter is shared across platforms and reset on each success or skip.
                shelfRetry = 0;
                scheduleNextShelf(gen, idx + 1);
            }
            @Override public void onError(String err) {
                if (gen != shelfGen) return;
                // Rate-limit → retry platform yang sama dengan jeda 4/8 detik (maks 2 kali).
                if (isRateLimited(err) && shelfRetry < 2) {
                    shelfRetry++;
                    // Example: the first rate-limit retries the same platform after 4 s, the
                    // second after 8 s; a third failure skips the platform.
                    homeShelves.postDelayed(() -> loadNextShelf(gen, idx), 4000L * shelfRetry);
                    return;
                }
                shelfRetry = 0;
                // Shelf platform ini dilewati; shelf pertama yang gagal ikut menyelesaikan hero.
                if (idx == 0) finishHero(gen);
                // Other errors skip this platform and continue the chain with the usual pacing.
                scheduleNextShelf(gen, idx + 1);
            }
        });
    }

    /** JSONArray → daftar JSONObject, dengan judul 0-episode (tidak bisa diputar) dibuang. */
    private static java.util.List<org.json.JSONObject> toList(org.json.JSONArray a) {
        java.util.List<org.json.JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Example: total_episodes 0 is dropped, 12 is kept, an absent field is kept, and a
            // non-numeric value reads as the fallback 1 and is kept.
            org.json.JSONObject x = a.optJSONObject(i);
            // Buang hanya kalau field total_episodes ada dan bernilai 0; tanpa field itu loloskan.
            if (x != null && (!x.has("total_episodes") || x.optInt("total_episodes", 1) > 0)) out.add(x);
        }
        return out;
    }

    /**
     * Lanjut Tonton = riwayat tontonan lokal (maks 12 item) dengan episode + progres terakhir.
     */
    private void renderContinue() {
        if (continueHolder == null) return;
        // Cleared first so a refresh from onResume replaces the previous shelf instead of stacking
        // another.
        continueHolder.removeAllViews();
        java.util.List<HistoryStore.Entry> local = history.list();
        // With no history the holder stays empty, so the shelf and its header disappear.
        if (local.isEmpty()) return;
        java.util.List<org.json.JSONObject> items = new java.util.ArrayList<>();
        try {
            for (HistoryStore.Entry e : local) {
                // At most 12 entries, taken in the order HistoryStore.list returns them.
                if (items.size() >= 12) break;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("platform", e.platform);
                o.put("book_id", e.bookId);
                o.put("title", e.title);
                o.put("image", e.image);
                o.put("platform_accent", e.accent);
                o.put("platform_label", e.label);
                o.put("_ep", e.episode);
                // _progress turns on the progress strip in PosterAdapter, and _ep makes openItem
                // go straight to the player.
                o.put("_progress", e.percent());
                o.put("ep_label", "EP " + e.episode);
                items.add(o);
            }
        } catch (Exception ignored) {}
        // The holder was placed under the chips in loadShelves, so this shelf keeps its position
        // when refreshed.
        continueHolder.addView(buildShelf(null, "Lanjut Tonton", "#E50914", items, false, null));
    }

    /**
     * Buat rak horizontal: judul bagian + deretan poster. ranked memakai poster lebih lebar dan
     * nomor peringkat. accentHex bisa "#RRGGBB". viewAllPlatform (non-null) memasang pintasan
     * "Lihat semua" yang membuka halaman platform itu.
     */
    private android.view.View buildShelf(String kicker, String title, String accentHex,
                                         java.util.List<org.json.JSONObject> items, boolean ranked,
                                         final String viewAllPlatform) {
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(this);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The Lihat semua action appears only when a platform slug is given; the trending and
        // continue shelves pass null and have none.
        android.view.View head = sectionHeader(kicker, title, accentHex, viewAllPlatform != null ? "Lihat semua" : null,
                viewAllPlatform != null ? () -> { showHome(); selectPlatform(viewAllPlatform); } : null);
        wrap.addView(head);

        // Rak peringkat memakai poster 30% lebar layar; rak biasa sepertiga lebar.
        int sw = getResources().getDisplayMetrics().widthPixels;
        // Example at 1080 px and density 3: a ranked cell is 324 px, a normal cell (1080 - 72) / 3
        // = 336 px.
        int cellW = Math.round(ranked ? sw * 0.30f : (sw - Ui.dp(this, 24)) / 3f);
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv.setClipToPadding(false);
        rv.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        rv.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        // A fixed cell width makes the adapter set each poster's width, since a horizontal list
        // has no grid to size cells.
        PosterAdapter ad = new PosterAdapter(this::openItem, cellW, ranked);
        ad.addAll(items);
        rv.setAdapter(ad);
        wrap.addView(rv, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** Judul bagian: bar aksen, label kecil opsional, judul tebal, aksi opsional ("Lihat semua"). */
    private android.view.View sectionHeader(String kicker, String title, String accentHex,
                                            String action, Runnable onAction) {
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 6));

        // aksen bar tebal di sebelah kiri
        android.view.View bar = new android.view.View(this);
        android.graphics.drawable.GradientDrawable bc = new android.graphics.drawable.GradientDrawable();
        bc.setCornerRadius(Ui.dp(this, 2));
        bc.setColor(Ui.parse(accentHex, 0xFFDC2626));
        bar.setBackground(bc);
        // The accent bar is 36 dp tall with a kicker line and 22 dp with a title only; an
        // unparsable accent uses the default red.
        row.addView(bar, new android.widget.LinearLayout.LayoutParams(Ui.dp(this, 5), Ui.dp(this, kicker != null ? 36 : 22)));

        // teks judul: label kecil OPSIONAL di atas judul
        android.widget.LinearLayout texts = new android.widget.LinearLayout(this);
        texts.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams tl = new android.widget.LinearLayout.LayoutParams(0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tl.leftMargin = Ui.dp(this, 10);
        if (kicker != null) {
            android.widget.TextView kick = new android.widget.TextView(this);
            kick.setText(kicker.toUpperCase());
            kick.setTextColor(0xFFEF4444);
            kick.setTextSize(10);
            kick.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            kick.setLetterSpacing(0.3f);
            texts.addView(kick);
        }
        android.widget.TextView t = new android.widget.TextView(this);
        // The title is upper-cased and kept to one line, ending in an ellipsis when too long.
        t.setText(title.toUpperCase());
        t.setTextColor(Th.c(this, R.color.app_text));
        t.setTextSize(kicker != null ? 18 : 17);
        // DEFAULT_BOLD with the BOLD_ITALIC style yields a bold italic face.
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD, android.graphics.Typeface.BOLD_ITALIC);
        t.setLetterSpacing(0.04f);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        texts.addView(t);
        row.addView(texts, tl);

        if (action != null) {
            android.widget.TextView a = new android.widget.TextView(this);
            a.setText(action);
            // The chevron is added only to actions starting with Lihat semua.
            if (action.startsWith("Lihat semua")) Ui.endIcon(a, R.drawable.ic_chevron_right, Th.c(this, R.color.app_muted), 14);
            a.setTextColor(Th.c(this, R.color.app_muted));
            a.setTextSize(11);
            a.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            a.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), 0, Ui.dp(this, 6));
            if (onAction != null) a.setOnClickListener(v -> onAction.run());
            row.addView(a);
        }
        return row;
    }

    /**
     * The suppression covers onBackPressed being deprecated in newer Android APIs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Lapis paling dalam ditutup duluan.
        // 1) Sheet platform terbuka → tutup saja.
        if (platformSheet != null && platformSheet.isVisible()) {
            platformSheet.hide();
            return;
        }
        // 2) Sidebar terbuka → tutup saja.
        if (drawer != null && drawer.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            drawer.closeDrawer(androidx.core.view.GravityCompat.START);
            return;
        }
        // 3) Akun / pencarian → kembali ke Beranda (tab bawah).
        boolean onSubScreen = profileMode || searchMode
                || (currentKeyword != null && !currentKeyword.isEmpty());
        // Account and search screens count as sub-screens; back returns to home instead of leaving
        // the activity.
        if (onSubScreen) {
            com.google.android.material.bottomnavigation.BottomNavigationView bn = findViewById(R.id.bottomNav);
            // Selecting home through the nav runs the listener's home branch, which leaves the
            // account page, closes search and resets the platform.
            if (bn != null) { bn.setSelectedItemId(R.id.nav_home); return; }
        }
        // 4) Halaman platform → kembali ke home; selain itu perilaku back bawaan.
        if (currentPlatform != null && !currentPlatform.isEmpty() && chips != null) {
            // From a platform grid back returns to the home shelves; on plain home the default
            // back handling runs.
            selectPlatform("");
            return;
        }
        super.onBackPressed();
    }

    /** Adapter poster untuk grid browse dan rak horizontal. */
    static class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.VH> {
        /**
         * Click callback receiving the item's JSON, which openItem uses to choose between player
         * and detail screen.
         */
        interface Listener { void onClick(org.json.JSONObject item); }

        /**
         * Items are appended by addAll and cleared by clear; the list is never reordered.
         */
        private final List<org.json.JSONObject> data = new ArrayList<>();
        private final Listener listener;
        private final int widthPx;          // 0 = biarkan GridLayoutManager mengatur
        private final boolean ranked;       // tampilkan nomor peringkat

        PosterAdapter(Listener l, int widthPx, boolean ranked) {
            this.listener = l; this.widthPx = widthPx; this.ranked = ranked;
        }

        /**
         * Grid form: width 0 leaves cell sizing to GridLayoutManager and turns ranking off.
         */
        PosterAdapter(Listener l) { this(l, 0, false); }

        /**
         * A full data-set change, since every row is gone.
         */
        void clear() { data.clear(); notifyDataSetChanged(); }

        void addAll(List<org.json.JSONObject> items) {
            int start = data.size();
            data.addAll(items);
            // Range insertion appends without rebinding earlier rows, so the grid keeps its scroll
            // position while paging.
            notifyItemRangeInserted(start, items.size());
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            android.view.View v = android.view.LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poster, parent, false);
            if (widthPx > 0) {                                  // rak horizontal: lebar sel tetap
                android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = widthPx; v.setLayoutParams(lp);
            }
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int position) {
            org.json.JSONObject it = data.get(position);
            h.title.setText(it.optString("title"));
            Ui.tintBadge(h.badge, it.optString("platform_label"), it.optString("platform_accent"));
            int eps = it.optInt("total_episodes", 0);
            // Label episode (mis. "EP 3"), fallback ke total episode.
            String epLabel = it.optString("ep_label");
            // Priority: ep_label (set for continue items), then the total episode count on
            // non-ranked rows, otherwise hidden.
            if (!epLabel.isEmpty()) { h.ep.setVisibility(android.view.View.VISIBLE); h.ep.setText(epLabel); }
            else if (eps > 0 && !ranked) { h.ep.setVisibility(android.view.View.VISIBLE); h.ep.setText(eps + " EP"); }
            else h.ep.setVisibility(android.view.View.GONE);
            // Rak peringkat menampilkan nomor urut.
            if (ranked) {
                h.rank.setVisibility(android.view.View.VISIBLE);
                h.rank.setText(String.valueOf(position + 1));
                // Ranked cells get 30 dp of left title padding beside the rank number; non-ranked
                // cells reset to 6 dp, since recycled holders keep earlier padding.
                h.title.setPadding(Ui.dp(h.title.getContext(), 30), 0, Ui.dp(h.title.getContext(), 6), Ui.dp(h.title.getContext(), 7));
            } else {
                h.rank.setVisibility(android.view.View.GONE);
                h.title.setPadding(Ui.dp(h.title.getContext(), 6), 0, Ui.dp(h.title.getContext(), 6), Ui.dp(h.title.getContext(), 7));
            }
            // Rak "Lanjut Tonton": strip progress tipis = posisi tonton (item biasa = tersembunyi).
            if (it.has("_progress")) {
                // The strip is shown only for items that carry _progress, which renderContinue
                // sets.
                h.progress.setVisibility(android.view.View.VISIBLE);
                h.progress.setProgress(it.optInt("_progress"));
            } else {
                h.progress.setVisibility(android.view.View.GONE);
            }
            String img = it.optString("image");
            if (img.isEmpty()) {
                // Clearing the Glide request before setting the placeholder stops an earlier load
                // for this recycled cell from replacing it.
                Glide.with(h.img.getContext()).clear(h.img);
                h.img.setImageResource(R.drawable.bg_poster_placeholder);
            } else {
                // Normalisasi URL media sebelum dimuat.
                Glide.with(h.img.getContext())
                        .load(ApiClient.normalizeMediaUrl(img))
                        .placeholder(R.drawable.bg_poster_placeholder)
                        .error(R.drawable.bg_poster_placeholder)
                        .into(h.img);
            }
            // The listener captures this row's JSON object, so a tap reports the item bound at
            // that moment.
            h.itemView.setOnClickListener(v -> listener.onClick(it));
        }

        @Override
        public int getItemCount() { return data.size(); }

        static class VH extends RecyclerView.ViewHolder {
            /**
             * View references looked up once per holder, so binding does no findViewById calls.
             */
            ImageView img; TextView title; TextView badge; TextView ep; TextView rank; android.widget.ProgressBar progress;

            VH(android.view.View v) {
                super(v);
                img = v.findViewById(R.id.imgPoster);
                title = v.findViewById(R.id.txtTitle);
                badge = v.findViewById(R.id.txtBadge);
                ep = v.findViewById(R.id.txtEp);
                rank = v.findViewById(R.id.txtRank);
                progress = v.findViewById(R.id.progressWatch);
            }
        }
    }

    /** Gambar bitmap tanpa tint — abaikan tint otomatis bottom nav yang menghapus warna logo. */
    static final class NoTintBitmapDrawable extends android.graphics.drawable.Drawable {
        /**
         * The bitmap is drawn as given; tint and colour-filter calls are ignored so the bottom
         * nav's item tint does not recolour it.
         */
        private final android.graphics.Bitmap bmp;
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        private final int size;

        /**
         * Intrinsic size is 24 dp, for example 72 px at density 3.
         */
        NoTintBitmapDrawable(android.content.res.Resources res, android.graphics.Bitmap b) {
            this.bmp = b;
            // Ukuran intrinsik 24dp.
            this.size = Math.round(24f * res.getDisplayMetrics().density);
        }

        @Override public void draw(@androidx.annotation.NonNull android.graphics.Canvas canvas) {
            // A missing or recycled bitmap draws nothing instead of throwing.
            if (bmp == null || bmp.isRecycled()) return;
            android.graphics.Rect bounds = getBounds();
            // Center + scale bitmap keep aspect ratio.
            float sw = bmp.getWidth(), sh = bmp.getHeight();
            float bw = bounds.width(), bh = bounds.height();
            // Example: a 96 by 48 bitmap in 72 by 72 bounds scales by min(0.75, 1.5) = 0.75 to 72
            // by 36, with 18 px above and below.
            float scale = Math.min(bw / sw, bh / sh);
            float w = sw * scale, h = sh * scale;
            float left = bounds.left + (bw - w) / 2f;
            float top  = bounds.top  + (bh - h) / 2f;
            android.graphics.RectF dst = new android.graphics.RectF(left, top, left + w, top + h);
            canvas.drawBitmap(bmp, null, dst, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        /**
         * Left empty on purpose, so the nav's colour filter cannot override the bitmap's colours.
         */
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Tint setters are overridden with no effect for the same reason as setColorFilter.
         */
        @Override public void setTintList(android.content.res.ColorStateList tint) {}
        @Override public void setTint(int color) {}
        @Override public void setTintMode(android.graphics.PorterDuff.Mode mode) {}
    }
}
