package com.mivorio.dev516013.app727475;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A podcast screen: its list holds a feed entry, so it is loaded, expanded and saved through the
 * screen's playlist manager, and the refresh action expands it again. The screens' feed url is
 * http://localhost:8000/feed.xml: a feed server of this test's own answers there, serving the
 * stand-in feed of stubs/podcast (or the feed a test sets), each episode a "file" track.
 */
public abstract class PodcastScreenTestBase extends AudioScreenTestBase {
    /**
     * volatile because the server's handler thread reads it while the test thread may replace it.
     */
    protected volatile String feed;
    private HttpServer feedServer;

    @Before
    public void startFeed() throws Exception {
        feed = new String(Files.readAllBytes(Paths.get("stubs/podcast/feed.xml")), StandardCharsets.UTF_8);
        // Other test runs on this machine may hold the port for a while.
        for (int i = 0; feedServer == null; i++) {
            try {
                feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        feedServer.createContext("/feed.xml", exchange -> {
            // The body is taken from feed on every request, so edits made after the server started
            // are served.
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        feedServer.start();
    }

    @After
    public void stopFeed() {
        // Also called mid-test to take the feed offline. Nulling the field makes the later call at
        // teardown do nothing.
        if (feedServer != null) feedServer.stop(0);
        feedServer = null;
    }

    /** The track titles, the feed entry replaced by the titles of the feed's episodes. */
    @Override
    protected String[] expectedTitles() {
        String[] titles = super.expectedTitles();
        // titles and types are parallel arrays of the screen, looked up by its simple name plus
        // "_track_types".
        String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(
                screen().getSimpleName() + "_track_types", "array", app.getPackageName()));
        List<String> result = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (!types[i].equals("podcast")) result.add(titles[i]);
            else for (Matcher m = Pattern.compile("<item>\\s*<title>([^<]*)<").matcher(feed); m.find(); ) result.add(m.group(1));
        }
        return result.toArray(new String[0]);
    }

    private MenuItem refreshItem() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Whether the screen's manager sent this broadcast, after the first `from` broadcasts. */
    private boolean sent(String broadcast, int from) {
        // Builds the action from P and the screen's simple name. Skipping the first `from`
        // broadcasts keeps earlier steps from satisfying the check.
        String action = P + screen().getSimpleName() + ".PlaylistManager.broadcast." + broadcast;
        // Copied so the sublist reads a fixed snapshot of the broadcasts.
        List<Intent> all = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        return all.subList(from, all.size()).stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    private void assertListShows(String[] titles) {
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], item(i).title);
    }

    @Test
    public void refreshExpandsTheFeedAgainAndTheNextStartLoadsTheSavedList() throws Exception {
        launch();
        // A third episode is added after launch, so the refreshed list must differ from the one
        // shown at start.
        feed = feed.replace("</channel>", "<item><title>Episode 3</title><description>New.</description>"
                + "<enclosure url=\"http://localhost:8000/episode3.wav\" type=\"audio/wav\"/></item></channel>");
        String[] titles = expectedTitles();
        // Only broadcasts sent after this count are considered, so the launch's own expansion and
        // save can't satisfy the waits below.
        int from = shadowOf(app).getBroadcastIntents().size();
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh item's action view is the spinner. It is shown as soon as refresh starts and
        // must be gone once expansion and saving are done.
        assertNotNull("spinner while expanding", refreshItem().getActionView());
        await(() -> sent("PLAYLIST_EXPANDED", from) && adapter().getItemCount() == titles.length);
        assertListShows(titles);
        await(() -> refreshItem().getActionView() == null && sent("PLAYLIST_SAVED", from));

        // The next start has no feed to read: the list comes from the saved file.
        controller.pause().stop().destroy();
        // With the feed server stopped, the list after the relaunch can only come from the file
        // the refresh saved.
        stopFeed();
        int next = shadowOf(app).getBroadcastIntents().size();
        launch();
        assertTrue(sent("PLAYLIST_LOADED", next));
        assertFalse(sent("PLAYLIST_EXPANDED", next));
        assertListShows(titles);
    }

    @Test
    public void anUnreachableFeedStopsTheSpinner() throws Exception {
        stopFeed();
        // The activity is built directly with no feed server running, so its first attempt to read
        // the feed fails.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // Passes once an ERROR broadcast has been sent and the spinner has been removed.
        await(() -> sent("ERROR", 0) && refreshItem().getActionView() == null);
        assertNotNull("refresh stays offered", refreshItem());
        // The adapter may not exist when nothing was loaded.
        assertTrue(adapter() == null || adapter().getItemCount() == 0);
    }
}
