/*
 * Runs SetRingtoneService on an asset and checks what it writes through a ContentProvider
 * registered under the authority "media". The checks cover the inserted row's values, the bytes
 * written to the row's stream, and the default uri RingtoneManager then reports for the type. run
 * starts the service and idles the main looper until a broadcast with the service's action prefix
 * appears. assertSet checks one ringtone type end to end. The missing-asset test checks that
 * nothing is inserted or set.
 */
package com.mivorio.dev516013.app727475;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService as a screen starts it, with the device's media store played by a small provider. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's media store: rows in a list, each row's file in the cache dir. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A row's id is its 1-based position here: the first insert gets id 1 and is stored at
         * index 0.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Rows are never removed, so the size after adding is a unique id; the third insert
            // returns uri/3.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Tells Robolectric's resolver to hand out a stream into the cache file media<id>
            // whenever this row's uri is opened for writing. This lets assertSet read the written
            // bytes back.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file(row));
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            // New values are merged into the row, so keys set at insert and not updated are kept.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under authority "media", the authority assertSet expects in the default ringtone
     * uri.
     */
    private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

    private Intent run(String asset, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(asset, "Tone", "", "asset"))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // Only creates the service and delivers one start command with startId 1. Any reply comes
        // later as a broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 1000 times, 10 ms apart, about 10 s. Each pass idles the main looper so work
        // posted to it runs. The first broadcast whose action has the service's prefix is the
        // reply, found in a copy of the list.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent sent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (sent.getAction().startsWith("com.mivorio.dev516013.app727475.SetRingtoneService.")) return sent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply");
    }

    private void assertSet(int type, String flag, String folder) throws Exception {
        Intent reply = run("tone.wav", type);
        // The error message extra is the assertion message, so a failed set shows the service's
        // reason.
        assertEquals(reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET, reply.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertEquals("media", uri.getAuthority());
        // The uri's id picks the row: id n is at index n - 1.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(1, (int) row.getAsInteger(flag));
        assertEquals(0, (int) row.getAsInteger("is_pending"));
        assertEquals(folder, row.getAsString("relative_path"));
        assertEquals("Tone.wav", row.getAsString("_display_name"));
        byte[] asset = app.getAssets().open("audio/tone.wav").readAllBytes();
        // The row's file must hold exactly the bytes of assets/audio/tone.wav.
        assertArrayEquals(asset, Files.readAllBytes(media.file(uri).toPath()));
    }

    @Test
    public void assetBecomesTheAlarmAndTheRingtone() throws Exception {
        assertSet(RingtoneManager.TYPE_ALARM, "is_alarm", "Alarms/");
        // Setting the alarm must leave the ringtone default unset. Broadcasts are cleared so that
        // run finds the second reply and not the first.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).clearBroadcastIntents();
        assertSet(RingtoneManager.TYPE_RINGTONE, "is_ringtone", "Ringtones/");
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        Intent reply = run("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ERROR, reply.getAction());
        assertNotNull(reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // The failed run must not have inserted any media row.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
