/*
 * Initializes LangStore once per process when the application is created, before any activity
 * starts, so every screen finds it ready.
 */
package com.lanlenix.app;

import android.app.Application;

import com.lanlenix.app.data.LangStore;

/**
 * Application class — inisialisasi LangStore sebelum Activity apa pun dibuat.
 */
public class LanlenixApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LangStore.init(this);
    }
}
