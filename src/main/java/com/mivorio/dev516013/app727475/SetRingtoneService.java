/*
 * Handles one intent at a time on IntentService's worker thread. onHandleIntent checks the extras
 * and maps the sound type to a shared folder. openTrack then opens a stream, store writes it into
 * the media store and returns its uri, and that uri becomes the default sound for the type. Every
 * path ends in exactly one sendResult broadcast, limited to this app's package.
 */
package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (an asset under the playlist folder, an http(s) file, or a local file) into the
 * shared audio storage folder of its sound type, marks it there as a ringtone, notification
 * sound or alarm, makes it the default sound of that type, and broadcasts RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Carries one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
     * value ends in ERROR.
     */
    public static final String RINGTONE_TYPE = "com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev516013.app727475.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra gives 0, which matches none of the three types, so directory becomes
        // null and the ERROR branch runs.
        final int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (item == null || item.url == null || directory == null) {
            sendResult(ERROR, "No track or unknown sound type " + type);
            return;
        }
        // The input stream is closed in finally, even when store fails. RuntimeExceptions from the
        // media store or settings calls are caught too, so they become an ERROR broadcast rather
        // than killing the worker.
        try {
            final Uri uri;
            final InputStream in = openTrack(item, folder);
            try {
                uri = store(item, type, directory, in);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(RINGTONE_SET, null);
        } catch (IOException | RuntimeException e) {
            sendResult(ERROR, e.toString());
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        final String url = item.url;
        if (item.isAsset()) {
            // Asset paths are relative to the folder when one is given. For example, folder
            // "tracks" and url "a.mp3" open "tracks/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + url : url);
        }
        // Locale.US keeps the scheme check independent of the device language, which can change
        // how letters such as "I" are lowercased.
        final String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final int code = connection.getResponseCode();
            // Only 4xx and 5xx codes are rejected. On success the connection stays open, and the
            // caller's close of the returned stream ends it.
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection.getInputStream();
        }
        if (lower.startsWith("content:") || lower.startsWith("file:")) {
            final InputStream in = getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) throw new IOException("Unable to open " + url);
            return in;
        }
        // Any url without one of the schemes above is treated as a plain file path.
        return new FileInputStream(url);
    }

    /** Writes the track into shared storage and returns its MediaStore uri. */
    private Uri store(AudioItem item, int type, String directory, InputStream in) throws IOException {
        final String fileName = urlFileName(item.url);
        final int dot = fileName.lastIndexOf('.');
        final String extension = dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "mp3";
        final String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        final String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : baseName;
        // Characters that are not allowed in file names become underscores, so the title "A/B: C"
        // gives "A_B_ C.mp3".
        final String displayName = title.replaceAll("[/\\\\:*?\"<>|]", "_") + "." + extension;
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The type was already checked in onHandleIntent, so the last branch is only reached for
        // TYPE_ALARM.
        values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : MediaStore.Audio.AudioColumns.IS_ALARM, 1);
        final ContentResolver resolver = getContentResolver();

        // Before Android 10 the file is written straight to the public folder and registered by
        // its path. From Android 10 on, the media store creates the file from RELATIVE_PATH, and
        // this code writes through the returned uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file with the same display name in that folder is overwritten.
            final File file = new File(dir, displayName);
            final OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            final Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Any row already registered for this path is removed first, so repeated calls do not
            // leave duplicate media entries.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            final Uri uri = resolver.insert(collection, values);
            if (uri == null) throw new IOException("Unable to add " + file + " to the media store");
            return uri;
        }

        final Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final String relativePath = directory + "/";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 hides the entry from other apps while its bytes are written. It is cleared
        // after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // An existing entry is reused so that a repeated call rewrites the same file instead of
        // adding a second entry.
        Uri uri = findEntry(resolver, collection, displayName, relativePath);
        final boolean inserted = uri == null;
        if (inserted) {
            uri = resolver.insert(collection, values);
            if (uri == null) throw new IOException("Unable to add " + displayName + " to the media store");
        } else {
            // The update also marks a reused entry as pending and refreshes its title, mime type
            // and sound-type flag.
            resolver.update(uri, values, null, null);
        }
        try {
            // Mode "wt" truncates the file, so a shorter new track leaves no bytes from the old
            // one.
            final OutputStream out = resolver.openOutputStream(uri, "wt");
            if (out == null) throw new IOException("Unable to write " + uri);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            // The values are cleared so that the final update changes only IS_PENDING.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        } catch (IOException | RuntimeException e) {
            // Only an entry this call inserted is removed. A reused entry is kept.
            if (inserted) resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /** The entry this app made earlier for the same file name in the same folder, or null. */
    private static Uri findEntry(ContentResolver resolver, Uri collection, String displayName, String relativePath) {
        final Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                new String[]{displayName, relativePath}, null);
        if (cursor == null) return null;
        try {
            // Only the first match is used when several rows share the name and folder.
            return cursor.moveToFirst() ? ContentUris.withAppendedId(collection, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static String urlFileName(String url) {
        String path = url;
        final int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        // For "a/b/c.mp3?x=1" this gives "c.mp3". With no slash, lastIndexOf returns -1, so the
        // whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Copies until end of stream. Neither stream is closed here, because the callers close both in
     * finally blocks.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void sendResult(String action, String errorMessage) {
        final Intent intent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their intent filter to match, and setPackage
        // keeps the broadcast inside this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        if (errorMessage != null) intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}
