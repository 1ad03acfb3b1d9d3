/*
 * Runs every inherited audio-screen job against Audio246766, which screen() names.
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;

/** The first audio screen's jobs (see AudioScreenTestBase). */
public class Audio246766Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246766.class;
    }
}
