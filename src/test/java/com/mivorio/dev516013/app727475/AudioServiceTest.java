/*
 * Exercises the playback service through the same entry points the screens use. Each test binds a
 * service over a four-track playlist built from resources and sends command intents straight to
 * onStartCommand. It then advances the main looper so the shadow media player can prepare, play,
 * complete or fail, and checks the service, the shared playlist and the broadcasts the receiver
 * captured. setUp must run before bind, because bind hands the service the playlist that setUp
 * builds. The media info provider must also be in place before any player is created.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives the service as the screens do: bind, setPlaylist, command intents, broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every action name and extra key; if it differs from the service's, the filter
     * matches nothing and every extra reads as null.
     */
    private static final String P = "com.mivorio.dev516013.app727475.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast delivered to the receiver, in arrival order; states() and last() scan it,
     * and the first test indexes it by position, so that test depends on the order the service
     * broadcasts in.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Built fresh in setUp and given to the service by bind, so tests can read the current index
     * and playbackState that the service writes into it.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's media framework is the host's part: every source is a 1 s track, except
        // the remote file, which fails once it starts.
        DataSource bad = DataSource.toDataSource(app, Uri.parse("http://localhost:8000/episode1.wav"));
        // Every source lasts 1000 ms and prepares after 10 ms, so send's 50 ms idle always reaches
        // Playing, and idle(1100) always runs past the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(1000, 10);
            if (source.equals(bad)) info.scheduleErrorAtOffset(20, 1, -1004);
            return info;
        });
        // Registered on the application, so broadcasts the service sends from its own context
        // still reach this receiver.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio246766/playlist_727475_516013_246766";
        // The four parallel arrays give the indices the tests rely on: 0 is Short tone, 1 is Low
        // tone, 2 is Remote tone, which fails, and 3 is a stream with no known duration.
        playlist = builder.withTracks(app, R.array.Audio246766_track_files, R.array.Audio246766_track_titles,
                R.array.Audio246766_track_descriptions, R.array.Audio246766_track_types).build();
    }

    @After
    public void tearDown() {
        // Pairs with the registration in setUp.
        app.unregisterReceiver(receiver);
    }

    /** Binds the service and hands it the list, as onServiceConnected does. */
    private <T extends AudioService> T bind(Class<T> cls) {
        AudioService created = Robolectric.buildService(cls).create().get();
        // The binder exposes the service through serviceReference; the cast to T holds because it
        // is the instance buildService created from cls.
        Object bound = ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
        @SuppressWarnings("unchecked") T service = (T) bound;
        service.setPlaylist(playlist);
        // trackIndex is what a PLAY without TRACK_INDEX falls back to, so every test starts from
        // index 0.
        service.trackIndex = 0;
        service.setAutoStart(false);
        return service;
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // Passing -1 leaves the extra out, which is how the tests exercise the fallback to
        // trackIndex.
        if (index != -1) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // 50 ms covers the 10 ms preparation and lets posted callbacks and broadcasts run before
        // the caller asserts.
        idle(50);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the STATE extras in order; for example, a PLAY from a stopped service yields
     * [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    /**
     * Keeps overwriting found, so it returns the latest matching broadcast, or null if none
     * arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + action)) found = intent;
        }
        return found;
    }

    @Test
    public void playStartsTheTrackInForegroundAndReportsIt() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Low tone", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        // TRACK_CHANGED is expected before the now-playing text and before any state change.
        assertEquals(P + "broadcast.TRACK_CHANGED", received.get(0).getAction());
        assertEquals("Low tone", received.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("audio/tone_low.wav", ((AudioItem) last("STATE_CHANGED")
                .getParcelableExtra(P + "extra.CURRENT_ITEM")).url);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Low tone (playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // A PLAY without TRACK_INDEX falls back to trackIndex.
        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        send(service, service.getPlayAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Short tone", service.getTrackTitle());
    }

    @Test
    public void pauseKeepsTheNotificationAndPlayResumesWithoutRestart() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // 400 ms into the 1000 ms track, so the paused position must be at least 400.
        idle(400);
        AudioPlayer player = service.player;
        send(service, service.getPauseAction(), -1);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertNotNull(last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        int position = service.getPosition();
        assertTrue(position >= 400);

        // Resuming must reuse the same AudioPlayer and must not rewind below the paused position.
        send(service, service.getPlayAction(), 0);
        assertSame(player, service.player);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void skipRewindAndCompletionFollowRepeatAndShuffle() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        // 1100 ms passes the 1000 ms end of track 0, so completion advances to index 1 and keeps
        // playing.
        idle(1100);
        // Completion moves on to the next track and plays it.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, a second completion replays index 1 instead of advancing.
        idle(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, prev goes from 1 to 0, then wraps from 0 to the last index 3; next from
        // 3 wraps back to 0.
        send(service, service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getPrevAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // After shuffle(), four nexts from index 0 must visit all four indices once and land on 0
        // again.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            visited.add(playlist.getCurrentIndex());
            send(service, service.getNextAction(), -1);
        }
        assertEquals(4, visited.size());
        assertEquals(0, playlist.getCurrentIndex());

        // Without repeat, the end of the list stops playback.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 3 is the last, so without repeat its completion stops playback and leaves the
        // index at 3.
        send(service, service.getPlayAction(), 3);
        idle(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void errorsAreBroadcastAndStopPlayback() {
        AudioService service = bind(AudioService.class);
        // Track 2's error fires 20 ms into playback, inside send's 50 ms idle; the message carries
        // the track title and the service drops its track.
        send(service, service.getPlayAction(), 2);
        assertEquals("Cannot play Remote tone", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());

        // PLAY with no playlist is reported as an ERROR broadcast rather than a state change.
        service.setPlaylist(null);
        send(service, service.getPlayAction(), 0);
        assertEquals("No playlist.", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardReplaysFromStartAndAsksTransientFocus() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Focus is refused, yet playback must still start; the soundboard asks for transient,
        // duckable focus instead of a full gain.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SoundboardService service = bind(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertNotEquals(AudioService.AudioFocus.Focused, service.focusState);

        idle(500);
        AudioPlayer player = service.player;
        // Playing the same index again restarts on the same player, so 500 ms in the position
        // drops back below 200.
        send(service, service.getPlayAction(), 0);
        assertSame(player, service.player);
        assertTrue(service.getPosition() < 200);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A refused request is asked again; the soundboard's pause drops the notification.
        send(service, service.getPauseAction(), -1);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.AudioFocus.Focused, service.focusState);

        // Completion neither advances nor replays.
        idle(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
