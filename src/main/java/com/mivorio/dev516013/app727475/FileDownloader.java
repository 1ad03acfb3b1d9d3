/*
 * Runs as an IntentService: onStartCommand sees every intent on the main thread, and
 * onHandleIntent processes them one at a time on a worker thread, with the cancelled set as their
 * only shared state. A download request checks its inputs, the cancel mark and an existing target,
 * then opens the connection, rejects HTTP errors and refused content types, and copies the body in
 * 8 KB reads. Every outcome goes out as a package-restricted broadcast carrying FROM_URI, plus
 * TO_PATH, AUTOPLAY or ERROR_MESSAGE where they apply.
 */
package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. The file is written to TO_PATH + ".part" and renamed when complete, so
 * TO_PATH exists only as a whole file. A CANCEL request for the URI stops a running download
 * and skips a queued one.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev516013.app727475.FileDownloader.action.CANCEL";

    /**
     * Prefix of every extra key in requests and broadcasts alike, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.mivorio.dev516013.app727475.extra.";
    /**
     * A broadcast action is this prefix plus the outcome name, for example BROADCAST +
     * "DOWNLOADED".
     */
    private static final String BROADCAST = "com.mivorio.dev516013.app727475.FileDownloader.broadcast.";

    /** URIs whose CANCEL request arrived and has not yet come out of the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL request is marked here, on the main thread, so the running download sees it. It is
     * queued as well: once it comes out of the queue, every earlier request for the URI is done,
     * so the mark is dropped, and the service stops after its last request as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        // super queues every intent, CANCEL included, for onHandleIntent, and that queued copy is
        // what later clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Once the mark is removed, a request for the same URI queued after this CANCEL
            // downloads normally.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        // An error is broadcast even when fromUri is null; the FROM_URI extra is then null.
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            sendError(fromUri, "No source or target given");
            return;
        }
        // A request queued ahead of the CANCEL reaches here while the mark is still set, so it is
        // reported CANCELLED without any connection being made.
        if (cancelled.contains(fromUri)) {
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
            return;
        }
        final File target = new File(toPath);
        // Without OVERWRITE an existing file counts as done: it is reported DOWNLOADED with no
        // network access at all.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }
        final Intent downloading = newBroadcast("DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(downloading);

        final File part = new File(toPath + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            // 15 s to connect and 30 s of silence during a read; when either runs out an
            // IOException is thrown and handled as an error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Only HTTP connections have a status code; other URL schemes skip straight to the
            // content-type check.
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);
                final int code = http.getResponseCode();
                // Any 4xx or 5xx status ends the request here, before a .part file is created; the
                // finally block still disconnects.
                if (code >= 400) {
                    sendError(fromUri, "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }
            final String contentType = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // The match is a case-insensitive prefix test: a refused entry "audio/mpeg"
                // rejects "Audio/MPEG; charset=x" after trimming and lower-casing.
                final String type = contentType.trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (refused != null && type.startsWith(refused.toLowerCase(Locale.US))) {
                        sendError(fromUri, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }
            final File dir = part.getParentFile();
            // The result of mkdirs is not checked; when the directory cannot be made, the
            // FileOutputStream below throws and the error path runs.
            if (dir != null) dir.mkdirs();
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The cancel mark is checked after each read and before the write, so at most
                    // one more buffer is read after a cancel arrives.
                    while ((count = in.read(buffer)) != -1) {
                        if (cancelled.contains(fromUri)) {
                            stopped = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close both streams even when a read or a write
                    // throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            // The second test catches a cancel that arrived after the last read, when the loop
            // ended without seeing it.
            if (stopped || cancelled.contains(fromUri)) {
                part.delete();
                sendBroadcast(newBroadcast("CANCELLED", fromUri));
                return;
            }
            // The old file is removed only now that a complete new one is ready, so a failed or
            // cancelled download leaves an earlier target in place.
            if (target.exists()) target.delete();
            // A failed rename becomes an IOException, so it takes the same cleanup and ERROR path
            // as a network failure.
            if (!part.renameTo(target)) throw new IOException("Unable to write " + toPath);
            sendDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            // The partial file is deleted on every I/O failure, timeouts included.
            part.delete();
            sendError(fromUri, e.toString());
        } finally {
            // Runs on every exit from the try block, including the early returns after an HTTP
            // error or a refused type.
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent intent = newBroadcast("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message) {
        final Intent intent = newBroadcast("ERROR", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
