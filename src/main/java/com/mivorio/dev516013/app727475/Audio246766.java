/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The list is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio246766_PlaylistManager service, whose results come back as broadcasts. onStart binds both
 * services and registers four receivers, and onStop undoes all of it, so service and broadcast
 * callbacks only run between those two calls. Shuffle and repeat modes are stored in a shared
 * preferences file and applied both to the local playlist and to the service's playlist. Row
 * context menus handle ringtone setting (after settings and storage permission), sharing, cache
 * commands and a two-step track info dialog.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio246766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Its adapter is always a PlaylistAdapter, created in refreshPlaylistView. Several methods
     * cast getAdapter() to that type and call notifyDataSetChanged after they change play or cache
     * state, so the rows are redrawn.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only when needRefreshAction is true; otherwise it is null. While
     * it is null, showRefreshProgress can only set startProgressWhenReady and cannot show the
     * spinner directly.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu checks it and shows the spinner once refreshItem is set. It is saved in
     * instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps or
     * removes the refresh item, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only when the activity is created without saved state. Whichever of onServiceConnected
     * and refreshPlaylistView first sees both a playlist and a service may auto-start track 0, and
     * then clears this flag so it happens at most once.
     */
    private boolean initialLoadPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means not yet resolved; onCreate fills it in from AppIdentity. It is passed to
     * AppIdentity.getAppTitle when share text falls back to the app title.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * The activity's own track list. PlaylistManagerReceiver replaces it with a loaded or expanded
     * list. onServiceConnected replaces it with the service's own instance when the two match, so
     * both then share one object.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row are waiting on a permission dialog or the system settings screen. -1 in
     * either field means nothing is pending. Every outcome path resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast, created on first use and then reused with new text, so messages such as the
     * shuffle and repeat confirmations reuse one object instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * activeColor tints the controls and on-state indicators; inactiveColor tints off-state
     * indicators. applyThemeColors replaces both starting values from the theme or accent.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private CacheHolder cacheSession;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Taken from the binder's serviceReference in onServiceConnected. onServiceDisconnected leaves
     * it set and onDestroy clears it, so a null check alone does not prove the service is bound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. This keeps onStart and
     * playTrack from binding twice, and lets onStop unbind a bind that is still pending.
     */
    private boolean bindRequested = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Runs one pass that lines up cache records with files and the player. It is started on each
     * cache connection and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;

    /**
     * The seekBar, trackTitleView, currentTimeView and the buttons are looked up lazily. onStop
     * nulls seekBar and trackTitleView, and playTrack nulls trackTitleView, so setupSeekBar takes
     * the title again from the service.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View inflated for dialog 2 (track info). onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true while dialog 2 is up, and the trackInfo strings hold its content.
     * All of them go into the saved state, so after rotation the dialog can be rebuilt without
     * fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched while progress dialog 3 is shown. It is parcelled into
     * saved state, so a fetch that was interrupted by recreation is started again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose remote info failed with code -1 or -3. While it stays
     * equal to an item's URL, dialog 3 shows empty info without fetching again. It is volatile, so
     * a write from a callback thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Gate the context menu entries and their handlers: ringtone, notification, alarm and share.
     * shareMenuEnabled decides whether the share options item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Bound to the thread that constructs the activity. It is used to post dialog updates from
     * track-info callbacks so they run there.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
    private static boolean sInitialized = true;

    /**
     * Builds the share text for one item inside R.string.listening_to. If the title is empty, the
     * URL is used alone, with no metadata. Otherwise any non-empty album, artist and year go in
     * parentheses, joined by ", ". Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". When showsUrl() is true, a space and the URL follow. A null item
     * formats with an empty string.
     */
    private String getListeningText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.url != null && item.url.length() > 0)
                    trackTitle = item.url;
                else
                    trackTitle = "";
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder(trackTitle);
                    titleBuilder.append(" (");
                    if (hasAlbum) {
                        titleBuilder.append(album);
                        if (hasArtist) {
                            titleBuilder.append(", ");
                            titleBuilder.append(artist);
                        }
                        if (hasYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    }
                    else if (hasArtist) {
                        titleBuilder.append(artist);
                        if (hasYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    }
                    else if (hasYear) {
                        titleBuilder.append(year);
                    }

                    titleBuilder.append(")");
                    trackTitle = titleBuilder.toString();
                }

                if (item.showsUrl()) {
                    StringBuilder titleBuilder = new StringBuilder(trackTitle);
                    if (trackTitle.length() > 0)
                        titleBuilder.append(" ");
                    titleBuilder.append(item.url);
                    trackTitle = titleBuilder.toString();
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Starts the storage-permission step for setting a sound. The code and row are stored first
     * because the answer arrives later, either in onRequestPermissionsResult or through the
     * rationale dialog. If permission is already granted, the sound is set at once and the pending
     * values are cleared. Request codes 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int storagePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because this
                                        // listener runs after the method has returned. The field
                                        // still holds the code stored on entry unless another
                                        // request has replaced it.
                                        ActivityCompat.requestPermissions(Audio246766.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, and any other button, drop the pending request. A
                                    // later permission or settings result then finds -1 and does
                                    // nothing.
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. maxAge is in milliseconds:
     * onCreate passes 0 when track info must be restored, and otherwise 86400000 (24 × 60 × 60 ×
     * 1000, one day). The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.LOAD", null, this,
                Audio246766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246766_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch. It clears the task and item at once, then posts the UI
     * work to the main handler: remove progress dialog 3, fill the trackInfo fields, and show
     * dialog 2, which onPrepareDialog populates. A null info, or the exact TrackInfo2.empty()
     * instance (compared with ==), gives only the plain title and no stream section.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio246766.this.removeDialog(3);

                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty("line.separator");
                        // With a genre, the title field becomes the title, a blank line, then the
                        // genre. Example: "Morning Show", two line separators, "Jazz".
                        if (info.getGenre().length() > 0) {
                            StringBuilder sb = new StringBuilder(item.title);
                            sb.append(newline);
                            sb.append(newline);
                            sb.append(info.getGenre());
                            trackInfoTitle = sb.toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Stream section: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, one per line, using the platform line
                        // separator.
                        StringBuilder sb = new StringBuilder()
                            .append(info.online != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                            .append(newline)
                            .append(getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)).append(newline)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                            .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for every item that goes through this path. The scroll
                    // position is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio246766.this.showDialog(2);
                    Audio246766.this.isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling each when the mode
     * is SHUFFLE. The service list is not reshuffled when hasSameOrder says it already matches the
     * local order, for example when both fields refer to the same shared instance. The mode name
     * is then stored under PLAYLIST_MODE, which getShuffleMode reads back with valueOf. The toast
     * shows only when message is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this already
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only changes the tint to activeColor. SEQUENTIAL, and any other value, also resets
     * the drawable before applying inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable. Both on-states end with activeColor and OFF ends with inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the local list, updates the
     * icon, and stores the name under REPEAT_MODE for getRepeatMode. Unlike the shuffle path, the
     * service receives it even when there is no local playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only when showPause is true and the service holds this activity's
        // playlist. Example: the service is playing another activity's list and showPause is true,
        // so the play button still shows here.
        boolean inPlaylistMode = showPause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inPlaylistMode)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inPlaylistMode)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * True for a non-null URL that differs from the last failed live-stream URL. While lastBadHtml
     * is null, any non-null URL counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks in order: external storage mounted, a playlist exists, the row index is valid, the
     * item is not a live stream, and for a ringtone the device has telephony. Each failed check
     * shows a long toast naming the sound type where relevant. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setItemAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On devices that need it, the app must be allowed to write system settings before a sound can
     * be set. OK opens the system screen for this package with request code 50. onActivityResult
     * then goes on to the storage-permission step with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev516013.app727475"));
                            startActivityForResult(intent, 50);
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
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Ignores null or empty text. The Toast is created on first use with empty text and then gets
     * its text replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * accent -1 means the primary colour of the toolbar theme attribute is used. If that attribute
     * is missing too, activeColor keeps its previous value. inactiveColor is the theme's secondary
     * colour derived from activeColor, or activeColor itself without a theme. Called with -1 from
     * onCreate and again with the swatch accent from onToolbarSwatchReady.
     */
    private void applyThemeColors(int accent) {
        if (accent != -1) {
            activeColor = accent;
        }
        else {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playIcon != null) {
            playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (playIcon != null) {
            playIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
    }

    /**
     * When the player connects, the service reference is stored, the seek bar is set up, and the
     * time starts blinking if playback is paused. If the service has no list or an empty one, it
     * gets ours. If our list matches the service's, the activity adopts the service's instance and
     * the adapter is pointed at it, so row state and service state share one object. Each handover
     * sets trackIndex to 0 and auto-start off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            setupSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist now_playing_playlist = audioService.getPlaylist();
                if (now_playing_playlist == null || now_playing_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(now_playing_playlist)) {
                    playlist = now_playing_playlist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(now_playing_playlist);
                    }
                }

                // Only a fresh creation, not a recreation from saved state, starts track 0
                // automatically once the service is available, and not while the service plays
                // this list.
                if (initialLoadPending) {
                    // As in refreshPlaylistView, && binds before ||. now_playing_playlist is the
                    // service's list as read before any handover above.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(now_playing_playlist))
                        playTrack(0);
                    initialLoadPending = false;
                }
            }

            // The indicator icons are redrawn from the stored preferences once the service is
            // there, because the service's modes may have changed while unbound.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache file before CacheStateTask
            // reads any records.
            cacheService.switchCache("Audio246766_cache.dat");

            // The list's cache records are then brought in line with the files and the player.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio246766.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops cacheSession.
            cacheSession = null;
        }
    };

    /**
     * Marks the row as current in the local list, then fetches the row through the adapter. It
     * does nothing more when there is no adapter, no item or no service. After handing the list to
     * the service, it sends the play action with TRACK_INDEX. The same intent is used to bind when
     * not yet bound; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = ((PlaylistAdapter) adapter).getItem(trackIndex);

        if (item != null && audioService != null) {
            // The service gets the list with trackIndex 0 and auto-start off. The TRACK_INDEX
            // extra on the play intent picks the track.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes setupSeekBar take the title from the service
            // again on its next run.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any value other than the three types throws
     * IllegalArgumentException; callers only pass those three.
     */
    private String getSoundTypeName(int soundType) {
        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; setItemAsSound checks this again.
            if (ringtoneEnabled) {
                if (hasTelephony())
                    menu.add(1, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);

            // Cache commands: downloads by the item's cache record, playback by the service's
            // state for this row.
            if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
                // Without a bound cache service, CacheItem.empty() is used as the record for this
                // row.
                CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.url) : CacheItem.empty();
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, trackIndex, 0, R.string.cache_menu_cancel_download);
                else if (cacheItem.downloaded)
                    menu.add(19, trackIndex, 0, R.string.cache_menu_remove_file);
                else {
                    menu.add(11, trackIndex, 0, R.string.cache_menu_download);
                    menu.add(12, trackIndex, 0, R.string.cache_menu_background_download);
                }
                menu.add(18, trackIndex, 0, R.string.cache_menu_reset_position);
            }
            // current is true only when the service holds this list and the row is its current
            // index; isCurrentPlaylistPlaying also guarantees audioService is non-null for the
            // calls below. Example: the current row is paused, so Resume and Stop are offered; any
            // other row gets Play only.
            boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex);
            if (current && audioService.isPlaying())
                menu.add(16, trackIndex, 0, R.string.cache_menu_pause);
            else if (current && audioService.isPaused())
                menu.add(15, trackIndex, 0, R.string.cache_menu_resume);
            else
                menu.add(14, trackIndex, 0, R.string.cache_menu_play);
            if (current && !audioService.isStopped())
                menu.add(17, trackIndex, 0, R.string.cache_menu_stop);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The row is stored in trackInfoItem before dialog 3 is shown, because
                            // onPrepareDialog for dialog 3 starts the fetch from that field.
                            audioItem.streamInfo.isLive();
                            trackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm follow the same two steps: settings-write
                    // permission first if missing, then storage permission. The request code stays
                    // the same through both steps.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if (listeningText.length() == 0)
                                    listeningText = getString(R.string.listening_to,
                                            AppIdentity.getAppTitle(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.streamInfo.isLive()) {
                            // With a bound service the download starts directly, with autoplay on.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service,
                            // and AudioCacheServiceReceiver later plays the row when the broadcast
                            // comes back with AUTOPLAY.
                            if (cacheService != null)
                                cacheService.download(audioItem.url, false, true);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.streamInfo.isLive()) {
                            // Same as the entry above, but with autoplay off, so a finished
                            // download is not played.
                            if (cacheService != null)
                                cacheService.download(audioItem.url, false, false);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound service; without one, the selection does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Removal works without a bound service too, by sending a DELETE
                            // intent with the item's URL.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.url);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // If the row is the one the service is playing, the player seeks to 0 and
                        // the cached progress is zeroed. Otherwise only the cached progress is
                        // zeroed, which needs a bound cache service. The adapter is refreshed only
                        // when something changed.
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playing) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrlAt(trackIndex), 0);
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrlAt(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Resume uses the same playTrack path as Play: the row is played again through
                    // the service.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and Stop act only when the service holds this list and the row is
                        // its current one, so a stale menu on another row sends nothing.
                        boolean playing = playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playing) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = playlist.matches(
                                audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playing) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if we can write settings and continue with file save
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending storage step resumes only when both pending values survived; a
                // dialog cancel in between has reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored name is read with OFF as the default. Enum.valueOf never returns null (an unknown
     * name throws IllegalArgumentException), so the fallback chain below runs only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when none is fully visible, in
     * this activity's own preferences. It also stores the list's playback state name and current
     * track. refreshPlaylistView scrolls back to listIndex. Nothing is written without a layout
     * manager.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, even when the service is paused or
     * stopped. Most service-dependent UI checks this first.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 (Build.VERSION_CODES.M) the check does not apply and the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
        // absent, as on a device without a phone radio.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else hasTelephony = true;

        return hasTelephony;
    }

    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * maps the playback state to the buttons, the seek bar and the blinking time, then redraws all
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for a missing
                    // or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    // Stopping the blink then forcing the view visible means a
                                    // blink that ended in its hidden phase never leaves the time
                                    // hidden.
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null)
                                blinkTask.start();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String nowPlaying = audioService.getTrackTitle();
                                setTrackTitle(nowPlaying);
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Stopped clears the title, except when it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev516013.app727475.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is also cleared when
                    // the service is stopped and the title is not already the no-track text, which
                    // matches how Stopped clears it.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev516013.app727475.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's current playlist, apply the
     * stored modes, merge the service's position into it and redraw. LOADED also saves the list
     * back. PLAYLIST_NOT_LOADED falls back to expanding, and ERROR with ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list, or its
                // list matches the old one, so the service follows the new list.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the list in static state; getCurrentPlaylist returns whatever
                // was set last.
                Playlist newList = Audio246766_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // mergePlaylists already hands the list to the service when one is bound; this
                    // repeats the handover under the isPlaying condition.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    setupSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio246766_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must hold a PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner as the refresh item's action view if the menu exists. Otherwise it records
     * the request, which onCreateOptionsMenu applies later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Enabled only while the service holds this list. With a loaded track, max is the duration,
     * position and times are filled in (-1 shows 0:00), and the progress loop starts if playing.
     * The user-drag listener is replaced on every call. Without a track, progress is reset to 0
     * and the time labels are left as they were.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is playing this list;
                        // programmatic setProgress calls also arrive here with fromUser false and
                        // are ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Each run flips the current-time view between visible and invisible; visible starts false, so
     * the first run hides it. Started when the service is paused, and stopped on Playing,
     * Preparing and Stopped, where the view is then forced visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        private boolean visible = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (visible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                visible = !visible;
            }
        }
    });

    private void setTrackTitle(String title) {
        // statusText keeps the text for onSaveInstanceState and for the no-track checks in the
        // receiver.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * One background pass over every row that lines up cache records with files and the player.
     * The activity reference must be set before execute(). The pass stops early when cancelled,
     * which onStop does. It returns whether any record changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheStateTask extends AsyncTask {
        Audio246766 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = ConnectionState.isKeepCacheEnabled();
                boolean allowAutoDownload = ConnectionState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is not on this list, every row is compared against
                    // AudioItem.empty().
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean currentTrackIsItem = item.isSameTrack(currentTrack);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only when keep-cache is enabled,
                                    // the URL is non-empty, and the file exists at the service's
                                    // path. Otherwise the flag is cleared. Example: keep-cache off
                                    // means every downloaded flag is cleared.
                                    if (!(keepCache && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists())) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record with auto-download on starts a background
                                // download for downloadable, non-live items. Any other record
                                // marked PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's current track.
                                if (allowAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLive())
                                        activity.cacheService.download(item.url, false, false);
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playing || !currentTrackIsItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's status is written on every pass (STREAMING,
                            // PLAYING or PAUSED from the service), so changed is set whenever that
                            // row is playing or paused.
                            if (playing && currentTrackIsItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player only the downloaded flags are checked, using the same
                    // keep-cache and file rule.
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        String itemUrl;
                        if (item != null) {
                            itemUrl = item.url;
                            if (activity.cacheService.contains(itemUrl) && activity.cacheService.getCacheItem(itemUrl).downloaded && !(keepCache && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getFilePath(itemUrl)).exists())) {
                                activity.cacheService.setDownloaded(itemUrl, false);
                                changed = true;
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            // Only broadcasts that carry AUTOPLAY true act. Their FROM_URI is looked up in this
            // playlist, and a URL that is not in it returns -1 and is ignored.
            if (playlist != null && intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false)) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and starts at the local current
                        // index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current state
                    // from preferences.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the
                    // new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the bar with its icon when enabled, or removed. The refresh
        // item is kept only for expandable lists, and a deferred spinner request is applied here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info task is cancelled so its callback has no task to report to; the
        // service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's current title (unless it is the no-track text),
                // plus the URL when showsUrl is true. Otherwise it uses the local current row
                // through getListeningText. If both give nothing, the app title is used.
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (listeningText.length() > 0)
                            listeningText = listeningText + " ";
                        listeningText = listeningText + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppIdentity.getAppTitle(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog;

        switch (dialogType) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case 2:
                // Each section is shown only when its text is non-empty; otherwise its heading,
                // divider and text are all hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    // Set artist - hide if it's empty
                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null)
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingTextView != null)
                            artistHeadingTextView.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Set album - hide if it's empty
                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null)
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingTextView != null)
                            albumHeadingTextView.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Set year - hide if it's empty
                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null)
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingTextView != null)
                            yearHeadingTextView.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Set shoutcast - hide if it's empty
                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null)
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingTextView != null)
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Set description - hide if it's empty
                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null)
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would have no height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingTextView != null)
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Without an item, for example after it was cleared, the progress dialog is
                // removed on the next main-loop pass instead of fetching.
                if (trackInfoItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoMissingRunnable(this));
                    }
                    break;
                }

                // Live streams fetch remote info unless this URL was the last one to fail, in
                // which case empty info is shown at once. Asset items read metadata from an asset
                // file descriptor, and other items go to OfflineTrackInfoTask by URL.
                if (trackInfoItem.streamInfo.isLive()) {
                    if (isDifferentFromLastHtml(trackInfoItem.url)) {
                        RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, trackInfoItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.url);
                    }
                    else {
                        showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = trackInfoItem.url;
                            String folder = playlist.folder;
                            // A non-empty folder prefixes the asset path. Example: folder "tracks"
                            // and URL "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !folder.equals(""))
                                assetPath = folder + "/" + assetPath;

                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // info is shown through the handler, so the progress dialog still
                            // closes.
                            AudioItem failedItem = trackInfoItem;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoFailedRunnable(this, failedItem));
                        }
                    }
                    else {
                        OfflineTrackInfoTask task = new OfflineTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.url);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is prepared.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem selectedItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(repeatModeResId);
                if (selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are stored on every pause, so a later creation
        // restores the list position.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable lists: an EXPANDED status expands again, a SAVED status reloads with
        // a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio246766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);  // 1 day
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read only while dialog 2 is showing. Otherwise the
                // previously restored value is kept and not written again.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The first bind goes to AudioService with a START action. bindRequested stops a second
        // bind while the connection is still on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev516013.app727475.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Runs before any connection arrives; with no service yet, it only disables the seek bar
        // until onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio246766_PlaylistManager.isExpanding(this))
            savePlaylist();

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Both flags are reset so the next onStart binds again; a bind still pending is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and its deferred request cleared, so a new start does not show a
        // stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio246766_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio246766_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so its child views stay reachable through
            // findViewById.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
            indicatorView.setOnClickListener(this);
        indicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
            indicatorView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needInfoReload = false;

        if (accentColor == -1)
            accentColor = AppIdentity.getAccentColor(this);

        if (savedInstanceState != null) {
            // needInfoReload is true if dialog 2 was showing or a fetch was in progress; it forces
            // a fresh playlist load below.
            needInfoReload = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                needInfoReload = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation may auto-start track 0.
        initialLoadPending = savedInstanceState == null;

        if (!Audio246766_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio246766_track_types, R.array.Audio246766_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // maxAge 0 forces a fresh load when track info must be restored; otherwise a saved
                // list up to one day old (86400000 ms) is accepted.
                long maxAge = showingTrackInfo || needInfoReload ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the track resource arrays with the
                // stored modes, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio246766/playlist_727475_516013_246766";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                        R.array.Audio246766_track_files, R.array.Audio246766_track_titles,
                        R.array.Audio246766_track_descriptions, R.array.Audio246766_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is loading or expanding. Expandability is recomputed only on a fresh
            // start; otherwise it comes from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio246766_track_types, R.array.Audio246766_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio246766_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Carries the service's state into a newly loaded list, then hands that list to the service.
     * If the service's list differs from the field but matches the new one, the current index is
     * taken from the service. A service whose list matches neither returns early with no handover.
     * The service's playback state is copied in as well.
     */
    private void mergePlaylists(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.reset();

                if (!playerPlaylist.isEqualTo(this.playlist)) {
                    if (!playerPlaylist.matches(playlist)) {
                        return;
                    }

                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is kept only when it points at the service's current
                    // item. Otherwise the new list is searched for that item, first by the item
                    // itself and then by its URL. Example: the current item's URL is at row 3 of
                    // the new list, so row 3 becomes current.
                    if (index == -1 || !AudioItem.isSameTrack(
                            playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Creates the PlaylistAdapter the first time, with this activity as its listeners; after that
     * it only swaps the list. It then scrolls to the stored listIndex and may auto-start track 0
     * on a fresh creation.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio246766);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisible);
            }

            if (initialLoadPending) {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // && binds tighter than ||. Track 0 starts when the service is stopped, or
                    // when it is paused on a different playlist. It does not start when the
                    // service is preparing or playing.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                        playTrack(0);

                    initialLoadPending = false;
                }
            }
        }
    }

    /**
     * The list is set in the manager's static state before the SAVE intent starts, because the
     * service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.SAVE", null,
                this, Audio246766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246766_playlist.json");
        Audio246766_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a new list carrying the storage key and the stored modes. The
     * resource arrays are sent for the manager to expand, with a save afterwards. The result comes
     * back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio246766_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio246766/playlist_727475_516013_246766";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio246766_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246766_track_files);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246766_track_titles);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246766_track_descriptions);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246766_track_types);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246766_playlist.json");
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    final class TrackInfoCallback implements TrackInfoListener {
        Audio246766 activity;
        AudioItem trackInfoItem;

        public TrackInfoCallback(Audio246766 act, AudioItem item) {
            activity = act;
            trackInfoItem = item;
        }

        /**
         * Invalid info, or a result code of 400 or more, shows the dialog with empty info; the
         * fetch always ends in showTrackInfo, so the progress dialog closes.
         */
        public final void onTrackInfo(TrackInfo info) {
            activity.trackInfoTask = null;

            if (info != null && info.isValid()) {
                if (info.getResultCode() >= 400)
                    activity.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                else {
                    TrackInfo2 trackInfo2 = info.toTrackInfo2();
                    activity.showTrackInfo(trackInfoItem, trackInfo2);
                }
            }
            else
                activity.showTrackInfo(trackInfoItem, TrackInfo2.empty());
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the info dialog with empty info for the failed
     * item.
     */
    final class TrackInfoFailedRunnable implements Runnable {
        AudioItem item;
        Audio246766 activity;

        public TrackInfoFailedRunnable(Audio246766 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared without an item; removes the progress dialog.
     */
    final class TrackInfoMissingRunnable implements Runnable {
        Audio246766 activity;

        public TrackInfoMissingRunnable(Audio246766 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    final class RemoteTrackInfoCallback implements RemoteTrackInfoTask.Listener {
        Audio246766 activity;
        AudioItem item;

        public RemoteTrackInfoCallback(Audio246766 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onTrackInfoLoaded(TrackInfo2 info) {
            activity.trackInfoTask = null;

            activity.showTrackInfo(item, info);
        }

        /**
         * Records the URL only for codes -1 and -3, so the next info request for the same live
         * stream skips the remote fetch.
         */
        public final void onLoadError(String url, int code) {
            if (code == -1 || code == -3)
                activity.lastBadHtml = url;
        }
    }
}
