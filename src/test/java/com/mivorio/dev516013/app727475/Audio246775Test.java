/*
 * Runs every inherited audio-screen job against Audio246775, chosen through screen().
 */
package com.mivorio.dev516013.app727475;

import android.app.Activity;

/** The fifth audio screen's jobs (see AudioScreenTestBase). */
public class Audio246775Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246775.class;
    }
}
