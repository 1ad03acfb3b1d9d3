/*
 * Unit tests of Playlist with its builder and loader under Robolectric. They cover building from a
 * screen's string arrays, moving through tracks under each repeat mode, and shuffling. They also
 * cover the JSON save and load round trip, with its missing-file, failure and cancel cases. The
 * podcast test starts a local HTTP server, so that a builder entry of type podcast is fetched and
 * expanded into its episodes. list builds the plain lists most tests use.
 */
package com.mivorio.dev516013.app727475;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist list(int size) {
		// Files are t0.wav, t1.wav, … and double as titles. The descriptions array is empty and
		// only one type is given, so these tests depend on the builder accepting arrays shorter
		// than the files array.
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
		}
		return new Playlist.PlaylistBuilder("Audio246766/key", "name")
				.addTracks(files, files, new String[0], new String[] {"asset"}).build();
	}

	@Test
	public void builderReadsTheArraysOfAScreen() {
		Playlist playlist = new Playlist.PlaylistBuilder(context).withTracks(context, R.array.Audio246766_track_files,
				R.array.Audio246766_track_titles, R.array.Audio246766_track_descriptions, R.array.Audio246766_track_types)
				.build();
		String[] files = context.getResources().getStringArray(R.array.Audio246766_track_files);
		String[] titles = context.getResources().getStringArray(R.array.Audio246766_track_titles);
		assertEquals(files.length, playlist.size());
		assertEquals(titles[1], playlist.getItem(1).title);
		// A newly built list has no current track, so its index is -1.
		assertEquals(-1, playlist.getCurrentIndex());
		// Only the Audio246768 arrays make a list that isExpandable reports as expandable. The
		// Audio246766 ones do not.
		assertFalse(Playlist.isExpandable(context, R.array.Audio246766_track_types, R.array.Audio246766_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio246768_track_types, R.array.Audio246768_track_files));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		// From index -1, previous moves to track 0 and returns true. A second previous at track 0
		// returns false.
		Playlist playlist = list(3);
		assertTrue(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		// At the last track, a MANUAL advance fails under the default repeat mode and under
		// ONE_TRACK. Only ALL_TRACKS wraps from index 2 to 0, and previous then wraps from 0 back
		// to 2.
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
		Playlist playlist = list(8);
		Playlist copy = list(8);
		// Shuffling with track 5 current keeps index 5 on t5.wav. Advancing from there must reach
		// each of the other seven indices exactly once before advance returns false, giving 8
		// distinct indices.
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(5, playlist.getCurrentIndex());
		assertEquals("t5.wav", playlist.getCurrentItem().url);
		Set<Integer> seen = new HashSet<>();
		seen.add(5);
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(seen.add(playlist.getCurrentIndex()));
		}
		assertEquals(8, seen.size());
		// isEqualTo tells two lists apart even when their content is equal. hasSameOrder compares
		// track order, and once the shuffled list is back to SEQUENTIAL it matches the unshuffled
		// copy.
		assertTrue(playlist.isEqualTo(playlist));
		assertFalse("equal content is another list", playlist.isEqualTo(copy));
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertTrue(playlist.hasSameOrder(copy));
	}

	@Test
	public void savedListLoadsBackWithModesIndexAndOrder() throws Exception {
		Playlist playlist = list(5);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The index is set before shuffling. After the save and load, the loaded list must have
		// the same order, index 3 and ALL_TRACKS.
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).save(context, "t_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t_playlist.json");
		assertFalse(loader.hasFailed());
		// The loaded timestamp must lie within the last 60000 ms, one minute, of now.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void missingOrBadFilesAreReported() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// A missing file throws FileNotFoundException out of load. Bad content below is
			// instead reported through hasFailed.
			loader.load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The first content is not JSON. The second is well-formed JSON with format 2, a timestamp
		// and no items, yet loading still fails. In both cases hasFailed is set and getPlaylist
		// returns null.
		for (String content : new String[] {"{not json", "{\"format\":2,\"timestamp\":1,\"playlist\":{\"items\":[]}}"}) {
			try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
			loader = new Playlist.PlaylistLoader();
			loader.load(context, "bad.json");
			assertTrue(loader.hasFailed());
			assertNull(loader.getPlaylist(context));
		}
		loader = new Playlist.PlaylistLoader();
		// A loader already in CANCELLED still reports cancelled after loading a bad file.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(context, "bad.json");
		assertTrue(loader.isCancelled());
	}

	@Test
	public void podcastEntryExpandsIntoItsEpisodes() throws Exception {
		// The feed has three items: One, whose enclosure url is relative; one with no enclosure;
		// and Two, whose url is absolute.
		String feed = "<rss><channel><title>Show</title><item><title>One</title><description>First</description>"
				+ "<enclosure url=\"ep1.wav\" type=\"audio/wav\"/></item><item><title>No audio</title></item>"
				+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/ep2.wav\"/></item></channel></rss>";
		// Port 0 lets the system choose a free port, which is read back to form the feed url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Playlist playlist = new Playlist.PlaylistBuilder("id", null).addTracks(
					new String[] {"a.wav", base + "feed.xml", "http://127.0.0.1/stream"}, new String[] {"A", "Feed", "Live"},
					new String[] {"", "", ""}, new String[] {"asset", "podcast", "live"}).build();
			// Three entries become four items: the asset, the two episodes that have an enclosure,
			// and the live stream. The relative ep1.wav resolves against the feed url to base +
			// "ep1.wav".
			assertEquals(4, playlist.size());
			assertEquals(base + "ep1.wav", playlist.getUrlAt(1));
			assertEquals("First", playlist.getItem(1).description);
			assertTrue(playlist.getItem(1).isDownloadable());
			assertEquals("Two", playlist.getItem(2).title);
			assertTrue(playlist.getItem(3).streamInfo.isLive());

			// A podcast entry whose feed url has no handler on the server makes build return null.
			assertNull(new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {base + "missing.xml"},
					new String[] {""}, new String[] {""}, new String[] {"podcast"}).build());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
