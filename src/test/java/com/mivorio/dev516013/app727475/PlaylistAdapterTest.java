/*
 * Shows a two-track playlist in a RecyclerView that is measured and laid out by hand at 480 by
 * 800. It then checks what each row displays and which row shows the state icon. It also checks
 * that a tap and a long press reach the adapter's callbacks with the row's index.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Callbacks append "click i" or "menu i" here, so order and index are asserted as one string.
     */
    private final List<String> calls = new ArrayList<>();

    private RecyclerView showList(Playlist playlist) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity,
                index -> calls.add("click " + index),
                (ContextMenu menu, int index) -> calls.add("menu " + index),
                playlist, R.layout.audio_list_row_audio246766));
        activity.setContentView(list);
        lay(list);
        return list;
    }

    /**
     * A RecyclerView creates its rows only during layout; without this, getChildAt returns null,
     * and after setPlaylist the old rows would remain.
     */
    private static void lay(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Hidden fields read as "-", so a row's visible text compares as a single string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void rowsShowTracksAndTheCurrentTracksStateAndReportTapsAndLongPresses() {
        // Track a has an empty title, so its row shows the file path; track b has an empty
        // description, so that field is hidden.
        Playlist playlist = new Playlist.PlaylistBuilder("id", null)
                .addTracks(new String[] {"audio/a.wav", "audio/b.wav"}, new String[] {"", "B"},
                        new String[] {"about a", ""}, new String[] {"asset", "asset"})
                .build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView list = showList(playlist);

        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("audio/a.wav|about a", text(first, R.id.title) + "|" + text(first, R.id.description));
        assertEquals("B|-", text(second, R.id.title) + "|" + text(second, R.id.description));
        // Only the current row, index 1, shows the state icon; the others use INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.state_icon).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.state_icon).getVisibility());

        second.performClick();
        first.showContextMenu();
        // The tap goes to row 1 and the long press to row 0, in that order.
        assertEquals("[click 1, menu 0]", calls.toString());

        ((PlaylistAdapter) list.getAdapter()).setPlaylist(null);
        lay(list);
        // A null playlist leaves no rows after layout.
        assertEquals(0, list.getChildCount());
    }
}
