/*
 * Checks AudioCacheService's download, cancel, delete and cache-file switching by sending it start
 * intents and calling its binder methods, with a local HTTP server supplying the files. The server
 * writes the first 1000 of 20000 bytes and flushes. For /slow paths it then waits on the release
 * latch before the rest, which keeps a download running long enough to cancel it. Results are read
 * from the service's state and from the broadcasts the shadow application recorded. await drives
 * the host's started services and the main looper between checks.
 */
package com.mivorio.dev516013.app727475;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.mivorio.dev516013.app727475.CacheItem.CacheState;
import com.mivorio.dev516013.app727475.start.RobolectricHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AudioCacheService driven through its intents and binder. The services it starts (downloader,
 * saver, loader) are run by the start's RobolectricHost, as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts, as in P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.mivorio.dev516013.app727475.";
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by cancelStopsARunningDownload or by tearDown, so a held /slow response
     * waits at most its 10 s limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private RobolectricHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as HTML, which the service must refuse as a
            // download.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 makes the exchange send a chunked body of unknown length, so the first
            // bytes can be flushed before the rest is written.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new RobolectricHost(app);
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service(AudioCacheService.class).onBind(new Intent());
        cache = (AudioCacheService) binder.serviceReference.get();
    }

    @After
    public void tearDown() {
        // Releases a handler still held on a /slow request before the server is stopped.
        release.countDown();
        server.stop(0);
        host.destroy();
    }

    private void command(String action, String fromUri) {
        // Calls onStartCommand directly with startId 1, as the system would deliver a start intent
        // carrying the url extra.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri), 0, 1);
    }

    /** Runs the services started meanwhile and delivers broadcasts until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.deliverStartedServices();
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean sent(String action, String key, String value) {
        // Checks a copy of the recorded broadcasts; a match needs both the action and the string
        // extra P + "extra." + key equal to value.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(intent -> intent.getAction().equals(P + action)
                && value.equals(intent.getStringExtra(P + "extra." + key)));
    }

    @Test
    public void downloadIsKeptReusedAndDeleted() throws Exception {
        String url = base + "/song.wav";
        command("DOWNLOAD", url);
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(url) && cache.getCacheItem(url).downloaded);
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH", file.getPath()));

        // A second request for a downloaded url starts no new download: the status is READY at
        // once and ALREADY_IN_CACHE is broadcast.
        command("DOWNLOAD", url);
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertTrue(sent("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", url));

        command("DELETE", url);
        await(() -> sent("AudioCache.broadcast.DELETED", "FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = base + "/moved.html";
        command("DOWNLOAD", url);
        await(() -> cache.getStatus(url) == CacheState.ERROR);
        assertTrue(sent("AudioCache.broadcast.ERROR", "FILE", url));
        assertTrue(sent("AudioCache.broadcast.ERROR", "ERROR_MESSAGE", "Unacceptable content type text/html; charset=utf-8"));
        assertFalse(cache.isDownloaded(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor its .part working file may be left behind after the refusal.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.wav";
        command("DOWNLOAD", url);
        // A .part file with bytes in it shows the download has reached the held /slow response.
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADING
                && new File(cache.getFilePath(url) + ".part").length() > 0);
        cache.cancelDownload(url);
        // Waits until the host has run every pending started service, so the cancel has been
        // handled.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        // The server sends the rest only after the cancel is handled, so the download cannot
        // complete first.
        release.countDown();
        await(() -> cache.getStatus(url) == CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void switchCacheSavesTheLoadedMapAndLoadsTheOther() throws Exception {
        cache.switchCache("a.dat");
        await(() -> sent("AudioCache.broadcast.LOADED", "FILENAME", "a.dat"));
        cache.setDownloaded("u", true);
        cache.setPath("u", "/x/u.wav");
        cache.setProgress("u", 42);

        cache.switchCache("b.dat");
        await(() -> sent("AudioCache.broadcast.LOADED", "FILENAME", "b.dat"));
        assertTrue(sent("AudioCache.broadcast.SAVED", "FILENAME", "a.dat"));
        assertFalse(cache.contains("u"));

        cache.switchCache("a.dat");
        // Switching back saves b.dat and reloads a.dat, whose saved entry must keep its downloaded
        // flag, path and progress.
        await(() -> sent("AudioCache.broadcast.SAVED", "FILENAME", "b.dat") && cache.contains("u"));
        assertTrue(cache.isDownloaded("u"));
        assertEquals("/x/u.wav", cache.getFilePath("u"));
        assertEquals(42, cache.getCacheItem("u").progress);
    }
}
