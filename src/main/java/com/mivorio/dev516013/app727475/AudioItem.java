/*
 * A Parcelable track record whose kind is fixed at construction in StreamInfo. Null constructor
 * arguments become "", so url, title and description are never null. The kind checks compare the
 * trimmed track type against four fixed strings. Any other type matches none of them; such an item
 * is not an asset and shows its url.
 */
package com.mivorio.dev516013.app727475;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path (relative to the playlist's folder), a remote audio
 * file url, a live stream url, or (before expansion) a podcast feed url.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track, from the track-types array: "asset", "file", "live" or "podcast".
	 */
	public static final class StreamInfo {
		static final String ASSET = "asset";
		static final String FILE = "file";
		static final String LIVE = "live";
		static final String PODCAST = "podcast";

		/**
		 * Never null; the constructor trims it, so " live " counts as live.
		 */
		final String trackType;

		StreamInfo(String trackType) {
			this.trackType = trackType == null ? "" : trackType.trim();
		}

		public boolean isLive() {
			return LIVE.equals(trackType);
		}

		boolean isExpandable() {
			return PODCAST.equals(trackType);
		}
	}

	/**
	 * empty() returns this same instance on every call.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamInfo.ASSET);

	public String title;
	public String url;
	public String description;
	/**
	 * Not constructor parameters; they default to "" and are set afterwards, as createFromParcel
	 * does.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public StreamInfo streamInfo;

	AudioItem(String url, String title, String description, String trackType) {
		this.url = url == null ? "" : url;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.streamInfo = new StreamInfo(trackType);
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** Whether shared text appends the url: every kind but an asset. */
	public boolean showsUrl() {
		return !isAsset();
	}

	public boolean isAsset() {
		return StreamInfo.ASSET.equals(streamInfo.trackType);
	}

	/** A remote audio file the cache may download. */
	public boolean isDownloadable() {
		return StreamInfo.FILE.equals(streamInfo.trackType);
	}

	/**
	 * An empty url never matches, so two untitled items with url "" are not the same track.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.length() > 0 && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.isSameTrack(b);
	}

	/** Same url, title, description and track type. */
	boolean hasSameContent(AudioItem other) {
		// Artist, album and year take no part in this comparison.
		return other == this || (other != null && url.equals(other.url) && title.equals(other.title)
				&& description.equals(other.description)
				&& streamInfo.trackType.equals(other.streamInfo.trackType));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(streamInfo.trackType);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String url = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// The sixth string read is the track type. Artist, album and year are assigned after
			// construction because the constructor does not take them.
			AudioItem item = new AudioItem(url, title, description, in.readString());
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
