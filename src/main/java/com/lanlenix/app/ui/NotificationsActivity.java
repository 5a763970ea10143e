/*
 * Builds a notification screen in code: a header with back and mark-all-read actions, an
 * unread-count line, and a scrolling column of cards. Each onResume calls load, which fetches up
 * to 80 notifications through ApiClient and rebuilds the list from the response, or shows a
 * message with a browser button on error. Tapping a card sends a read request if the card was
 * unread and opens its url. onCreate must run before load, because load and the click handlers use
 * api, list and unreadTv, which onCreate assigns.
 */
package com.lanlenix.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pusat notifikasi. */
public class NotificationsActivity extends AppCompatActivity {

  /**
   * Built in onCreate over a TokenStore for this activity and shared by the mark-all action, load
   * and every card's click handler.
   */
  private ApiClient api;
  /**
   * Holds the loading placeholder, the message from note, or the cards; note and a successful load
   * clear it before refilling.
   */
  private LinearLayout list;
  private TextView unreadTv;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    api = new ApiClient(new TokenStore(this));

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Th.c(this, R.color.app_page));
    root.setPadding(0, getResources().getDimensionPixelSize(R.dimen.top_safe_pad), 0, 0);

    // header
    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
    TextView back = new TextView(this);
    back.setText("");
    Ui.startIcon(back, R.drawable.ic_chevron_left, Th.c(this, R.color.app_icon), 28f);
    back.setTextSize(28);
    back.setTextColor(Th.c(this, R.color.app_icon));
    back.setPadding(0, 0, Ui.dp(this, 14), 0);
    back.setOnClickListener(v -> finish());
    head.addView(back);
    TextView title = new TextView(this);
    title.setText("Notifikasi");
    title.setTextSize(20);
    title.setTextColor(Th.c(this, R.color.app_text));
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView markAll = new TextView(this);
    markAll.setText("Tandai dibaca");
    markAll.setTextSize(12);
    markAll.setTextColor(0xFFEF4444);
    markAll.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    // Passes id 0 with the flag true, unlike the per-card call, which passes the card's id with
    // false. On success the list is reloaded so cards and the unread count refresh; errors change
    // nothing on screen.
    markAll.setOnClickListener(v -> api.notificationsRead(0, true, new ApiClient.Callback() {
      @Override public void onSuccess(JSONObject d) { load(); }
      @Override public void onError(String msg) { }
    }));
    head.addView(markAll);
    root.addView(head);

    unreadTv = new TextView(this);
    unreadTv.setTextColor(Th.c(this, R.color.app_muted));
    unreadTv.setTextSize(12);
    unreadTv.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 8));
    root.addView(unreadTv);

    ScrollView sc = new ScrollView(this);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    list.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 24));
    sc.addView(list);
    // Height 0 with weight 1 makes the scroll view fill whatever height is left below the header
    // and the unread line.
    root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    setContentView(root);
  }

  /**
   * Reloading on every resume, not just at creation, refreshes read state after returning from a
   * browser opened by a card.
   */
  @Override protected void onResume() { super.onResume(); load(); }

  /**
   * Replaces the list with a centred message. When web is true it also adds a full-width 46dp
   * button that opens the notifications page externally; any exception from startActivity, such as
   * no browser installed, is swallowed.
   */
  private void note(String m, boolean web) {
    list.removeAllViews();
    TextView t = new TextView(this);
    t.setText(m);
    t.setTextColor(Th.c(this, R.color.app_muted));
    t.setGravity(Gravity.CENTER);
    t.setPadding(Ui.dp(this, 20), Ui.dp(this, 48), Ui.dp(this, 20), Ui.dp(this, 16));
    list.addView(t);
    if (web) {
      TextView go = new TextView(this);
      go.setText("BUKA DI BROWSER");
      go.setTextColor(0xFFFFFFFF);
      go.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      go.setGravity(Gravity.CENTER);
      go.setBackgroundResource(R.drawable.bg_btn_pill);
      go.setOnClickListener(v -> {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/notifikasi"))); } catch (Exception ex) { }
      });
      list.addView(go, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 46)));
    }
  }

  private void load() {
    // The placeholder is added only while the list is empty, which is the first load. Later
    // reloads keep the old cards visible until the response replaces them.
    if (list.getChildCount() == 0) {
      list.addView(Skeleton.list(this, 6),
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    api.notifications(80, new ApiClient.Callback() {
      @Override public void onSuccess(JSONObject d) {
        JSONArray items = ApiClient.arr(d, "items");
        // A missing unread field counts as 0 and shows the all-read text; for example, unread 3
        // gives "3 belum dibaca".
        int unread = d.optInt("unread", 0);
        unreadTv.setText(unread > 0 ? unread + " belum dibaca" : "Semua sudah dibaca");
        // Clears the placeholder or old cards first, so repeated loads never stack rows;
        // non-object entries in items are skipped.
        list.removeAllViews();
        if (items.length() == 0) { note("Belum ada notifikasi.", false); return; }
        for (int i = 0; i < items.length(); i++) {
          JSONObject it = items.optJSONObject(i);
          if (it != null) list.addView(row(it));
        }
      }
      @Override public void onError(String msg) {
        unreadTv.setText("");
        // The callback's error text is embedded in the message, and the browser button is offered
        // as a fallback.
        note("Notifikasi belum bisa dimuat di aplikasi (" + msg + "). Buka lewat browser.", true);
      }
    });
  }

  /**
   * A notification counts as read only when read_at is present, not JSON null, and not empty.
   * Unread cards get the unread fill and a translucent red stroke instead of the line colour.
   */
  private View row(JSONObject it) {
    boolean isRead = !it.isNull("read_at") && !it.optString("read_at").isEmpty();
    LinearLayout r = new LinearLayout(this);
    r.setOrientation(LinearLayout.VERTICAL);
    r.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setCornerRadius(Ui.dp(this, 12));
    bg.setColor(isRead ? Th.c(this, R.color.app_notif_card) : Th.c(this, R.color.app_notif_unread));
    bg.setStroke(Ui.dp(this, 1), isRead ? Th.c(this, R.color.app_line) : 0x66EF4444);
    r.setBackground(bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, 0, Ui.dp(this, 8));
    r.setLayoutParams(lp);

    TextView tt = new TextView(this);
    tt.setText(it.optString("title"));
    tt.setTextColor(Th.c(this, R.color.app_text));
    tt.setTextSize(14);
    tt.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    r.addView(tt);

    String body = it.optString("body");
    if (!body.isEmpty()) {
      TextView bt = new TextView(this);
      bt.setText(body);
      bt.setTextColor(Th.c(this, R.color.app_text2));
      bt.setTextSize(13);
      bt.setPadding(0, Ui.dp(this, 4), 0, 0);
      r.addView(bt);
    }
    TextView when = new TextView(this);
    when.setText(it.optString("created_at"));
    when.setTextColor(Th.c(this, R.color.app_hint));
    when.setTextSize(11);
    when.setPadding(0, Ui.dp(this, 6), 0, 0);
    r.addView(when);

    // optString returns an empty string when url is absent, so such a tap only sends the read
    // request; id falls back to 0.
    String url = it.optString("url");
    long id = it.optLong("id", 0);
    r.setOnClickListener(v -> {
      // isRead is captured when the card is built, so repeated taps on an unread card resend the
      // request until the next load rebuilds it.
      if (!isRead) {
        api.notificationsRead(id, false, new ApiClient.Callback() {
          @Override public void onSuccess(JSONObject d) { }
          @Override public void onError(String msg) { }
        });
      }
      if (!url.isEmpty()) {
        // Values starting with "http" are used as they are; others are joined to the fixed site
        // base with exactly one slash, so "movie/5" and "/movie/5" give the same link.
        String u = url.startsWith("http") ? url : ("https://app.example" + (url.startsWith("/") ? "" : "/") + url);
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception e) { }
      }
      // Dimming is the only immediate feedback; the card keeps its unread colours until a reload
      // rebuilds it.
      r.setAlpha(0.7f);
    });
    return r;
  }
}
