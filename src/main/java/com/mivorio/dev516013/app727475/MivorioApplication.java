/*
 * Runs once per process, before any activity or service is created, and hands the application
 * Context to three static holders.
 */
package com.mivorio.dev516013.app727475;

import android.app.Application;

/** Gives the classes that have no Context of their own the application's Context. */
public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionState.init(this);
        AudioCacheMap.init(this);
        InterstitialHelperBase.appContext = this;
    }
}
