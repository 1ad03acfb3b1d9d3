/*
 * Runs RemoteTrackInfoTask, OfflineTrackInfoTask and AssetInfoTask for real, and checks what their
 * listeners deliver on the main looper. A local HttpServer answers /7.html with statusPage,
 * /missing.mp3 with a 404, and any other path with one byte. Tags come from Robolectric's
 * ShadowMediaMetadataRetriever, registered per data source. Every listener call goes through
 * record into the shared results list, which awaitResult polls while idling the main looper. Tests
 * that run several tasks clear results between them.
 */
package com.mivorio.dev516013.app727475;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The three track-info tasks against a local HTTP server and registered media tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    /** What the server answers at /7.html. */
    private volatile String statusPage;
    /**
     * Filled in callback order. A remote error gives the url, the code and then a null info.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /7.html gets the status page; every other path gets a single byte, with status
            // 404 for /missing.mp3 and 200 otherwise.
            byte[] body = path.equals("/7.html") ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[1];
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void remoteTaskParsesTheStatusLine() {
        // The fields map in this order: current listeners 3, online 1, peak 7, max 32, unique 2,
        // bitrate 128. The rest, commas included, is the description, with &amp; decoded to &.
        statusPage = "<html><body>3,1,7,32,2,128,Song, with comma &amp; more</body></html>";
        // The info comes from /7.html although the url given is /stream, since only that path
        // serves the page.
        TrackInfo2 info = (TrackInfo2) runRemote(base + "/stream").get(0);
        assertEquals(1, results.size());
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with comma & more", info.getDescription());
        assertEquals("", info.getGenre());
    }

    @Test
    public void remoteTaskReportsErrorCodesThenNull() throws Exception {
        // Binding port 0 and closing the socket at once gives a port that is most likely unused,
        // so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/stream";
        // A refused connection gives onLoadError with the url and -1, followed by a null info.
        assertEquals(List.of(refused, -1), runRemote(refused).subList(0, 2));
        assertNull(results.get(2));

        results.clear();
        statusPage = "<html><body>Nothing to see</body></html>";
        // A page without a status line gives code -3, then a null info.
        assertEquals(List.of(base + "/s", -3), runRemote(base + "/s").subList(0, 2));
        assertNull(results.get(2));

        // A SHOUTcast server that sends its audio stream ("ICY 200 OK") instead of the page.
        results.clear();
        // Loopback only, with a backlog of 1. The thread reads the request, answers one connection
        // with an ICY status line instead of an HTTP one, and then closes.
        try (ServerSocket icy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = icy.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("ICY 200 OK\r\nicy-br: 128\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                catch (IOException e) {
                    // the task reports what it got
                }
            }).start();
            String url = "http://127.0.0.1:" + icy.getLocalPort() + "/stream";
            // This reply also ends in -3.
            assertEquals(List.of(url, -3), runRemote(url).subList(0, 2));
        }
    }

    @Test
    public void offlineTaskReadsTagsOfAnHttpFileAndStopsAtHttpErrors() {
        String url = base + "/episode.mp3";
        // Tags are keyed by the url data source, which is how the retriever finds them once the
        // task sets that url.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_YEAR, "1999");
        TrackInfo info = runLocal(new OfflineTrackInfoTask(this::record), url);
        assertTrue(info.isValid());
        // HTTP files report the server's status code: 200 here, and 404 for missing.mp3, where the
        // tags stay empty strings.
        assertEquals(200, info.getResultCode());
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        results.clear();
        TrackInfo missing = runLocal(new OfflineTrackInfoTask(this::record), base + "/missing.mp3");
        assertEquals(404, missing.getResultCode());
        assertEquals("", missing.artist);
    }

    @Test
    public void assetTaskReadsFallbackTagsOfAnAsset() throws Exception {
        String[] audio = RuntimeEnvironment.getApplication().getAssets().list("audio");
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + audio[0]);
        // The data source is built from the same descriptor, offset and length the task is given,
        // so the registered tags match it.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Record");
        // Artist is not given, so artist falls back to the album artist. The year 2008 is taken
        // from the full date, and 128000 b/s becomes a bitrate of 128.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DATE, "20080101T000000.000Z");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_BITRATE, "128000");
        TrackInfo info = runLocal(new AssetInfoTask(this::record), afd);
        assertTrue(info.isValid());
        // Assets report result code 0 where HTTP files report the server's status.
        assertEquals(0, info.getResultCode());
        assertEquals("Band", info.artist);
        assertEquals("Record", info.album);
        assertEquals("2008", info.year);
        assertEquals("Jazz", info.toTrackInfo2().getGenre());
        assertEquals(128, info.toTrackInfo2().bitrate);
    }

    private List<Object> runRemote(String url) {
        // Every callback records, so one error leaves three entries: url, code and the null from
        // onTrackInfoLoaded.
        new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo2 info) {
                record(info);
            }

            @Override
            public void onLoadError(String url, int code) {
                record(url);
                record(code);
            }
        }).execute(url);
        awaitResult();
        return results;
    }

    @SafeVarargs
    private final <P> TrackInfo runLocal(TrackInfoTask<P, TrackInfo> task, P... params) {
        task.execute(params);
        awaitResult();
        assertEquals(1, results.size());
        return (TrackInfo) results.get(0);
    }

    /** Listeners run on the main thread: check that, then record. */
    private void record(Object result) {
        assertSame(getMainLooper().getThread(), Thread.currentThread());
        results.add(result);
    }

    /** Runs the main looper until the task's onPostExecute has delivered (within 15 s). */
    private void awaitResult() {
        // Returns as soon as anything is recorded. The remote-error checks therefore depend on all
        // three callbacks being delivered within the same idle pass.
        long end = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertFalse("no result delivered", results.isEmpty());
    }
}
