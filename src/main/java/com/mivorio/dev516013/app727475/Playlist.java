/*
 * Holds an unchangeable copy of the tracks, a cursor (currentIndex) and an optional shuffle
 * permutation. advance and previous walk getPlayOrder(), which is the permutation under SHUFFLE
 * and 0..n-1 otherwise. The cursor and the order are guarded by the instance lock, while the item
 * list needs no lock because it never changes. PlaylistBuilder assembles items from resource
 * arrays, expanding feed entries by downloading them, and copies its settings into a new instance.
 * PlaylistLoader stores an instance as JSON through toJson and fromJson, wrapped with a format
 * number and the save time.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and repeat/shuffle modes. One instance is
 * shared by an activity, its adapter, AudioService and the playlist manager. Item indices are the
 * list rows and never move; shuffling only changes the play order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** AUTOMATIC: expandable entries are fetched and expanded while tracks are added. */
	public enum ExpansionMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/**
	 * One generator shared by every list's shuffle().
	 */
	private static final Random RANDOM = new Random();

	public String id;
	public String name;
	/** Asset sub-folder; "" means asset paths are relative to assets/. */
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public boolean autoPlay = false;
	public boolean autoAdvance = true;

	private String ownerClassName;
	private ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
	 */
	private int currentIndex = -1;
	/** Play order under SHUFFLE: a permutation of the indices, null until shuffle() runs. */
	private int[] shuffleOrder;

	Playlist(List<AudioItem> items) {
		// The list is copied and then wrapped, so later edits to the caller's list cannot add or
		// remove rows. That is what lets size() and getItem() skip the lock.
		this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
	}

	/** Nothing is shared between lists, so there is no state to clear. */
	public static void reset() {
	}

	/**
	 * True when one of the entries stands for several tracks fetched at run time (a podcast
	 * feed), so the list is built by the manager instead of at once.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesArrayRes);
		String[] files = res.getStringArray(trackFilesArrayRes);
		// The loop stops at the shorter array, and an expandable type counts only when its file
		// entry is not empty.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (new AudioItem.StreamInfo(types[i]).isExpandable() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// Out-of-range indices, -1 included, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		// For example, with 3 items setCurrentIndex(3) leaves currentIndex at -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test makes isCurrentIndex(-1) false even when no track is current.
		return index != -1 && index == getCurrentIndex();
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		// A row counts as playable only with a non-empty url.
		return item != null && item.url != null && item.url.length() > 0;
	}

	public String getUrlAt(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.url;
	}

	public int indexOf(AudioItem item) {
		if (item != null) {
			for (int i = 0; i < items.size(); i++) {
				// The first row whose content matches wins, so among duplicates the lowest index
				// is returned.
				if (items.get(i).hasSameContent(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		if (url != null && url.length() > 0) {
			for (int i = 0; i < items.size(); i++) {
				// An exact string comparison; the first row with that url wins, and a null or
				// empty url finds nothing.
				if (url.equals(items.get(i).url)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Same playlist identity (the storage key). */
	public boolean matches(Playlist other) {
		// Lists with a null id never match, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same list object: the service already shares it and nothing is carried over. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** The same item urls in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.size() != size()) {
			return false;
		}
		// Each side is walked in its own play order, so two lists with the same rows but different
		// shuffles compare unequal.
		int[] order = getPlayOrder();
		int[] otherOrder = other.getPlayOrder();
		for (int i = 0; i < order.length; i++) {
			if (!items.get(order[i]).url.equals(other.items.get(otherOrder[i]).url)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order. Indices and the current index do not move; the current
	 * track comes first in the new order, so the others all follow it.
	 */
	public synchronized void shuffle() {
		// Starts from 0..n-1, so the new order is built from scratch and does not depend on any
		// earlier shuffle.
		int[] order = sequentialOrder();
		int n = order.length;
		// Fisher-Yates: each position from the end swaps with a random one at or before it, which
		// gives every permutation the same chance.
		for (int i = n - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		// The current track is swapped to the front. For example, with order [2,0,1] and current
		// 1, i=2 matches and the order becomes [1,0,2]. With currentIndex -1 nothing matches and
		// the order stays fully random.
		for (int i = 1; i < n; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
		shuffleOrder = order;
	}

	/** Moves the cursor to the next track in play order; false when it stays. */
	public synchronized boolean advance(AdvanceReason reason) {
		int[] order = getPlayOrder();
		if (order.length == 0) {
			return false;
		}
		// For example, with order [2,0,1] and current 0 at position 1, the cursor moves to 1. From
		// 1, the last position, it wraps to 2 only under ALL_TRACKS.
		int position = positionOf(order, currentIndex);
		if (position < 0) {
			// No current track, or one missing from the order, starts at the first track in play
			// order.
			currentIndex = order[0];
		} else if (position + 1 < order.length) {
			currentIndex = order[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order[0];
		} else {
			// At the end of the order without ALL_TRACKS the cursor stays put, and the caller gets
			// false.
			return false;
		}
		return true;
	}

	/** Moves the cursor to the previous track in play order; false when it stays. */
	public synchronized boolean previous() {
		int[] order = getPlayOrder();
		if (order.length == 0) {
			return false;
		}
		int position = positionOf(order, currentIndex);
		if (position < 0) {
			// As in advance, no current track starts at the head of the order, even when moving
			// backward.
			currentIndex = order[0];
		} else if (position > 0) {
			currentIndex = order[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			// Under ALL_TRACKS, previous from the first position wraps to the last.
			currentIndex = order[order.length - 1];
		} else {
			return false;
		}
		return true;
	}

	private synchronized int[] getPlayOrder() {
		// SHUFFLE before any shuffle() still gives the sequential order. The stored array itself
		// is returned, and the methods here only read it.
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null ? shuffleOrder : sequentialOrder();
	}

	/**
	 * A fresh array on every call, built in time proportional to the list length.
	 */
	private int[] sequentialOrder() {
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Synchronized, so the cursor and the order are written as one consistent snapshot.
	 */
	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json's put drops the key when the value is null, and fromJson's isNull test turns
		// the missing key back into null.
		json.put("id", id);
		json.put("name", name);
		json.put("ownerClassName", ownerClassName);
		json.put("folder", folder);
		json.put("expansionMode", expansionMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("autoPlay", autoPlay);
		json.put("autoAdvance", autoAdvance);
		json.put("playbackState", playbackState.name());
		json.put("currentIndex", currentIndex);
		// Left out when no shuffle ever ran, and then fromJson leaves the order null.
		if (shuffleOrder != null) {
			JSONArray order = new JSONArray();
			for (int index : shuffleOrder) {
				order.put(index);
			}
			json.put("shuffleOrder", order);
		}
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			JSONObject entry = new JSONObject();
			entry.put("url", item.url);
			entry.put("title", item.title);
			entry.put("description", item.description);
			entry.put("type", item.streamInfo.trackType);
			entry.put("artist", item.artist);
			entry.put("album", item.album);
			entry.put("year", item.year);
			array.put(entry);
		}
		json.put("items", array);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		// items and each url are required, so a missing one fails the whole load; the other item
		// fields default to empty strings.
		JSONArray array = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
					entry.optString("description"), entry.optString("type"));
			item.artist = entry.optString("artist");
			item.album = entry.optString("album");
			item.year = entry.optString("year");
			items.add(item);
		}
		Playlist playlist = new Playlist(items);
		// The isNull test keeps a missing id null instead of turning it into a string.
		playlist.id = json.isNull("id") ? null : json.getString("id");
		playlist.name = json.isNull("name") ? null : json.optString("name");
		playlist.ownerClassName = json.isNull("ownerClassName") ? null : json.optString("ownerClassName");
		playlist.folder = json.optString("folder", "");
		// An unknown or missing name falls back to the given default instead of failing the load.
		playlist.expansionMode = enumValue(ExpansionMode.class, json.optString("expansionMode"), ExpansionMode.AUTOMATIC);
		playlist.shuffleMode = enumValue(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
		playlist.repeatMode = enumValue(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
		playlist.playbackState = enumValue(AudioService.PlaybackState.class, json.optString("playbackState"),
				AudioService.PlaybackState.Stopped);
		playlist.autoPlay = json.optBoolean("autoPlay", false);
		playlist.autoAdvance = json.optBoolean("autoAdvance", true);
		// setCurrentIndex turns a stored index that no longer fits the items into -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		JSONArray order = json.optJSONArray("shuffleOrder");
		// An order of the wrong length is ignored, and the list then plays sequentially until
		// shuffle() runs.
		if (order != null && order.length() == items.size()) {
			int[] shuffleOrder = new int[order.length()];
			boolean[] seen = new boolean[order.length()];
			for (int i = 0; i < shuffleOrder.length; i++) {
				shuffleOrder[i] = order.getInt(i);
				// Each entry must be a valid index seen once; for example [0,0,2] throws at the
				// second 0.
				if (!playlist.isValidIndex(shuffleOrder[i]) || seen[shuffleOrder[i]]) {
					throw new JSONException("shuffleOrder is not a permutation");
				}
				seen[shuffleOrder[i]] = true;
			}
			playlist.shuffleOrder = shuffleOrder;
		}
		return playlist;
	}

	static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
		try {
			// Enum.valueOf matches the exact, case-sensitive constant name and throws
			// IllegalArgumentException for anything else.
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return fallback;
		}
	}

	/**
	 * Builds a list from the four parallel string arrays (files, titles, descriptions, types).
	 * The manager's builder runs on its worker thread and may be cancelled from the main thread.
	 */
	public static class PlaylistBuilder {
		private enum State { PENDING, RUNNING, FINISHED }

		public String storageKey;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public boolean autoPlay = false;
		public boolean autoAdvance = true;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * PENDING until addTracks or build starts; both methods set RUNNING.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * fetchFeed publishes its connection here so that cancel() on another thread can
		 * disconnect it; volatile makes it visible across threads.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			// The Context is not kept; name and storageKey both stay null.
			this.name = null;
		}

		public PlaylistBuilder(String id, String name) {
			this.storageKey = id;
			this.name = name;
		}

		public PlaylistBuilder withTracks(Context context, int filesArrayRes, int titlesArrayRes,
				int descriptionsArrayRes, int trackTypesArrayRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
					res.getStringArray(descriptionsArrayRes), res.getStringArray(trackTypesArrayRes));
		}

		/** One track per file; a podcast entry is replaced by the episodes of its feed. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			// The loop stops at a cancel or at the first failed expansion, so later entries are
			// not added.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i));
				// Only AUTOMATIC exists, so every expandable entry is fetched and replaced by its
				// episodes.
				if (item.streamInfo.isExpandable() && expansionMode == ExpansionMode.AUTOMATIC) {
					try {
						items.addAll(fetchFeed(item.url));
					} catch (IOException | XmlPullParserException e) {
						// A cancel's disconnect makes the read throw, so the trace is printed only
						// for real failures. Either way failed is set, and build() then returns
						// null.
						if (!cancelled) {
							e.printStackTrace();
						}
						failed = true;
					}
				} else {
					items.add(item);
				}
			}
			return this;
		}

		/** The new list, or null when an expansion failed. */
		public Playlist build() {
			// build() does not look at cancelled: a cancel that interrupted no feed still builds
			// the tracks added so far.
			state = State.RUNNING;
			Playlist playlist = null;
			if (!failed) {
				playlist = new Playlist(items);
				playlist.id = storageKey;
				playlist.name = name;
				playlist.ownerClassName = ownerClassName;
				playlist.expansionMode = expansionMode;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.autoPlay = autoPlay;
				playlist.autoAdvance = autoAdvance;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					// Shuffling right after construction, with currentIndex -1, gives a fully
					// random order.
					playlist.shuffle();
				}
			}
			state = State.FINISHED;
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/** Stops adding tracks; a running feed download is disconnected. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private static String entry(String[] values, int index) {
			// A missing or short title, description or type array gives "" for that column; the
			// files array alone sets the track count.
			return values != null && index < values.length ? values[index] : "";
		}

		/** Downloads an RSS feed: each item with an enclosure becomes a "file" track. */
		private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			URL url = new URL(feedUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Published before the cancel test below, so a cancel is caught either by the flag or
			// by the disconnect.
			connection = conn;
			try {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				// Any status other than 200 throws, so a failing feed fails the whole build.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null, description = null, enclosure = null;
				boolean inItem = false;
				// The loop also stops on cancel. getName() is null on text events, so the tag
				// comparisons simply fail there.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// Each new item clears its fields, so nothing carries over from the
							// previous item. Titles outside an item, such as the channel's, are
							// skipped through inItem.
							title = description = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText().trim();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText().trim();
						} else if (inItem && "enclosure".equals(tag)) {
							// Only the url attribute is read, and when an item has several
							// enclosures the last one wins.
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// Items without an enclosure url are dropped.
						if (enclosure != null && enclosure.length() > 0) {
							// Resolved against the feed URL, so a relative enclosure such as
							// "ep1.mp3" points into the feed's directory.
							episodes.add(new AudioItem(new URL(url, enclosure).toString(), title, description,
									AudioItem.StreamInfo.FILE));
						}
					}
				}
			} finally {
				// Cleared before the disconnect, so a later cancel() does not touch a finished
				// connection.
				connection = null;
				conn.disconnect();
			}
			// A cancel during parsing ends the loop early; throwing here keeps a partial episode
			// list from being used and makes addTracks mark the build as failed.
			if (cancelled) {
				throw new IOException("cancelled");
			}
			return episodes;
		}
	}

	/**
	 * Saves a list to, or loads one from, a JSON file in the app's private files. Used on the
	 * manager's worker thread; the manager sets state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {
		public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Written by save() and required to match by load().
		 */
		private static final int FORMAT = 1;

		public volatile State state = State.PENDING;
		/** Time of the save, in ms since the epoch. */
		public volatile long timestamp;
		private volatile Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public Playlist getPlaylist(Context context) {
			// Null until a load finishes, or with the no-argument constructor and no load; the
			// Context is not used.
			return playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, bad content leaves state
		 * FAILED, a cancel leaves it CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {
			// Cancelled before starting: nothing is read and the state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			String text;
			FileInputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the reading early, and the check after the loop then drops the
				// partial text.
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// Any other format number is treated like bad content and leaves the state FAILED.
				if (json.getInt("format") != FORMAT) {
					throw new JSONException("unknown format " + json.get("format"));
				}
				long savedAt = json.getLong("timestamp");
				Playlist loaded = fromJson(json.getJSONObject("playlist"));
				if (isCancelled()) {
					return;
				}
				// The fields are set only after a complete parse and a last cancel check. Because
				// state is written last and is volatile, a thread that sees FINISHED also sees the
				// new playlist and timestamp.
				playlist = loaded;
				timestamp = savedAt;
				state = State.FINISHED;
			} catch (JSONException e) {
				// A cancel takes precedence: bad content found after a cancel leaves the state
				// CANCELLED.
				if (!isCancelled()) {
					state = State.FAILED;
				}
			}
		}

		/** Writes the list to a temporary file and renames it, so no half file is left. */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			byte[] bytes;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("format", FORMAT);
				json.put("timestamp", now);
				json.put("playlist", playlist.toJson());
				bytes = json.toString().getBytes("UTF-8");
				// The timestamp changes only once serialization has succeeded.
				timestamp = now;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// The temporary file sits in the same private directory as the target, so the rename
			// below stays within one directory.
			String tempName = filename + ".tmp";
			FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			if (!context.getFileStreamPath(tempName).renameTo(new File(context.getFilesDir(), filename))) {
				state = State.FAILED;
				throw new IOException("cannot rename " + tempName + " to " + filename);
			}
			// FINISHED is set only after both the write and the rename succeed.
			state = State.FINISHED;
		}
	}
}
