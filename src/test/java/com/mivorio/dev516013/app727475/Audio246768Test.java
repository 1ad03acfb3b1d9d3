package com.mivorio.dev516013.app727475;

import android.app.Activity;

/** The second audio screen's jobs: a podcast screen (see PodcastScreenTestBase). */
public class Audio246768Test extends PodcastScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246768.class;
    }
}
