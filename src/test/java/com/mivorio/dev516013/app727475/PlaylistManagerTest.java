/*
 * Drives Audio246766_PlaylistManager one intent at a time under Robolectric and checks three
 * things: the last broadcast it sends, the status it records, and the static current playlist it
 * leaves. Each intent gets a freshly created service, and onHandleIntent is called directly, so
 * the work runs on the test thread before the assertions. The shadowed application collects the
 * broadcasts. The current playlist is static and shared between tests, so clear resets it after
 * each one. The save/load test depends on the file written by its SAVE still being in app storage
 * for its LOAD.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name. Extras are
	 * EXTRA plus a name. Both must match the strings the manager reads and sends, or the intents
	 * are ignored or never seen.
	 */
	private static final String PREFIX = "com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev516013.app727475.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clear() {
		// The current playlist is static, so a playlist left here by one test would be the
		// starting state of the next.
		Audio246766_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent handle(String action, String filename) {
		// Builds the action intent with its FILENAME extra, the file name in app storage that SAVE
		// writes and LOAD reads.
		return handle(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename));
	}

	private Intent handle(Intent intent) {
		// Creates a new service for each intent and handles the intent synchronously. The reply is
		// taken as the last broadcast sent so far, so handling must send at least one broadcast,
		// else get(-1) throws.
		Robolectric.buildService(Audio246766_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void saveThenLoadGivesTheSameList() {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio246766/key", null).addTracks(
				new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""},
				new String[] {"asset", "asset"}).build();
		// SAVE writes whatever playlist is current, so one must be set before the intent is
		// handled.
		Audio246766_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle("SAVE", "Audio246766_playlist.json").getAction());
		assertEquals(PlaylistStatus.SAVED, Audio246766_PlaylistManager.readStatus(app));

		// Cleared so that the order check at the end proves the LOAD built a playlist from the
		// file rather than keeping the saved object.
		Audio246766_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle("LOAD", "Audio246766_playlist.json").getAction());
		// After a load the status moves from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio246766_PlaylistManager.readStatus(app));
		assertTrue(Audio246766_PlaylistManager.getCurrentPlaylist().hasSameOrder(playlist));
	}

	@Test
	public void missingFileIsNotLoaded() {
		Intent sent = handle("LOAD", "absent.json");
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals(PlaylistStatus.NOT_FOUND.name(), sent.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio246766_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void malformedFileIsAnErrorNotAnEndlessLoad() throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which puts the file in the app files dir where LOAD
		// resolves FILENAME.
		try (java.io.FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes("UTF-8"));
		}
		Intent sent = handle("LOAD", "bad.json");
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), sent.getStringExtra(EXTRA + "STATUS"));
		// Besides the error broadcast, the failed parse must leave the manager neither loading nor
		// expanding.
		assertFalse(Audio246766_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void expandAfterCancelReportsOnlyTheCancel() {
		Audio246766_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio246766/key", null).build());
		Intent cancel = new Intent(PREFIX + "action.CANCEL");
		Audio246766_PlaylistManager manager = Robolectric.buildService(Audio246766_PlaylistManager.class, cancel).create().get();
		// onStartCommand is called on this same instance, so CANCEL has reached it before the
		// EXPAND below is handled.
		manager.onStartCommand(cancel, 0, 1);
		// Broadcasts are counted here so that only those sent while handling EXPAND are checked:
		// exactly one, whose status extra is CANCELLED_EXPANDING.
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(before + 1, sent.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(before).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio246766_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandBuildsTheScreenListKeepingTheSeedsModes() {
		// The seed is built from the app context and then given a storage key and a repeat mode.
		// Expanding must keep both while it fills the list from the four resource arrays named in
		// the intent.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.storageKey = "Audio246766/key";
		seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio246766_PlaylistManager.setCurrentPlaylist(seed.build());
		Intent intent = new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio246766_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio246766_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio246766_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio246766_track_types);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", handle(intent).getAction());
		Playlist expanded = Audio246766_PlaylistManager.getCurrentPlaylist();
		// The expanded list holds one item per entry of the files array.
		assertEquals(app.getResources().getStringArray(R.array.Audio246766_track_files).length, expanded.size());
		assertEquals("Audio246766/key", expanded.id);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
	}
}
