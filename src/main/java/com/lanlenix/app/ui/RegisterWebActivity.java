/*
 * Shows the web registration page inside an in-app WebView, with a thin progress bar and a
 * full-size loading overlay that stay up until the page finishes or its main frame fails. For each
 * navigation, the WebViewClient decides whether to hand the URL to another app, close this screen,
 * or let the WebView load it. Non-http schemes and WhatsApp hosts go out through openExternal.
 * Main-frame moves to the site's own root, or to a path listed in leavesRegisterFlow, end the
 * activity. WebView history survives recreation through onSaveInstanceState and restoreState, and
 * Back walks that history before closing.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Host WebView untuk halaman daftar web. Navigasi main-frame ke halaman situs sendiri di luar alur
 * daftar menutup activity ini; link WhatsApp dan scheme non-http dibuka lewat app lain.
 */
public class RegisterWebActivity extends AppCompatActivity {

    /**
     * Single source for the start page and, through isOwnHost, for which host counts as the site's
     * own.
     */
    private static final String REGISTER_URL = com.lanlenix.app.BuildConfig.WEB_BASE + "/register";

    /**
     * Created in onCreate and set to null in onDestroy; the null checks in the later callbacks
     * depend on that.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout dibangun di kode (tanpa XML): progress bar di atas, WebView + overlay loading di bawahnya.
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFF000000);

        // The horizontal style makes setProgress draw a bar, and a max of 100 matches the 0 to 100
        // range that onProgressChanged reports.
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3));
        progressBar.setLayoutParams(pbLp);
        progressBar.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
        content.addView(progressBar);

        // The WebView and the overlay share one FrameLayout, so the overlay, added after it, draws
        // on top of the page.
        web = new WebView(this);
        FrameLayout webWrap = new FrameLayout(this);
        webWrap.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Overlay loading di atas WebView; disembunyikan saat progress 100% atau saat main frame gagal dimuat.
        LinearLayout loadingOverlay = new LinearLayout(this);
        loadingOverlay.setOrientation(LinearLayout.VERTICAL);
        loadingOverlay.setGravity(Gravity.CENTER);
        loadingOverlay.setBackgroundColor(0xFF000000);

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFE50914));
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
        loadingOverlay.addView(spinner, spLp);

        TextView loadingText = new TextView(this);
        loadingText.setText("Memuat halaman daftar…");
        loadingText.setTextColor(0xFFA1A1AA);
        loadingText.setTextSize(13);
        LinearLayout.LayoutParams ltLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ltLp.topMargin = Ui.dp(this, 12);
        loadingOverlay.addView(loadingText, ltLp);

        FrameLayout.LayoutParams ovLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webWrap.addView(loadingOverlay, ovLp);

        // Zero height with weight 1 gives the web area all the height left under the 3dp progress
        // bar.
        LinearLayout.LayoutParams wvLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        content.addView(webWrap, wvLp);
        setContentView(content);

        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are enabled for the page's own scripts; wide viewport with
        // overview mode fits pages laid out for desktop widths to the screen.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Cookie sesi untuk alur register web (CookieManager adalah instance tunggal per proses).
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies must be allowed per WebView, separately from the process-wide accept
        // flag set just before.
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A missing scheme becomes the empty string, which falls into the external branch
                // below.
                String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";

                // This check runs before the main-frame test, so a non-http link is sent out even
                // when it comes from a subframe; returning true keeps the WebView from trying to
                // load it.
                if (!"https".equals(scheme) && !"http".equals(scheme)) {
                    openExternal(uri); // mailto:, intent:, custom scheme dari halaman daftar
                    return true;
                }
                // Subframe navigations over http or https always load in place; the WhatsApp and
                // exit rules below apply to main-frame moves only.
                if (!request.isForMainFrame()) {
                    return false;
                }

                String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
                // Compared on the lowercased host; the suffix test also matches subdomains such as
                // web.whatsapp.com.
                if (host.equals("wa.me") || host.endsWith("whatsapp.com")) {
                    openExternal(uri);
                    return true;
                }
                // Example: a main-frame move to the own host at /index.php/login/ normalises to
                // /login and closes the activity, while /register on the same host stays in the
                // WebView.
                if (isOwnHost(host) && leavesRegisterFlow(uri)) {
                    finish();
                    return true;
                }
                // Any other http or https main-frame URL, including one on a foreign host, loads
                // in the WebView.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Supaya overlay loading tidak menutupi halaman error selamanya.
                if (request.isForMainFrame()) loadingOverlay.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 both bar and overlay are hidden; a later lower value shows the bar again,
                // but nothing here makes the overlay visible again once it is gone.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                if (newProgress >= 100) loadingOverlay.setVisibility(View.GONE);
            }
        });

        // A fresh start loads the register page; after recreation the saved history and current
        // page come back from the bundle instead, so the user is not sent back to the first step.
        if (savedInstanceState == null) {
            web.loadUrl(REGISTER_URL);
        } else {
            web.restoreState(savedInstanceState);
        }
    }

    private static boolean isOwnHost(String host) {
        String own = Uri.parse(REGISTER_URL).getHost();
        String ownNorm = own != null ? own.toLowerCase(Locale.ROOT) : "";
        return host.equals(ownNorm) || host.equals("www." + ownNorm);
    }

    /**
     * @return {@code true} bila path URL adalah root atau salah satu halaman di luar alur daftar
     *     (login, member, dashboard, katalog, admin, logout), setelah prefix {@code /index.php} dan
     *     trailing slash dibuang.
     */
    static boolean leavesRegisterFlow(Uri uri) {
        // The path is lowercased and normalised before matching: null or empty becomes "/", a
        // leading /index.php segment is dropped, and one trailing slash is removed. For example,
        // /index.php/Member/ becomes /member/ and then /member, which is an exit; a bare
        // /index.php counts as root.
        String path = uri.getPath();
        String p = (path == null || path.isEmpty() ? "/" : path).toLowerCase(Locale.ROOT);
        if (p.startsWith("/index.php/")) p = p.substring("/index.php".length());
        else if (p.equals("/index.php")) p = "/";
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.equals("/")) return true;
        String[] exits = {"/login", "/member", "/dashboard", "/home", "/browse", "/category", "/series", "/watch",
                "/admin", "/logout"};
        for (String exit : exits) {
            // A prefix matches only at a segment boundary, so /watch/12 exits but /watchlist does
            // not.
            if (p.equals(exit) || p.startsWith(exit + "/")) return true;
        }
        return false;
    }

    private void openExternal(Uri uri) {
        try {
            Intent intent;
            // An intent: URI is turned into the Intent it describes; any other scheme becomes a
            // plain VIEW intent on the URI.
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Adding BROWSABLE and clearing the component and the selector make the intent resolve
            // by matching among apps that accept links, instead of going to a class named inside
            // the URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // If no app can handle it, startActivity throws and the catch below drops the link, so
            // the WebView stays where it was.
            startActivity(intent);
        } catch (Exception ignored) {
            // Tidak ada app yang bisa menangani scheme ini — abaikan diam-diam.
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list in the same bundle that onCreate later passes to
        // restoreState.
        if (web != null) web.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and closes the screen only when there is no
        // earlier page.
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // destroy releases the WebView's resources, and clearing the field makes the null
            // checks elsewhere skip it afterwards.
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
