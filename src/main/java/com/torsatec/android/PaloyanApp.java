/*
 * Application that creates app-wide objects once in onCreate: a single-thread executor, a
 * SecureStore, the private "settings" preferences and an ApiClient built on that store.
 */
package com.torsatec.android;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PaloyanApp extends Application {
    /**
     * Runs submitted tasks one at a time in submission order.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    SecureStore vault;
    SharedPreferences settings;
    ApiClient api;

    @Override
    public void onCreate() {
        super.onCreate();
        vault = new SecureStore(this);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        api = new ApiClient(vault);
    }
}
