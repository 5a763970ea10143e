/*
 * Loads a platform logo as a bitmap through Glide and hands it to the caller, or reports failure.
 */
package com.lanlenix.app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanlenix.app.data.ApiClient;

import java.util.function.Consumer;

/** Muat logo platform sebagai bitmap. */
public final class PlatformLogoLoader {
    private PlatformLogoLoader() {
    }

    public static void load(ImageView into, String url, Consumer<Bitmap> ok, Runnable fail) {
        Glide.with(into).asBitmap().load(ApiClient.normalizeMediaUrl(url)).into(new CustomTarget<Bitmap>() {
            @Override public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> t) { ok.accept(bmp); }
            @Override public void onLoadFailed(Drawable d) { fail.run(); }
            @Override public void onLoadCleared(Drawable d) { }
        });
    }
}
