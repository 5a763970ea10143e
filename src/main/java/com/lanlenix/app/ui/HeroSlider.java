/*
 * The home page's hero: one large poster at a time with its title and a play button, moving to
 * the next item every few seconds while started. A tap on the poster opens the item, the button
 * plays it.
 */
package com.lanlenix.app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlenix.app.R;
import com.lanlenix.app.data.ApiClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Slider hero di Beranda. */
public final class HeroSlider {
    private static final long SLIDE_MS = 5000;

    private final Activity activity;
    private final Consumer<JSONObject> open, play;
    private final FrameLayout root;
    private final ImageView img;
    private final TextView title;
    private final List<JSONObject> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index;
    private boolean running;

    private final Runnable next = new Runnable() {
        @Override public void run() {
            if (!running || items.size() < 2) return;
            show((index + 1) % items.size());
            handler.postDelayed(this, SLIDE_MS);
        }
    };

    public HeroSlider(Activity activity, Consumer<JSONObject> open, Consumer<JSONObject> play) {
        this.activity = activity;
        this.open = open;
        this.play = play;
        root = new FrameLayout(activity);
        root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 220)));
        img = new ImageView(activity);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setOnClickListener(v -> { if (!items.isEmpty()) this.open.accept(items.get(index)); });
        root.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), Ui.dp(activity, 12));
        title = new TextView(activity);
        title.setTextColor(Th.c(activity, R.color.app_text));
        title.setTextSize(18);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button btn = new Button(activity);
        btn.setText("Putar");
        btn.setTextColor(Th.c(activity, R.color.app_text));
        btn.setBackgroundResource(R.drawable.bg_btn_red);
        btn.setOnClickListener(v -> { if (!items.isEmpty()) this.play.accept(items.get(index)); });
        bar.addView(btn);
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public View view() { return root; }

    public boolean hasItems() { return !items.isEmpty(); }

    public void reset() {
        handler.removeCallbacks(next);
        items.clear();
        index = 0;
        root.setVisibility(View.VISIBLE);
    }

    public void setItems(List<JSONObject> list) {
        items.clear();
        items.addAll(list);
        root.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        if (!items.isEmpty()) show(0);
        if (running) { handler.removeCallbacks(next); handler.postDelayed(next, SLIDE_MS); }
    }

    public void start() {
        running = true;
        handler.removeCallbacks(next);
        handler.postDelayed(next, SLIDE_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(next);
    }

    private void show(int i) {
        index = i;
        JSONObject it = items.get(i);
        title.setText(it.optString("title"));
        if (activity.isDestroyed()) return;
        Glide.with(activity).load(ApiClient.normalizeMediaUrl(it.optString("image")))
                .placeholder(R.drawable.bg_poster_placeholder).error(R.drawable.bg_poster_placeholder).into(img);
    }
}
