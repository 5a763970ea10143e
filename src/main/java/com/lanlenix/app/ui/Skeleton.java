/*
 * Builds grey placeholder views shaped like the real screen sections (hero slide, chip row, shelf,
 * grid, platform grid and list) while content loads. Every block comes from box, which gives it a
 * rounded background and an alpha pulse through pulse. The pulse animator runs only while the view
 * is attached to a window, and it is stored on the view under PULSE_TAG_KEY so that stopPulse can
 * end it. Each pattern's outer container is tagged with the string "skeleton", which is how
 * removeFrom later finds these placeholders and removes them from a host layout.
 */
package com.lanlenix.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

/**
 * Placeholder skeleton murni-kode. Tiap kotak memakai alpha-pulse yang di-start/stop seturut
 * window-attach supaya animasi tidak terus berjalan setelah view dilepas.
 */
final class Skeleton {

    private static final int BASE_COLOR = 0xFF232327;      // #232327
    private static final int PULSE_TAG_KEY = 0x7F0A7A01;   // kunci view-tag untuk animator pulsa

    private Skeleton() {
    }

    /** Kotak abu berkedip. width&height pakai LP param langsung (px). */
    static View box(Context ctx, int widthPx, int heightPx, float cornerDp) {
        View v = new View(ctx);
        GradientDrawable d = new GradientDrawable();
        d.setColor(BASE_COLOR);
        d.setCornerRadius(Ui.dp(ctx, cornerDp));
        v.setBackground(d);
        // The pattern builders pass 0 by 0 here and then add the box with their own LinearLayout
        // params, which replace these and set the real size.
        v.setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
        pulse(v);
        return v;
    }

    /** Pasang pulsa alpha pada {@code v} yang auto-start saat attach, auto-stop saat detach. */
    static void pulse(final View v) {
        // Alpha runs from 0.45 to 1 over 750 ms and then reverses, forever, so one dim-bright-dim
        // cycle takes 1.5 s.
        final ValueAnimator a = ValueAnimator.ofFloat(0.45f, 1f);
        a.setDuration(750);
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        // Each frame writes straight to the view's alpha, which is why stopPulse resets alpha to 1
        // after cancelling.
        a.addUpdateListener(anim -> v.setAlpha((Float) anim.getAnimatedValue()));
        // Starting on every attach means a view that is removed and added back resumes pulsing;
        // cancelling on detach stops frame updates for a view no longer in a window.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View vv) {
                a.start();
            }

            @Override
            public void onViewDetachedFromWindow(View vv) {
                a.cancel();
            }
        });
        // A view that is already attached gets no attach callback, so it is started here; boxes
        // fresh from box are not attached yet and start later through the listener.
        if (v.isAttachedToWindow()) a.start();
        // Stored under the key so stopPulse can find the animator later.
        v.setTag(PULSE_TAG_KEY, a);
    }

    /** Hentikan pulsa lalu kembalikan alpha 1f. */
    static void stopPulse(View v) {
        if (v == null) return;
        Object tag = v.getTag(PULSE_TAG_KEY);
        // cancel leaves alpha at its last animated value, hence the explicit reset to fully opaque
        // below.
        if (tag instanceof ValueAnimator) ((ValueAnimator) tag).cancel();
        v.setTag(PULSE_TAG_KEY, null);
        v.setAlpha(1f);
    }

    private static LinearLayout row(Context ctx) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        // Lets children draw into the row's padding area instead of being clipped at it.
        r.setClipToPadding(false);
        return r;
    }

    // ---- Pola skeleton yang meniru bentuk konten asli ---------------------

    /** Skeleton hero carousel: satu slide tengah berukuran poster-portrait. */
    static View hero(Context ctx) {
        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        int sh = ctx.getResources().getDisplayMetrics().heightPixels;
        int w = Math.round(sw * 0.78f);
        // Example: on a 1080 by 2400 px screen, w = round(842.4) = 842 and h = min(round(1220.9),
        // round(1248)) = 1221; the 52% height cap wins only on shorter or wider screens.
        int h = Math.min(Math.round(w * 1.45f), Math.round(sh * 0.52f));
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(0, Ui.dp(ctx, 16), 0, Ui.dp(ctx, 8));
        wrap.addView(box(ctx, w, h, 20));
        // Only the outer container carries the tag, so removeFrom takes out the whole pattern in
        // one removal.
        wrap.setTag("skeleton");
        return wrap;
    }

    /** Skeleton pill filter chip row (6 pill berbeda lebar). */
    static View chips(Context ctx) {
        LinearLayout r = row(ctx);
        int pad = Ui.dp(ctx, 12);
        r.setPadding(pad, Ui.dp(ctx, 4), pad, Ui.dp(ctx, 8));
        // Pill widths in dp; they differ from one another, so the row does not look like a regular
        // grid.
        int[] widths = {64, 88, 76, 96, 70, 84};
        for (int i = 0; i < widths.length; i++) {
            int wPx = Ui.dp(ctx, widths[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wPx, Ui.dp(ctx, 30));
            lp.rightMargin = Ui.dp(ctx, 8);
            // A corner radius of 999dp is more than half of the 30dp height, so each box draws as
            // a full pill.
            r.addView(box(ctx, 0, 0, 999), lp);
        }
        r.setTag("skeleton");
        return r;
    }

    /** Skeleton shelf h-scroll (heading + 4 card). {@code poster=true} → card lebih lebar (30% layar). */
    static View shelf(Context ctx, boolean poster) {
        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Heading placeholder.
        LinearLayout head = row(ctx);
        head.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 8));
        // A narrow 5 by 22 dp bar stands in for the heading accent, followed by a 160 by 18 dp
        // title line.
        head.addView(box(ctx, Ui.dp(ctx, 5), Ui.dp(ctx, 22), 2));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(Ui.dp(ctx, 160), Ui.dp(ctx, 18));
        tlp.leftMargin = Ui.dp(ctx, 10);
        head.addView(box(ctx, 0, 0, 4), tlp);
        wrap.addView(head);
        // Card row.
        LinearLayout cards = row(ctx);
        cards.setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), 0);
        // Example at 1080 px wide and density 3: non-poster cw = round((1080 - 72) / 3) = 336 and
        // ch = round(487.2) = 487, while poster cw = round(324) = 324; each card is then 8dp
        // narrower than cw to make room for its right margin.
        int cw = Math.round(poster ? sw * 0.30f : (sw - Ui.dp(ctx, 24)) / 3f);
        int ch = Math.round(cw * 1.45f);
        // Four cards are wider than a 1080 px screen in both modes (4 × 336 and 4 × 324), so the
        // last card runs past the edge.
        for (int i = 0; i < 4; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cw - Ui.dp(ctx, 8), ch);
            lp.rightMargin = Ui.dp(ctx, 8);
            cards.addView(box(ctx, 0, 0, 10), lp);
        }
        wrap.addView(cards);
        wrap.setTag("skeleton");
        return wrap;
    }

    /** Skeleton grid 3-kolom 3-baris. */
    static View grid(Context ctx) {
        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        // Cell height reuses the three-across width from shelf, but the actual width comes from
        // weight 1 on each of the three cells, minus 3dp of margin on each side.
        int cw = Math.round((sw - Ui.dp(ctx, 24)) / 3f);
        int cellH = Math.round(cw * 1.45f);
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 8), Ui.dp(ctx, 12), 0);
        for (int r = 0; r < 3; r++) {
            LinearLayout row = row(ctx);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = Ui.dp(ctx, 10);
            for (int c = 0; c < 3; c++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, cellH, 1f);
                lp.leftMargin = Ui.dp(ctx, 3);
                lp.rightMargin = Ui.dp(ctx, 3);
                row.addView(box(ctx, 0, 0, 10), lp);
            }
            wrap.addView(row, rlp);
        }
        wrap.setTag("skeleton");
        return wrap;
    }

    /** Placeholder grid logo-platform 4×4 (kartu tinggi lebih kecil). */
    static View platformGrid(Context ctx) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0);
        for (int r = 0; r < 4; r++) {
            LinearLayout row = row(ctx);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = Ui.dp(ctx, 10);
            for (int c = 0; c < 4; c++) {
                // Fixed 84dp height, with the four weighted cells sharing the row width equally.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 84), 1f);
                lp.leftMargin = Ui.dp(ctx, 3);
                lp.rightMargin = Ui.dp(ctx, 3);
                row.addView(box(ctx, 0, 0, 14), lp);
            }
            wrap.addView(row, rlp);
        }
        wrap.setTag("skeleton");
        return wrap;
    }

    /** Skeleton list vertikal. */
    static View list(Context ctx, int rows) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // A rows value of 0 or less adds no children and returns an empty tagged container.
        for (int i = 0; i < rows; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 76));
            lp.bottomMargin = Ui.dp(ctx, 10);
            wrap.addView(box(ctx, 0, 0, 12), lp);
        }
        wrap.setTag("skeleton");
        return wrap;
    }

    /** Buang semua child yang ditandai {@code skeleton} dari {@code host}. */
    static void removeFrom(ViewGroup host) {
        if (host == null) return;
        // Walks from the last child down, so removing index i does not shift the children still to
        // be checked.
        for (int i = host.getChildCount() - 1; i >= 0; i--) {
            View v = host.getChildAt(i);
            // Only direct children are checked, by their string tag; a child with any other tag or
            // with no tag stays.
            if ("skeleton".equals(v.getTag())) host.removeViewAt(i);
        }
    }
}
