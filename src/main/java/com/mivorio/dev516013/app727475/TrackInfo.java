/*
 * Holds the tags read from one source, built either empty by withoutTags or by read from a
 * MediaMetadataRetriever. In read, every tag passes through tag, so a missing tag becomes "" and
 * any other is trimmed. read falls back from artist to album artist, and from year to the first
 * four digits of the date tag. It also turns the bitrate tag from bit/s into kbit/s, and
 * toTrackInfo2 hands genre and bitrate on in the stream-status type.
 */
package com.mivorio.dev516013.app727475;

import android.media.MediaMetadataRetriever;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tags of an asset or an on-demand file, read by AssetInfoTask or OfflineTrackInfoTask.
 * Missing tags are "".
 */
final class TrackInfo {
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    final String artist;
    final String album;
    final String year;
    private final String genre;
    /** kbit/s */
    private final int bitrate;
    private final boolean valid;
    private final int resultCode;

    private TrackInfo(boolean valid, int resultCode, String artist, String album, String year,
            String genre, int bitrate) {
        this.valid = valid;
        this.resultCode = resultCode;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.bitrate = bitrate;
    }

    /** A result without tags: the source could not be read (valid false) or answered an HTTP error. */
    static TrackInfo withoutTags(boolean valid, int resultCode) {
        return new TrackInfo(valid, resultCode, "", "", "", "", 0);
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever r, int resultCode) {
        String artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0)
            artist = tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        String year = tag(r, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            // DATE looks like "20080101T000000.000Z".
            Matcher m = YEAR.matcher(tag(r, MediaMetadataRetriever.METADATA_KEY_DATE));
            // find takes the first run of four digits anywhere in the text, so
            // "20080101T000000.000Z" yields "2008"; with no such run the year stays "".
            if (m.find())
                year = m.group();
        }
        int bitrate = 0;
        try {
            // Integer division drops the remainder, so "128000" gives 128 and "127999" gives 127;
            // an empty tag makes parseInt throw, which leaves 0.
            bitrate = Integer.parseInt(tag(r, MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
        }
        catch (NumberFormatException e) {
            // no bitrate tag
        }
        return new TrackInfo(true, resultCode, artist, tag(r, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year, tag(r, MediaMetadataRetriever.METADATA_KEY_GENRE), bitrate);
    }

    private static String tag(MediaMetadataRetriever r, int key) {
        String value = r.extractMetadata(key);
        return value == null ? "" : value.trim();
    }

    /** True when the task reached the source: the retriever opened it, or an HTTP server answered. */
    boolean isValid() {
        return valid;
    }

    /** The HTTP status for an http(s) url; 0 for assets and local files. */
    int getResultCode() {
        return resultCode;
    }

    /** The genre and bitrate as a TrackInfo2 with no listeners; TrackInfo2.empty() without a genre. */
    TrackInfo2 toTrackInfo2() {
        // Without a genre the shared empty instance is returned, so a bitrate on its own is
        // dropped and callers can recognise the result by identity.
        if (genre.length() == 0)
            return TrackInfo2.empty();
        return new TrackInfo2(0, 0, 0, 0, 0, bitrate, genre, "");
    }
}
