/*
 * Runs an audio playlist screen: it obtains a track list, binds AudioService for playback and
 * AudioCacheService for downloads, and mirrors their state in the list, seek bar, time labels and
 * buttons. The list is loaded, expanded and saved by Audio246773_PlaylistManager, which returns it
 * through a static field and a broadcast handled by PlaylistManagerReceiver. Player changes arrive
 * as broadcasts to AudioServiceReceiver, while user actions go out as intents started on the
 * service. Shuffle and repeat modes live in shared preferences and are stamped onto each new list.
 * Bindings and receivers are made in onStart and released in onStop.
 */
package com.mivorio.dev516013.app727475;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control bar and as both row callbacks of PlaylistAdapter, which
 * is why refreshPlaylistAdapter passes this activity to the adapter three times. Most state lives
 * in fields shared by the service connections, the broadcast receivers and the menu handlers, so a
 * change to one path usually has to be checked against the others.
 */
public class Audio246773 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sDefaultEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the pair visible
     * whenever both exist in the layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Several paths call recyclerView.getAdapter() without checking recyclerView itself for null,
     * so onCreate has to find it before any receiver, click or playTrack call can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sound type codes sent to SetRingtoneService and turned into display names by
     * getSoundTypeName; the values are 1, 2 and 4, so they cannot be used as consecutive array
     * indexes.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * These codes serve both as runtime permission request codes and as the value kept in
     * pendingRequestCode; requestStorageAndSetRingtone and onRequestPermissionsResult each map
     * them back to a TYPE_ constant.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Activity result code for the system write settings screen, kept apart from the permission
     * codes 1 to 3 so onActivityResult can tell it from them.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Hold a ringtone request while permission dialogs are open; -1 in either field means nothing
     * is pending. Grant, deny and cancel paths each reset both, and onActivityResult only resumes
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the package URI that opens this app's page in the write settings screen.
     */
    private static final String APP_PACKAGE_NAME = "com.mivorio.dev516013.app727475";

    /**
     * File name given to the playlist manager for every save, load and expand request, so all
     * three work on the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio246773_playlist.json";

    /**
     * Given to each PlaylistBuilder this activity creates, both in onCreate and in expandPlaylist.
     */
    private static final String STORAGE_KEY = "Audio246773/playlist_727475_516013_246773";

    /**
     * Passed to switchCache as soon as the cache service connects, before the cache status scan
     * starts.
     */
    private static final String CACHE_FILENAME = "Audio246773_cache.dat";

    /**
     * toolbarColor is set only by onToolbarSwatchReady. The text and secondary colors start at a
     * fixed ARGB value and are replaced by setViewsColor, which runs at the end of onCreate and
     * again when a toolbar swatch arrives.
     */
    private int toolbarColor;
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Re-fetched by updateSeekBar on every call and set to null in onStop, which is why other code
     * checks it before use.
     */
    private SeekBar seekBar;

    /**
     * -1 means the accent color has not been read; onCreate reads it once from AppIdentity, and
     * both share actions use it to build the fallback app title.
     */
    int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Turns a TYPE_ constant into its display string for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case TYPE_RINGTONE: return getString(R.string.ringtone);
            case TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses joined
     * by commas, then the URL when the item shows it. Example: title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". The text is always wrapped in the listening_to
     * string, and a null item formats an empty status.
     */
    private String formatTrackTitle(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            // The parenthesised details are added only after a title; an item without a title
            // takes the branch that uses the URL alone.
            if (title != null && title.length() > 0) {
                statusText += title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The nested branches choose which present part opens the list, and each further
                // present part is prefixed with ", ", so no leading or doubled separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    statusText += " (";
                    if (hasArtist) {
                        statusText += artist;
                        if (hasAlbum) {
                            statusText += ", " + album;
                        }
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        statusText += album;
                        if (hasYear) {
                            statusText += ", " + year;
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }

                // The URL follows after a single space, and only for items whose showsUrl reports
                // true.
                if (item.showsUrl()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.url;
                }
            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    statusText += item.url;
                }
            }
        }

        return getString(R.string.listening_to, statusText);
    }

    /**
     * Before API 23 the write settings permission is granted at install time, so this returns true
     * there; from Marshmallow on it asks Settings.System.canWrite for the current answer.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as not a phone, which hides the ringtone menu item and makes setRingtone refuse
     * TYPE_RINGTONE.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each flag gates both the context menu entry and the matching branch of
     * onContextItemSelected, so a menu item and its handler are switched together.
     */
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean optionsShareEnabled = true;

    /**
     * serviceBound turns true in the connection callback; serviceBindRequested marks a bind in
     * flight so onStart and playTrack do not bind twice. onStop clears both when it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested = false;

    /**
     * The last text put on the title view; it is saved with instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item.
     * startProgressWhenReady records a spinner asked for before that item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Null whenever the menu has no refresh item; the animation helpers then only update
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only for a creation without saved state. Whichever of the service connection and
     * refreshPlaylistAdapter first sees both a playlist and the service may autoplay track 0, and
     * then clears it.
     */
    private boolean initialLoad;

    /**
     * Set from the binder when the connection comes up and cleared in onDestroy; it is null until
     * the bind completes, so most callers check it first.
     */
    private AudioService audioService;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists: a matching service
     * list replaces the activity's list object and is pushed to the adapter, while an empty
     * service is given the activity's list. It then handles the one-time autoplay and redraws the
     * mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference. This cast assumes
            // playerConnection is bound only to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar can be enabled only once audioService is set, so it is refreshed right
            // after the reference is taken.
            updateSeekBar();

            // The blinker is started for a paused service, so the elapsed time blinks.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // With no playlist yet there is nothing to reconcile; when the list arrives later,
            // PlaylistManagerReceiver hands it to the service instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A service list that does not match is left alone and the activity keeps its
                    // own list, so the two stay separate until the user plays something.
                    if (playlist.matches(servicePlaylist)) {
                        // sync playlist objects
                        playlist = servicePlaylist;
                        // Each time this activity hands a playlist to the service it also resets
                        // trackIndex to 0 and turns autostart off; the same pair of steps appears
                        // in playTrack and the context menu handlers.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service doesn't have playlist so set ours as its playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay of the first track happens only on a fresh creation (initialLoad), and
                // only once. A recreated activity does not restart playback, and, as in the
                // refresh, playback of this list is left alone.
                if (initialLoad) {
                    // Example: a stopped service always starts track 0; a service paused on
                    // another list also starts it; a service paused on this list keeps its paused
                    // track and position.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators are drawn from the stored preferences, since getShuffleMode and
            // getRepeatMode read those before the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * True when the service holds a playlist that matches this activity's. It is false before the
     * bind completes or while playlist is null, and most playback UI updates plus the prev and
     * next routing depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Connection to the cache service. The cache file is switched before the status task starts,
     * so the task reads this activity's records; the task gets the activity set before execute
     * because it reads activity fields directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);

            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio246773.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    private CacheHolder pendingLoader;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Puts the playlist in the manager's static current playlist, then starts the SAVE action
     * naming PLAYLIST_FILENAME; the static is set before startService so the request can pick up
     * this list. The PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.SAVE", null,
                this, Audio246773_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio246773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file; maxAge is in milliseconds, and onCreate passes 0
     * while track info is shown or being restored. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.LOAD", null,
                this, Audio246773_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * When true the list comes from the manager by load or expand; when false onCreate builds it
     * straight from the resource arrays. It is saved with instance state and also gates saving in
     * onStop and resyncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Replaced as a whole by the manager's result or by the service's matching list, so anything
     * that needs the current list reads this field again rather than keeping a reference.
     */
    private Playlist playlist;

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist, stamp the stored repeat and shuffle modes onto it, hand it to the service
     * and refresh the list; NOT_LOADED falls back to expanding, and an expansion error only stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced, so it compares against the
                // old list: it holds when the service has no list or holds the old one.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }

                // apply the saved repeat and shuffle modes to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through its static field; a null here
                // leaves the current list and the whole UI as they were.
                Playlist loadedPlaylist = Audio246773_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist contents plus current playback position and state
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The bar is refreshed now that the service may hold the new list object,
                    // which decides whether it is enabled.
                    updateSeekBar();

                    // A paused service shows a blinking time, not a steady one. This is
                    // repeated here because the playlist object just changed.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist hasn't been saved yet or needs to be imported
                expandPlaylist();
            } else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Handled like PLAYLIST_LOADED, except that the list is not saved again, neither
                // the seek bar nor the blinker is refreshed, and the refresh spinner stops whether
                // or not a list arrived.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }

                // apply the saved repeat and shuffle modes to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio246773_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws if it names
                // none. Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner;
                // other statuses are ignored.
                String statusAsString = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the service, carrying over the service's current
     * track and playback state when the service playlist matches it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service nothing is handed over here; the list reaches the service later
        // through the connection callback.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // isEqualTo compares with the field playlist, which both receiver branches have
                // already set to newPlaylist before calling; when equal, the index carry-over is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated list keeps it: the method returns before
                    // setPlaylist is reached.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // track the service reports as current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // The current index of the service playlist is
                        // not valid for the loaded one, find the actual
                        // index in the loaded playlist.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // The track is looked up first with indexOf on the item, then by its
                            // url through indexOfUri; if both return -1, isValidIndex rejects it
                            // and the new list keeps its own current index.
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when no index could be carried over, so the
                // list reflects whether the service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Starts an EXPAND request from a playlist built without tracks but carrying the storage key,
     * modes and owner class; the manager fills it from the four track resource arrays and saves it
     * to PLAYLIST_FILENAME afterwards. The spinner starts at once and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio246773_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = STORAGE_KEY;

        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio246773_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio246773_track_files);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio246773_track_titles);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio246773_track_descriptions);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio246773_track_types);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
     * the row saveListState stored under listIndex. It also covers the initialLoad autoplay for
     * the case where the list arrives after the service is already bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio246773));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            // Same start rule as the connection callback: a stopped service, or one paused on
            // another list, plays track 0, and initialLoad is cleared either way so autoplay
            // happens at most once.
            if (initialLoad && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

                initialLoad = false;
            }

        }
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences with OFF as the default; valueOf throws
     * on a stored name that is not a RepeatMode constant. Because a default is always supplied,
     * result stays null only when no preferences object comes back, and only then are the
     * playlist, service and OFF fallbacks used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default; an
     * unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's playback state name
     * and current index, in this activity's private preferences. NO_POSITION, as with an empty
     * list, is stored as 0, so refreshPlaylistAdapter then scrolls to the top.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the state is stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Re-finds the seek bar and, only while the service plays this list, enables it and fills
     * progress, both time labels and the play and pause pair from the service; otherwise the bar
     * is disabled. A position or duration of -1 shows as 0:00, and a service without a track gets
     * progress 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while no title view is cached;
                    // playTrack clears the cached view to force this read.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While the service plays, progressUpdater runs one second later and keeps
                        // rescheduling itself as long as playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. Only user drags seek the service, and only
                // when it plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to player broadcasts only while the service plays this activity's list; a broadcast
     * for any other list is dropped before its action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist) {
                return;
            }

            if ("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state name is absent or is not a PlaybackState constant.
                String stateAsString = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // Preparing zeroes the bar and elapsed time and shows the pause button before
                    // any audio starts; the blinker is stopped and the time made visible, since a
                    // stop can land on the hidden phase.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused only swaps the buttons and starts the blinker; progress and time stay
                    // where they were.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped re-finds the bar if onStop cleared it, zeroes bar and time,
                        // shows play and stops blinking.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Reset the track title, don't show the no track common
                            // if playback simply stopped.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows so the adapter can show the new state on the
                // current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED".equals(action)) {
                 // Position updates move the bar and the elapsed label; a missing extra reads as
                 // 0.
                 if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516013.app727475.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track string. A non-empty text arriving while the
                // service is stopped blanks the title, except when the title currently reads
                // no_track, in which case the text replaces it.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Reset the track title, don't show the no track common
                        // if playback simply stopped.
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev516013.app727475.broadcast.ERROR".equals(action)) {
                // An error replaces the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. A
     * download asked for with AUTOPLAY plays its row as a tap would.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only downloads asked for with AUTOPLAY play. The row is found by the FROM_URI extra,
            // and a URL not in the list leaves playback alone.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the track
     * info paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * A single Toast is reused so a new message replaces the one on screen rather than queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lowercases a fixed name, so the result is always "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio";
        String lowerName = activityName.toLowerCase();
        return lowerName + "_event";
    }

    /**
     * Fields behind the track info dialog (id 2). onPrepareDialog fills the dialog from them and
     * onSaveInstanceState carries them across recreation; trackInfoScrollY restores the
     * description's scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is fetched while dialog 3 shows; null means no fetch is pending. It is
     * saved as a parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose remote info failed with code -1 or -3; isNewBadHtml uses
     * it to skip fetching the same stream again. Being volatile, a write made on another thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Shows pause and hides play only when the flag is true and the service plays this list; every
     * other case shows play. Buttons are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position each second while it plays and stops rescheduling once it no
     * longer plays. It does nothing after onStop sets seekBar to null, which ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Looks up the elapsed time view once and caches it; a missing view is skipped.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the mode on the activity list and on the service list, shuffles each where needed,
     * redraws the indicator and stores PLAYLIST_MODE. Switching to SEQUENTIAL here only sets the
     * mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the playlist
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service playlist is shuffled on its own only when hasSameOrder reports that it is
            // not this activity's playlist. Otherwise the shuffle above is taken to cover it, and
            // the same list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = false;
                if (playlist != null) {
                    shuffleService = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffleService = true;
                }
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name becomes what getShuffleMode returns and what the receivers stamp
                // onto lists loaded later.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon tinted with the secondary color; SHUFFLE
     * keeps the current image and tints it with the text color, so the two states differ by tint
     * alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the text
     * color, and ALL_TRACKS the repeat icon in the text color, so ONE_TRACK is told apart by its
     * icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity list, redraws the indicator and stores
     * REPEAT_MODE, which getRepeatMode reads back; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop checks
     * still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A color of 0xffffffff means the text color comes from the toolbar theme's primary color, and
     * stays as it was if no theme is set; any other value is used directly. The secondary color
     * starts as the text color and is derived from the theme when there is one. Controls and
     * labels then take the text color, the two indicators the secondary color.
     */
    private void setViewsColor(int toolbarColor) {

        if (toolbarColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        } else {
            this.textColor = toolbarColor;
        }

        this.secondaryColor = this.textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, toolbarTheme), textColor);
        }

        // adjust the controls
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView elapsedTime = (TextView)findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(this.textColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleindicator =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleindicator != null) {
            shuffleindicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatindicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatindicator != null) {
            repeatindicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime =
                (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.textColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device is a phone; each failure
     * shows a long toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && soundType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request first so the dialog and permission callbacks can finish it. With storage
     * permission already granted it sets the sound at once and clears the request; otherwise it
     * asks, through a rationale dialog when the system wants one, and onRequestPermissionsResult
     * completes the work with pendingTrackIndex.
     */
    private void requestStorageAndSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is passed so the result maps to
                                        // the same sound type the user chose.
                                        ActivityCompat.requestPermissions(Audio246773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown code sets nothing but still clears the pending request below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request, then asks the user to open this package's write settings page.
     * onActivityResult resumes with the storage step if the permission was granted; negative or
     * cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show user the screen for WRITE_SETTINGS permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + APP_PACKAGE_NAME));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Marks the track current, hands the whole list to the service and starts the PLAY action with
     * the index. Nothing is sent unless the adapter has an item at that index and audioService is
     * set, though the playlist's current index has already moved by then.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar read the title from the
            // service.
            trackTitleView = null;
            // If the connection is not up, binding with the play intent lets the connection
            // callback refresh the UI once it connects; otherwise the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each run of the blinker's runnable flips currentTimeView between visible and invisible, with
     * blinkOn holding the phase. Callers that stop the blinker set the view visible themselves,
     * since a stop can leave it hidden.
     */
    private boolean blinkOn = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Only the write settings screen is handled here. If the permission is now granted and both
     * pending fields are set, the storage step continues; otherwise the pending request is
     * dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // clear pending action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, pause and stop go to the service as intents; prev and next
     * go to the service only while it plays this list, and otherwise just move the list's current
     * index and redraw the rows. Shuffle toggles between two modes and repeat cycles through
     * three.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands this list to the service, so the button starts the list's
                // current track even when the service held another list; with a null list the
                // index falls back to 0.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without the service playing this list, prev and next only move the highlighted
                // row; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycle example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Puts a progress view on the refresh item; if the menu is not built yet it only records the
     * request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a later menu build does not restart a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }



    /**
     * Inflates the control bar, wires its buttons, sets up the list and restores saved UI state,
     * then gets a playlist one of three ways: wait for a running load or expansion, load the saved
     * file for an expandable list, or build the list straight from resources. It ends by routing
     * volume keys to music, loading the content ad and coloring the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio246773_activity_title);


        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check, so audio_main must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use linear layout by default
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppIdentity.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // The saved track info state also affects loading below: while track info is shown or
        // being fetched, loadPlaylist gets a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key has to match the one onSaveInstanceState writes, or the last failing URL is
            // lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        initialLoad = savedInstanceState == null;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made here.
        if (!Audio246773_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if expand is needed
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio246773_track_types, R.array.Audio246773_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: maxAge is 24 * 3600 * 1000 = 86,400,000 ms when no track info is
                // involved, and stays 0 while track info is shown or being restored.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 24 * 3600 * 1000;  // 24 hours, in milliseconds
                }
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expansion are built synchronously, so the adapter gets its
                // list here without waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = STORAGE_KEY;
                builder = builder.withTracks(this,
                        R.array.Audio246773_track_files,
                        R.array.Audio246773_track_titles,
                        R.array.Audio246773_track_descriptions,
                        R.array.Audio246773_track_types);

                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // A fresh creation recomputes playlistExpandable to decide on the refresh item; a
            // recreated activity keeps the flags it saved.
            if (savedInstanceState == null) {
                // check whether the playlist is expandable, which decides
                // whether the refresh button is shown
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio246773_track_types, R.array.Audio246773_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Start spinning the sync button if we are refreshing the list
            if (Audio246773_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The user will be able to change the volume with the device's volume
        // buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff makes setViewsColor take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        setViewsColor(0xffffffff);
    }

    /**
     * Builds the two managed dialogs: 2 shows the track info view that onPrepareDialog fills, 3 an
     * indeterminate progress while info is fetched. Dismissing dialog 2 clears showingTrackInfo so
     * it is not restored after recreation; cancelling dialog 3 with a task running cancels the
     * task, drops the pending item and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // progress dialog while the track info is fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Keeps or removes the share and refresh items, and starts a spinner that
     * startRefreshAnimation deferred now that the refresh item exists. The return value comes from
     * the superclass call, since result is false before it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            // Set the share options button to always be an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = result || super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Cancels any track info fetch and drops the service reference; the binding itself is released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service's now playing title and URL, then the list's current item, then
     * the app title. Stop, refresh and the repeat items act here, and refresh saves the scroll
     * state before expanding. The shuffle items leave handled false, so the superclass also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // A title equal to no_track is left out so that text is not shared as if it were a
                // track.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        message += nowPlayingText;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackTitle(playlist.getCurrentItem());
                }

                // An empty message falls back to the app title wrapped in the listening_to string.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppIdentity.getAppTitle(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Scroll position and playback index are saved on every pause, so refreshPlaylistAdapter can
     * restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title, using a no-title
     * text when empty, and shows artist, album, year, stream status and description with their
     * heading and line only when non-empty. For dialog 3 it starts the fetch that fits the item:
     * remote stream info, asset metadata or file metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height and the saved offset can apply.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs a pending item; without one the not-found runnable closes it and
            // shows a toast.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    // A live stream whose URL failed last time is not fetched again; dialog 2 then
                    // shows only the title and description the item carries.
                    if (isNewBadHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        RemoteTrackInfoListener taskListener =
                                new RemoteTrackInfoListener(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskListener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    PendingTrackInfoListener taskListener =
                            new PendingTrackInfoListener(this, item);
                    // Asset tracks are opened by path, prefixed with the playlist folder when one
                    // is set; example: folder "music" and url "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskListener);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            // show that there was an error
                            e.printStackTrace();

                            trackInfoTask = null;

                            // and don't execute the task since there was an error
                            pendingTrackInfoItem = null;
                            // The error display is posted to run after onPrepareDialog returns
                            // rather than inline.
                            if (handler != null) {
                                handler.post(new TrackInfoIoErrorRunnable(
                                        Audio246773.this, item));
                            }
                        }
                    } else {
                        OfflineTrackInfoTask task = new OfflineTrackInfoTask(taskListener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoNotFoundRunnable(Audio246773.this));
            }
        }
    }

    /**
     * Checks the submenu items matching the stored modes; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        // find the shuffle mode menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        result = result || super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Finishes a storage request with the stored track index when the first result is a grant; an
     * empty result array means the request was cancelled. The pending fields are cleared for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable list it refreshes the ad and resyncs by the manager's stored
     * status: EXPANDED leads to a new expansion, SAVED to a load of a save at most 24 hours old,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio246773_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000); // 24 hours, in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this when the activity is being recreated for a configuration change,
     * and the flag records that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The description scroll is read from the live view only
     * while dialog 2 shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done, then
     * refreshes the seek bar. Receivers live from here until onStop, so broadcasts sent while the
     * activity is stopped are not seen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while one is pending, for example after
        // playTrack has already bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516013.app727475.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds, unregisters the receivers and drops cached views so the next onStart
     * starts fresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio246773_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The bind flags are reset and the binding released, also while the bind is still
        // pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main; every findViewById in this class searches this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int lastRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A background other than 0xffffffff is also painted behind the control bar. The text color is
     * always passed on, and setViewsColor treats 0xffffffff as a cue to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setViewsColor(textColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246773_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * The running cache scan, cancelled in onStop and replaced each time the cache service
     * connects.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the location
     * the service reports for it.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache records with the playlist and the player off the main thread, then redraws
     * the list if anything changed. It reads activity fields directly, so activity must be set
     * before execute, as cacheConnection does.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio246773 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isWifi = ConnectionState.isConnectedWifi();
                boolean isMobile = ConnectionState.isConnectedMobile();

                if (activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another list in the service, AudioItem.empty() is compared against, so
                    // no row counts as current.
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A record marked downloaded is cleared unless Wi-Fi is up and the
                                // file exists. Example: on mobile data every downloaded record is
                                // reset, even when its file is present.
                                if (cacheItem.downloaded && !(isWifi && activity.isCacheFilePresent(path))) {
                                    activity.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On mobile data, queued downloadable non-live items get the same
                                // download call the background download menu item makes.
                                if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.streamInfo.isLive())) {
                                        activity.cacheService.download(item.url, false, false);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING while it is not the
                                    // current track is set to STOPPED.
                                    if (!matches || !currentTrack) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (matches && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.contains(path)
                                    && activity.cacheService.getCacheItem(path).downloaded
                                    && !(isWifi && activity.isCacheFilePresent(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when a record changed and the task was not cancelled.
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the row menu with the row position as each item's id and the group id naming the
     * action, which onContextItemSelected switches on. Cache items appear only for downloadable
     * non-live tracks, and playback items depend on whether the row is current in the list the
     * service plays.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canRingtone) {
                boolean isPhone = isPhone();
                if (isPhone) {
                    menu.add(CONTEXT_MENU_ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canNotification) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canAlarm) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Cache commands: downloads by the item's cache record, playback by the service's
            // state for this row.
            if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.url) : CacheItem.empty();
                // Exactly one of cancel download, remove file or the two download items is
                // offered, by download state; reset position is added in every case.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.cache_menu_cancel_download);
                } else if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_ITEM_GROUP_REMOVE_FILE, position, 0, R.string.cache_menu_remove_file);
                } else {
                    menu.add(CONTEXT_MENU_ITEM_GROUP_DOWNLOAD, position, 0, R.string.cache_menu_download);
                    menu.add(CONTEXT_MENU_ITEM_GROUP_BACKGROUND_DOWNLOAD, position, 0, R.string.cache_menu_background_download);
                }
                menu.add(CONTEXT_MENU_ITEM_GROUP_RESET, position, 0, R.string.cache_menu_reset_position);
            }
            // Example: the current row while playing gets Pause and Stop, while paused Resume and
            // Stop; a stopped current row or any other row gets Play alone.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            if (current && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_PAUSE, position, 0, R.string.cache_menu_pause);
            } else if (current && audioService.isPaused()) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_RESUME, position, 0, R.string.cache_menu_resume);
            } else {
                menu.add(CONTEXT_MENU_ITEM_GROUP_PLAY, position, 0, R.string.cache_menu_play);
            }
            if (current && !audioService.isStopped()) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_STOP, position, 0, R.string.cache_menu_stop);
            }
        }
    }

    /**
     * Group ids name the action while the item id carries the row, and distinct values let
     * onContextItemSelected switch on the group.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ITEM_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ITEM_GROUP_BACKGROUND_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_GROUP_REMOVE_FILE = 19;
    private static final int CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_ITEM_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_ITEM_GROUP_STOP = 17;

    /**
     * Reads the row from the item id and the action from the group id. Sound items pass the write
     * settings check first; the other groups act on the row's item. Unknown groups and an id of -1
     * go to the superclass, and every known group returns true even if its guards skipped the
     * work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;

        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_ITEM_GROUP_RINGTONE:
                    if (canRingtone) {
                        if (canWriteSettings()) {
                            // Write settings is checked first, so the storage request only starts
                            // once settings may be written.
                            requestStorageAndSetRingtone(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_NOTIFICATION:
                    if (canNotification) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_ALARM:
                    if (canAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAndSetRingtone(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_SHARE:
                    String message = "";
                    Intent sendIntent = null;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                message = formatTrackTitle(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppIdentity.getAppTitle(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                if (cacheService != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // service is started with AUTOPLAY, so
                                    // AudioCacheServiceReceiver plays the row when its broadcast
                                    // arrives.
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                case CONTEXT_MENU_ITEM_GROUP_BACKGROUND_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;
                case CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_PLAY:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_ITEM_GROUP_RESUME:
                    // Resume goes through playTrack like Play, passing the row's index.
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_ITEM_GROUP_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this list and the row is
                        // playable; the intent carries no index, so it targets the service's
                        // current track.
                        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isPlayable(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isPlayable(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // The player is seeked to 0 only when it plays this list; either way the
                        // cache's stored progress for the row's URL is zeroed when the cache
                        // service is bound, and rows are redrawn if anything was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrlAt(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrlAt(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_REMOVE_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            // Dialog 3 appears first, and its onPrepareDialog starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
            default: {
                return super.onContextItemSelected(item);
            }

        } // switch
            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks whether the track info of a path should be fetched.
     *
     * @param path The file path for the item.
     * @return true if the path differs from the one that last gave no
     * info, otherwise false.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Used by the listener and runnable classes below to reset fetch state.
     */
    private void clearTrackInfoTask() { trackInfoTask = null; }
    private void clearTrackInfoItem() { pendingTrackInfoItem = null; }
    private void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Clears the fetch state at once, then on the handler's thread closes dialog 3, fills the
     * dialog 2 fields from the item and, when real stream info came back, adds its description and
     * a block of status, listener counts and bitrate, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Both null and the shared TrackInfo2.empty() instance count as no stream
                    // info; the comparison is by reference.
                    if (trackInfo == null ||
                            trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Radio" with description "Live" becomes "Radio", two line
                        // separators, then "Live".
                        String br = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + br + br + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (trackInfo.online == 0 ?
                                        getString(R.string.metadata_status_offline) :
                                        getString(R.string.metadata_status_online))
                                        + br + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + br
                                        + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + br
                                        + getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + br
                                        + getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Forwards a live stream's info to showTrackInfo for its item and records failing URLs so the
     * same stream is not fetched again.
     */
    final class RemoteTrackInfoListener
      implements RemoteTrackInfoTask.Listener
    {
      final Audio246773 owner;
      final AudioItem item;

      RemoteTrackInfoListener(Audio246773 audio, AudioItem item)
      {
        this.owner = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
      {
        this.owner.showTrackInfo(this.item, trackInfo);
      }

      @Override
      public final void onLoadError(String url, int code)
      {
        // Only codes -3 and -1 fall through to keep the url in lastBadHtml; every other code
        // is ignored.
        switch (code)
        {
        default:
          return;
        case -3:
        case -1:
        }
        this.owner.lastBadHtml = url;
      }
    }

    /**
     * Handles metadata from the asset and file tasks: fills the dialog 2 fields, with empty
     * artist, album and year when no info came back, and shows the dialog. It acts directly
     * instead of posting to the handler as showTrackInfo does.
     */
    final class PendingTrackInfoListener
      implements TrackInfoListener
    {
      final Audio246773 owner;
      final AudioItem item;

      PendingTrackInfoListener(Audio246773 audio, AudioItem item)
      {
        this.owner = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
          this.owner.trackInfoArtist = trackInfo.artist;
          this.owner.trackInfoAlbum = trackInfo.album;
          this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoItem();
        this.owner.showDialog(2);
      }
    }

    /**
     * Posted when an asset cannot be opened; shows dialog 2 with only the title and description
     * the item carries.
     */
    final class TrackInfoIoErrorRunnable
      implements Runnable
    {
      final Audio246773 owner;
      final AudioItem item;

      TrackInfoIoErrorRunnable(Audio246773 audio, AudioItem item)
      {
        this.owner = audio;
        this.item = item;
      }

      @Override
      public final void run()
      {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearTrackInfoItem();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
      }
    }

    /**
     * Posted when dialog 3 opens without a pending item.
     */
    final class TrackInfoNotFoundRunnable
      implements Runnable
    {
      final Audio246773 owner;

      TrackInfoNotFoundRunnable(Audio246773 audio)
      {
        this.owner = audio;
      }

      @Override
      public final void run()
      {
        // Dialog 3 is removed first, then a long toast reports the failure.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }

}
