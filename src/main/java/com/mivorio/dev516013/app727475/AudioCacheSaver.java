/*
 * Handles save requests on the IntentService worker thread, one at a time. The map is written to
 * FILENAME.tmp, which is then renamed over FILENAME. A failed write or rename deletes the
 * temporary file and leaves the existing FILENAME as it was. Both outcomes are broadcast through
 * reply, which the loader also uses.
 */
package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED, or ERROR when
 * it cannot. The map goes to a temporary file first, which then replaces FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The prefix shared by the FILENAME and AUDIO_CACHE extras of both services.
     */
    static final String EXTRA = "com.mivorio.dev516013.app727475.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        // A missing name or a missing map skips the write but still broadcasts ERROR.
        if (fileName != null && fileName.length() > 0 && map != null) {
            final String tempName = fileName + ".tmp";
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(tempName, MODE_PRIVATE)));
                try {
                    map.writeTo(out);
                } finally {
                    // Closing flushes the buffered stream, so the rename only happens once every
                    // byte has reached the temporary file.
                    out.close();
                }
                final File file = getFileStreamPath(fileName);
                // The rename puts the complete new file in place in one step. A reader never opens
                // a half-written FILENAME.
                if (!getFileStreamPath(tempName).renameTo(file)) throw new IOException("Unable to write " + file);
                result = "SAVED";
            } catch (IOException e) {
                // Removes the partial temporary file so the next save starts fresh.
                deleteFile(tempName);
            }
        }
        sendBroadcast(reply(this, "com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast." + result, fileName));
    }

    /** The reply to a save or a load; AudioCacheService takes it only for the FILENAME it asked for. */
    static Intent reply(Context context, String action, String fileName) {
        final Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to this app's own receivers.
        reply.setPackage(context.getPackageName());
        return reply.putExtra(EXTRA + "FILENAME", fileName);
    }
}
