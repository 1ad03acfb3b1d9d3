/*
 * Runs on AsyncTask's background thread. An http(s) url first gets a status probe on a separate
 * connection, then MediaMetadataRetriever reads the tags. The resulting TrackInfo, or null for an
 * empty url, is handed to the listener on the main thread. Schemes other than http, https and file
 * are answered without reading anything.
 */
package com.mivorio.dev516013.app727475;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Reads the tags of an on-demand file: an http(s) url, whose HTTP status is checked first, or a
 * local path or file:// url.
 */
final class OfflineTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private static final int TIMEOUT_MILLIS = 10000;

    private final TrackInfoListener listener;

    OfflineTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first url is used; the rest are ignored.
        String url = urls.length > 0 ? urls[0] : null;
        if (url == null || url.length() == 0)
            return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        boolean http = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        // The code stays 0 for local sources and when the connection fails before a status
        // arrives.
        int code = 0;
        if (http) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setInstanceFollowRedirects(true);
                    // getResponseCode sends the request and reads only the status line; the body
                    // is never read before disconnect.
                    code = connection.getResponseCode();
                }
                finally {
                    connection.disconnect();
                }
            }
            catch (IOException e) {
                // For example a 10 s timeout ends up here, with code still 0.
                return TrackInfo.withoutTags(false, code);
            }
            // For example a 404 answers withoutTags(true, 404) and the retriever is never run.
            if (code >= 400)
                return TrackInfo.withoutTags(true, code);
        }
        else if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            // content:// and the like need a Context.
            return TrackInfo.withoutTags(false, 0);
        }
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (http)
                r.setDataSource(url, new HashMap<String, String>());
            else
                r.setDataSource(scheme == null ? url : uri.getPath());
            return TrackInfo.read(r, code);
        }
        catch (RuntimeException e) {
            return TrackInfo.withoutTags(false, code);
        }
        finally {
            try {
                // Released in finally, so the retriever is freed on every path, the failing ones
                // included.
                r.release();
            }
            catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread and also passes on a null result for an empty url.
        listener.onTrackInfo(info);
    }
}
