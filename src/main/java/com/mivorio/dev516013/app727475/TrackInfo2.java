/*
 * Immutable value holding listener counts, a bitrate and two texts; the constructor maps null
 * texts to "" so the getters never return null. Callers recognise the no-data case by comparing
 * with the single EMPTY instance, so a separately built all-zero TrackInfo2 is not taken as empty.
 */
package com.mivorio.dev516013.app727475;

/**
 * A live stream's status as the stream server's status page reports it, or a local file's genre
 * and bitrate (TrackInfo.toTrackInfo2()). The one empty() instance stands for "nothing to show"
 * and is compared by identity.
 */
final class TrackInfo2 {
    /**
     * Returned by every empty() call; a fresh all-zero object built elsewhere would not pass the
     * identity comparison.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "", "");

    /** Non-zero when a source is connected to the stream server. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** kbit/s */
    final int bitrate;
    private final String genre;
    private final String description;

    TrackInfo2(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String genre, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.genre = genre == null ? "" : genre;
        this.description = description == null ? "" : description;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The status page's free text (the current song or show title); never null. */
    String getDescription() {
        return description;
    }

    /** A file's genre tag; "" for a stream, whose status page has no genre. Never null. */
    String getGenre() {
        return genre;
    }
}
