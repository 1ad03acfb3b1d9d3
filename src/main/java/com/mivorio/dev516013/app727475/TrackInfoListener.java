/*
 * Single callback through which a finished tag lookup hands back its result.
 */
package com.mivorio.dev516013.app727475;

/**
 * Receives the tags read by AssetInfoTask or OfflineTrackInfoTask, on the main thread. The info is
 * null only when there was nothing to read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
