/*
 * Handles load requests on the IntentService worker thread, one at a time. The reply comes from
 * AudioCacheSaver.reply and carries the same FILENAME back, so a receiver can match it to its
 * request. On success the map rides along as the AUDIO_CACHE extra.
 */
package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into an AudioCacheMap and broadcasts LOADED with it. A file
 * that does not exist yet loads as an empty map, so a new cache can be started and saved later;
 * an unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA + "FILENAME");
        AudioCacheMap map = null;
        // A null or empty FILENAME skips the file entirely and ends as an ERROR broadcast carrying
        // that same name.
        if (fileName != null && fileName.length() > 0) {
            if (!getFileStreamPath(fileName).exists()) {
                map = new AudioCacheMap();
            } else {
                try {
                    final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                    try {
                        // readFrom throws IOException for an unknown version or state name, and
                        // that also ends as ERROR.
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        // If only this close fails, map is already set, so the reply is still
                        // LOADED.
                        in.close();
                    }
                } catch (IOException e) {
                    // map stays null: ERROR
                }
            }
        }
        final Intent reply = AudioCacheSaver.reply(this, "com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"), fileName);
        if (map != null) reply.putExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE", map);
        sendBroadcast(reply);
    }
}
