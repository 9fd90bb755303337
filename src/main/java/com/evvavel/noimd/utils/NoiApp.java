package com.evvavel.noimd.utils;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes
public class NoiApp extends Application {

    /**
     * Crash reporting (ACRA, which SendNewsFragment reports through, and Crashlytics) starts before any
     * activity does, so crashes are reported from startup on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        Fabric.with(this, new Crashlytics());
    }
}
