package com.evvavel.noimd.utils;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class NoiApp extends Application {

    /**
     * Crashlytics starts before any activity does, so crashes are reported from startup on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }
}
