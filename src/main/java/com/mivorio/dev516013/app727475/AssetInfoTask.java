/*
 * Reads the tags of one asset into a TrackInfo in doInBackground and hands that result to the
 * listener in onPostExecute. A MediaMetadataRetriever is pointed at the descriptor's byte range
 * and read with TrackInfo.read. Both the retriever and the descriptor are released in finally,
 * whatever the outcome. The listener may receive null, or a TrackInfo without tags.
 */
package com.mivorio.dev516013.app727475;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset from its descriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // With no descriptor passed, the result is null and nothing needs closing.
        AssetFileDescriptor afd = afds.length > 0 ? afds[0] : null;
        if (afd == null)
            return null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            // A packaged asset's descriptor can cover part of a larger file, so the offset and
            // length pick out the asset's own bytes.
            r.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(r, 0);
        }
        catch (RuntimeException e) {
            // A descriptor the retriever rejects still yields a TrackInfo, one without tags,
            // rather than null.
            return TrackInfo.withoutTags(false, 0);
        }
        finally {
            try {
                r.release();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
            try {
                afd.close();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
