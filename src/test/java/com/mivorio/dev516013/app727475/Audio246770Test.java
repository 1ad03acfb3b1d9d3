/*
 * Runs the audio-screen jobs against Audio246770 and replaces the base's non-stream-server check
 * with this screen's toast-first behaviour.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The third audio screen's jobs (see AudioScreenTestBase). */
public class Audio246770Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246770.class;
    }

    /** This copy answers a failed status fetch with a toast instead of the title; the next info shows it. */
    @Test
    @Override
    public void trackInfoOfANonStreamServerIsAskedOnce() throws Exception {
        statusPage = "<html><body>Not a stream server</body></html>";
        launch();
        int live = find(-1, item -> item.streamInfo.isLive());
        contextMenu(live, app.getString(R.string.audio_context_menu_track_info));
        // The first info request gets a page with no status values and answers with the error
        // toast.
        await(() -> app.getString(R.string.error_could_not_get_metadata).equals(ShadowToast.getTextOfLatestToast()));
        // This second request is answered without the server, as the single hit counted below
        // shows.
        View dialog = trackInfo(live).getWindow().getDecorView();
        assertEquals(item(live).title, text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, statusHits.get());
    }
}
