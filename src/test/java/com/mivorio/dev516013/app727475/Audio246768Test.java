/*
 * Runs the podcast-screen jobs against Audio246768 and adds one check: refreshing while an episode
 * plays must move the playing state onto the refreshed list's matching row.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The second audio screen's jobs: a podcast screen (see PodcastScreenTestBase). */
public class Audio246768Test extends PodcastScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246768.class;
    }

    /** The refreshed list is a new list: it takes over the playing row from the service's. */
    @Test
    public void refreshWhileAnEpisodePlaysKeepsItsRow() throws Exception {
        // Not launch(): its urls would make the refreshed list differ from the first.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // Waits for the full list, not just a first row, so the episode lookup below sees every
        // title.
        await(() -> adapter() != null && adapter().getItemCount() == expectedTitles().length);
        int episode = find(-1, item -> item.title.equals("Episode 1"));
        row(episode).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() == item(episode));
        AudioItem before = item(episode);
        pickOption(R.id.refresh);
        // A new AudioItem object at the same row shows that the refresh has replaced the list.
        await(() -> item(episode) != before);
        assertEquals(View.VISIBLE, row(episode).findViewById(R.id.state_icon).getVisibility());
        assertEquals(episode, player.getPlaylist().getCurrentIndex());
        click(R.id.next);
        // Next must follow the refreshed list's order, landing on the row after the episode.
        await(() -> player.isPlaying() && player.getCurrentItem() == item(episode + 1));
    }
}
