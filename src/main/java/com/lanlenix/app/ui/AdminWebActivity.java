/*
 * The admin/partner area: the site's admin page at WEB_BASE in a WebView, signed in with the
 * member's token. MainActivity shows the way here only to admin and partner roles.
 */
package com.lanlenix.app.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlenix.app.BuildConfig;
import com.lanlenix.app.data.TokenStore;

import java.util.Collections;

/** Area admin (web) di dalam app. */
public class AdminWebActivity extends AppCompatActivity {
    private WebView web;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        String token = new TokenStore(this).token();
        web.loadUrl(BuildConfig.WEB_BASE + "/admin",
                Collections.singletonMap("Authorization", "Bearer " + (token == null ? "" : token)));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else finish();
    }
}
