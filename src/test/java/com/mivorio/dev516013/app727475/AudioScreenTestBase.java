/*
 * Supplies the shared setup and the user-level helpers that every audio-screen check builds on,
 * plus the checks themselves, which run once per subclass. startHost starts the HTTP server and
 * the host before each check. launch opens the activity, waits for the list and for the cache's
 * LOADED broadcast, and only then rewrites the items' localhost:8000 urls to the server. The
 * helpers drive the UI as a user would and call await after each action, which runs started
 * services and advances the main looper so replies reach the screen before the next assert.
 * stopHost releases any held download, destroys the activity and then the host.
 */
package com.mivorio.dev516013.app727475;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.dev516013.app727475.start.RobolectricHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, through the activity as a person uses it: taps on rows and
 * buttons, its context menu and its options menu. One subclass per screen names it.
 * The host's part is the start's RobolectricHost (the real AudioService and AudioCacheService
 * bound, every started service run, any source playing for 30 s); a local HTTP server stands for
 * the stream server (its /7.html status page) and the remote files, and the screens'
 * localhost:8000 urls are pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTestBase {
    /**
     * Prefix of the app's action, extra and preference names, as in P +
     * "AudioCache.broadcast.LOADED".
     */
    protected static final String P = "com.mivorio.dev516013.app727475.";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected RobolectricHost host;
    protected AudioService player;
    protected AudioCacheService cache;
    protected HttpServer server;
    protected String base;
    /** While set, downloads stop after their first bytes until it is released. */
    protected volatile CountDownLatch hold;
    /** The stream server's status page and how often it was asked for. */
    protected volatile String statusPage = "<html><body>5,1,9,50,4,128,Now on air</body></html>";
    protected final AtomicInteger statusHits = new AtomicInteger();
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    /** The screen under test. */
    protected abstract Class<? extends Activity> screen();

    /** The titles the list shows first; by default the screen's track titles array. */
    protected String[] expectedTitles() {
        // Looks the array up by name, so Audio246766 reads "Audio246766_track_titles"; a screen
        // with no array of that name has no default titles.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen().getSimpleName() + "_track_titles", "array", app.getPackageName()));
    }

    @Before
    public void startHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html is the status page; every other path gets 20000 zero bytes as
            // audio/wav.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) statusHits.incrementAndGet();
            byte[] body = status ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[20000];
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/wav");
            // Declaring the full length means a held response stays incomplete until the latch is
            // released and the second write is done.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // min keeps the first write inside a body shorter than 1000 bytes, such as the
                // status page; that response still waits on hold, with nothing left to write.
                int first = Math.min(1000, body.length);
                out.write(body, 0, first);
                out.flush();
                // Read once into a local, so a hold set or cleared meanwhile cannot change this
                // response halfway; the 10 s limit keeps a latch that is never released from
                // blocking forever.
                CountDownLatch latch = hold;
                if (latch != null) latch.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host binds the real AudioService and AudioCacheService, which are then taken out for
        // direct checks.
        host = new RobolectricHost(app, AudioService.class, AudioCacheService.class);
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void stopHost() {
        // Released first, so a server thread held on the latch can finish before the server stops.
        if (hold != null) hold.countDown();
        // The activity, which was using the host's services, is destroyed before the host.
        if (controller != null) controller.pause().stop().destroy();
        host.destroy();
        server.stop(0);
    }

    /** The user's write-settings grant, as the system keeps it. */
    protected void writeSettings(int mode) {
        // Sets the write-settings app-op mode for this app's uid and package in the shadow
        // AppOpsManager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs the services started meanwhile and the main looper, at least once, until the condition holds. */
    protected void await(BooleanSupplier condition) throws Exception {
        // The i == 0 term forces one round even when the condition already holds, so await(() ->
        // true) serves as a single settle step; at most 500 rounds, each 20 ms of looper time plus
        // a 10 ms sleep.
        for (int i = 0; i == 0 || i < 500 && !condition.getAsBoolean(); i++) {
            host.deliverStartedServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the screen as its launcher entry does and points its remote entries at the local server. */
    protected Activity launch() throws Exception {
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // The LOADED broadcast is awaited as well as the rows, so the cache map has been loaded
        // before anything checks it.
        await(() -> adapter() != null && adapter().getItemCount() > 0 && new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(sent -> (P + "AudioCache.broadcast.LOADED").equals(sent.getAction())));
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AudioItem item = item(i);
            if (item.url.startsWith("http://localhost:8000")) item.url = base + item.url.substring(21);
        }
        return activity;
    }

    protected PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    protected AudioItem item(int row) {
        return adapter().getItem(row);
    }

    /** The first row after `from` whose item passes the test. */
    protected int find(int from, Predicate<AudioItem> test) {
        // Starts after from, so find(-1, …) scans from row 0 and find(first, …) returns the next
        // match after first.
        for (int i = from + 1; i < adapter().getItemCount(); i++) {
            if (test.test(item(i))) return i;
        }
        // A missing match fails the calling check instead of returning an index.
        throw new AssertionError("no such row");
    }

    protected View row(int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first and then waiting lets the recycler lay out and bind a row that was off
        // screen; its holder is null until then.
        list.scrollToPosition(row);
        await(() -> list.findViewHolderForAdapterPosition(row) != null);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        // performClick returns true only when the view has a click listener, so a button without
        // one fails here.
        assertTrue(activity.findViewById(id).performClick());
        await(() -> true);
    }

    /** Long-presses a row; picks the context menu entry with this label, or closes the menu. */
    protected List<String> contextMenu(int row, String pick) throws Exception {
        // The long press must be handled, and it must open the menu as an AlertDialog with one
        // list entry per action.
        assertTrue(row(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        List<String> labels = new ArrayList<>();
        // Labels are collected before any pick, so callers can check which entries were offered
        // even when they close the menu.
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(list.getAdapter().getItem(i).toString());
        if (pick == null) menu.dismiss();
        else shadowOf(menu).clickOnItem(labels.indexOf(pick));
        await(() -> true);
        return labels;
    }

    protected Menu optionsMenu() throws Exception {
        await(() -> true);
        // Reads the menu from the toolbar after a settle step, so items inflated or checked on the
        // looper are present.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    protected void pickOption(int id) throws Exception {
        // Runs the item's action as a tap on it would, without opening the menu.
        optionsMenu().performIdentifierAction(id, 0);
        await(() -> true);
    }

    protected Intent sharedIntent() {
        // Takes the next activity the screen started and requires a send intent, as a share makes.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    protected String pref(String key) {
        // Reads a saved setting from the preferences file P + "AudioActivity"; null when the key
        // was never written.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    protected Dialog trackInfo(int row) throws Exception {
        contextMenu(row, app.getString(R.string.audio_context_menu_track_info));
        // Waits for a showing dialog that has title_text, since until then the latest dialog is
        // the context menu just used.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsThePlaylist() throws Exception {
        launch();
        String[] titles = expectedTitles();
        assertEquals(titles.length, adapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row is scrolled into view before its texts are read; the description shown must
            // be the item's own.
            assertEquals(titles[i], text(row(i), R.id.title));
            assertEquals(item(i).description, text(row(i), R.id.description));
        }
    }

    @Test
    public void tapPlaysTheTrackAndShowsTitleAndTimes() throws Exception {
        launch();
        // The second asset row: find(-1, isAsset) gives the first one, and searching after it
        // gives the next.
        int second = find(find(-1, AudioItem::isAsset), AudioItem::isAsset);
        row(second).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() == item(second));
        assertEquals(item(second).title, text(activity.getWindow().getDecorView(), R.id.track_title));
        // The total shows the host's fixed 30 s length.
        assertEquals("0:30", text(activity.getWindow().getDecorView(), R.id.time_total));
        // Waiting for 0:02 shows the current time moves with playback.
        await(() -> text(activity.getWindow().getDecorView(), R.id.time_current).equals("0:02"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** The service stops, then reports the error: the title keeps the error. */
    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        launch();
        int second = find(find(-1, AudioItem::isAsset), AudioItem::isAsset);
        // Pointing the row at audio/missing.wav makes the tap end in the playback error checked
        // below.
        item(second).url = "audio/missing.wav";
        row(second).performClick();
        String error = app.getString(R.string.audio_error_playback, item(second).title);
        await(() -> error.equals(text(activity.getWindow().getDecorView(), R.id.track_title)));
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    /** A screen opened anew while its list plays leaves the playing track alone. */
    @Test
    public void reopeningTheScreenKeepsThePlayingTrack() throws Exception {
        launch();
        int second = find(find(-1, AudioItem::isAsset), AudioItem::isAsset);
        row(second).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() == item(second));
        AudioItem playing = player.getCurrentItem();
        // The old activity is torn down completely before a new one is built for the same screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // One second of host time lets the new screen start and bind, and it must neither restart
        // nor replace the current item.
        host.run(Duration.ofSeconds(1));
        // The very same item object, not just an equal one, must still be current.
        assertSame(playing, player.getCurrentItem());
        assertTrue(player.isPlaying());
    }

    @Test
    public void controlsPauseResumeSeekSkipAndStop() throws Exception {
        launch();
        int first = find(-1, AudioItem::isAsset);
        int second = find(first, AudioItem::isAsset);
        row(first).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() == item(first));

        click(R.id.pause);
        await(() -> player.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        await(() -> player.isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);

        // A key press on the seek bar is a user's seek: one step of 1/20 of the 30 s track.
        activity.findViewById(R.id.seekbar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        await(() -> player.getPosition() >= 1500);
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_current));

        // Rows between the two assets may hold other items, so next is pressed until the second
        // asset is current, each press waiting for a change.
        while (player.getCurrentItem() != item(second)) {
            AudioItem before = player.getCurrentItem();
            click(R.id.next);
            await(() -> player.getCurrentItem() != before && player.isPlaying());
        }
        assertEquals(item(second).title, text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        // Previous goes back one row, to second - 1, whatever kind of item that row holds.
        await(() -> player.getCurrentItem() == item(second - 1) && player.isPlaying());

        // The playing row's menu must offer pause, and picking stop must stop the player and reset
        // the time to 0:00.
        List<String> entries = contextMenu(second - 1, app.getString(R.string.cache_menu_stop));
        assertTrue(entries.contains(app.getString(R.string.cache_menu_pause)));
        await(() -> player.getState() == AudioService.PlaybackState.Stopped);
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        // Modes are kept as enum names in the screen's preferences; turning shuffle on also shows
        // a toast.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // One tap on repeat gives ONE_TRACK both in the preferences and in the service.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        pickOption(R.id.shuffle_mode_off);
        pickOption(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // A fresh launch must restore the menu's checked items from the saved modes.
        controller.pause().stop().destroy();
        launch();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception {
        launch();
        int asset = find(-1, AudioItem::isAsset);
        Dialog dialog = trackInfo(asset);
        assertEquals(item(asset).title, text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(item(asset).description, text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerStatus() throws Exception {
        launch();
        // The first live row; its info dialog shows the status read from statusPage.
        Dialog dialog = trackInfo(find(-1, item -> item.streamInfo.isLive()));
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 5, 4)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    /** A server that is no stream server is remembered: the next info shows the title without asking. */
    @Test
    public void trackInfoOfANonStreamServerIsAskedOnce() throws Exception {
        // A page without status values makes the live row's server fail the status lookup.
        statusPage = "<html><body>Not a stream server</body></html>";
        launch();
        int live = find(-1, item -> item.streamInfo.isLive());
        // Two dialogs one after the other; each is dismissed, so the next trackInfo finds its own.
        for (int i = 0; i < 2; i++) {
            View dialog = trackInfo(live).getWindow().getDecorView();
            assertEquals(item(live).title, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Only the first dialog reached the server.
        assertEquals(1, statusHits.get());
    }

    @Test
    public void setAsNotificationSoundAndRingtoneWithTheGrants() throws Exception {
        // Registers SetRingtoneServiceTest.MediaStoreProvider under the "media" authority before
        // the screen opens.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        // Mounted storage, the storage permission and an allowed write-settings grant are all in
        // place before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        launch();
        int asset = find(-1, AudioItem::isAsset);
        contextMenu(asset, app.getString(R.string.audio_context_menu_notification_sound));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // Setting the notification sound must leave the ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(asset, app.getString(R.string.audio_context_menu_ringtone));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void setAsRingtoneRefusedLeavesItUnset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED leaves write settings ungranted, so choosing ringtone asks first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(find(-1, AudioItem::isAsset), app.getString(R.string.audio_context_menu_ringtone));
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog must send the user to the write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user comes back without granting, so no SetRingtoneService may have been started and
        // the ringtone stays unset.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        await(() -> true);
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The Blinker: a paused time blinks, a playing one stays shown. */
    @Test
    public void onlyAPausedTimeBlinks() throws Exception {
        launch();
        row(find(-1, AudioItem::isAsset)).performClick();
        await(() -> player.isPlaying());
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // A paused time must at some point be hidden.
        await(() -> time.getVisibility() == View.INVISIBLE);
        click(R.id.play);
        await(() -> player.isPlaying());
        // After resuming, all six 250 ms steps, 1.5 s of looper time, must show the time.
        for (int i = 0; i < 6; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shareFromARowAndFromTheMenu() throws Exception {
        launch();
        int asset = find(-1, AudioItem::isAsset);
        contextMenu(asset, app.getString(R.string.audio_context_menu_share));
        // Sharing from a row puts the listening_to text with that row's title into the send
        // intent.
        assertEquals(app.getString(R.string.listening_to, item(asset).title),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        int second = find(asset, AudioItem::isAsset);
        row(second).performClick();
        await(() -> player.isPlaying() && player.getCurrentItem() == item(second));
        // The options-menu share uses the playing item, which is the second asset.
        pickOption(R.id.share);
        assertEquals(app.getString(R.string.listening_to, item(second).title),
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndRemoveThroughTheContextMenu() throws Exception {
        launch();
        // A downloadable file that is not a live stream.
        int file = find(-1, item -> item.isDownloadable() && !item.streamInfo.isLive());
        String url = item(file).url;
        contextMenu(file, app.getString(R.string.cache_menu_background_download));
        await(() -> cache.isDownloaded(url));
        File saved = new File(cache.getFilePath(url));
        // 20000 bytes is the full body the server sends for every non-status path.
        assertEquals(20000, saved.length());
        await(() -> true);
        assertNotSame("in the background the row is not played", item(file), player.getCurrentItem());

        // While the file is cached, the menu offers remove and not download.
        List<String> entries = contextMenu(file, app.getString(R.string.cache_menu_remove_file));
        assertFalse(entries.contains(app.getString(R.string.cache_menu_download)));
        await(() -> !saved.exists() && !cache.isDownloaded(url));
        // "Download" plays the row once its file is in.
        contextMenu(file, app.getString(R.string.cache_menu_download));
        await(() -> cache.isDownloaded(url) && player.isPlaying() && player.getCurrentItem() == item(file));
        // A live stream is never downloaded.
        entries = contextMenu(find(-1, item -> item.streamInfo.isLive()), null);
        assertFalse(entries.contains(app.getString(R.string.cache_menu_download)));
    }

    @Test
    public void cancelADownloadThroughTheContextMenu() throws Exception {
        // Set before launch, so every response, the status page included, stops after its first
        // bytes until released.
        hold = new CountDownLatch(1);
        launch();
        int file = find(-1, item -> item.isDownloadable() && !item.streamInfo.isLive());
        String url = item(file).url;
        contextMenu(file, app.getString(R.string.cache_menu_background_download));
        // The held response keeps the download in DOWNLOADING long enough to cancel it through the
        // menu.
        await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
        contextMenu(file, app.getString(R.string.cache_menu_cancel_download));
        // Released only after the cancel is picked, so the response cannot finish before it.
        hold.countDown();
        await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(url));
        // A cancelled download leaves no file at the cache path.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }
}
