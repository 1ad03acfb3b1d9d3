/*
 * Runs the inherited podcast-screen jobs against Audio246773, which screen() names for the base
 * class.
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;

/** The fourth audio screen's jobs: a podcast screen (see PodcastScreenTestBase). */
public class Audio246773Test extends PodcastScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246773.class;
    }
}
