/*
 * Shows one audio playlist and drives playback through a bound AudioService, with downloads
 * handled by a bound AudioCacheService. The playlist is built straight from resource arrays, or,
 * when those arrays describe an expandable list, loaded or expanded in the background by
 * Audio246768_PlaylistManager, which passes the result back through a static slot and a broadcast.
 * Service events arrive as broadcasts in AudioServiceReceiver, and a one-second runnable moves the
 * seek bar. The seek bar, title, play/pause buttons and blinking time follow the service only
 * while the service holds a playlist matching this one. onStart binds both services and registers
 * the receivers, and onStop saves an expandable list, unbinds and unregisters. A per-row context
 * menu sets sounds after write-settings and storage permission checks, shares, shows track info
 * dialogs and sends cache commands.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio246768 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
	 * ensureStoragePermission and onRequestPermissionsResult, each mapped to one RingtoneManager
	 * sound type; 50 marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_FOR_ALARM = 3;
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * The first three keys go to this activity's private preferences in savePlayerState, and
	 * refreshList reads KEY_LIST_INDEX back to restore the scroll position; the track-info, status
	 * and flag keys further down go into the instance-state Bundle.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYBACK_STATE = "playerState";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * These two keys hold enum names in the shared preferences file used by loadRepeatMode and
	 * loadShuffleMode, so the chosen modes outlive the activity.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Together these carry one set-as-sound request through the confirm dialog, the system
	 * permission prompt and the write-settings screen; -1 means nothing is pending, and each
	 * finishing or refusing path sets both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColors, which onCreate calls before any control
	 * is shown; secondaryColor tints the shuffle and repeat indicators while they are inactive.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart and playTrack do
	 * not start a second bind while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; shareMenuEnabled alone controls the share item of the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the visibility the blinker applies on its next tick; each tick applies it and then
	 * inverts it.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	/**
	 * Connection to the playback service; the connect callback reconciles the service's playlist
	 * with this activity's before the indicators are refreshed.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder carries a reference to the service object itself, so the activity calls
			// the service's methods directly instead of going through intents.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The seek bar is updated before reconciling playlists so it shows the service's
			// current track and position as soon as the connection exists; a paused service then
			// starts the blinking time.
			updateSeekBar();
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// An empty service gets this playlist with autostart off; a service already holding a
			// matching list keeps its own instance, which this activity adopts so both share one
			// object with its current index and state; a service on a different list is left
			// alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					// After this line the local playlist and the adapter point at the service's
					// object, so index changes made by the service show up in the list rows
					// without copying.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// initialLoad is true only after a fresh onCreate with no saved state. It is
				// cleared right after the first track is selected, so rotation or rebinding never
				// restarts playback from track 0. As in refreshList, playback of this list is left
				// alone.
				if(initialLoad) {
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist))) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	/**
	 * Connection to the cache service; once connected it selects this activity's cache file and
	 * starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The cache file name is specific to this activity, so the cache records read by the
			// sync task and the context menu belong to this playlist.
			audioCacheService.switchCache("Audio246768_cache.dat");
			// Brings the cache states of this list in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both service references from this field on its
			// background thread.
			cacheSyncTask.activity = Audio246768.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * The list shown in the RecyclerView; it is replaced by manager broadcasts and may be the same
	 * object as the service's playlist after onServiceConnected adopts it.
	 */
	private Playlist playlist;
	private CacheHolder cacheHolder;
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Each tick flips the current-time view between visible and invisible. Starting with
	 * blinkVisible false, the first tick hides the view and sets the flag true, so the second tick
	 * shows it again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * -1 means the accent color has not been read yet; onCreate fills it from AppIdentity, and
	 * share texts pass it when building the app title.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Last text passed to setTitle, kept even when the title view is missing; it is saved in the
	 * instance state and compared with the no-track string when playback stops.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity on the main thread, so runnables posted here from track-info
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service's position into the seek bar and time text, then reposts itself after
	 * 1000 ms only while the service is playing, so pausing or stopping ends the loop until
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the time text then reads 0:00 while
				// the seek bar is handed -1, which the widget clamps to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int screenRotation = -1;
	/**
	 * True when the track types and files describe a list that Audio246768_PlaylistManager must
	 * load or expand; it selects the load path in onCreate, the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only by a fresh onCreate; whichever of refreshList or onServiceConnected first sees both
	 * the playlist and the service decides on auto-play and clears it.
	 */
	private boolean initialLoad;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item that hosts the progress spinner; null before the menu exists or when
	 * the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the spinner made before the menu was built; onCreateOptionsMenu
	 * honours it and showRefreshAction clears it once the spinner is attached.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private static boolean initialized = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio246768_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The settings screen's result code is not used; write permission is checked again, and if
	 * granted the saved request continues with the storage step, otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				// permission granted, do what we came here for
				if(pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				// permission denied, don't keep retrying
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound, after write settings are allowed. The request is stored
	 * first so the dialog and permission callbacks can read it. Without storage permission the
	 * system prompt is shown, preceded by an explanation dialog when Android asks for one, and the
	 * answer arrives in onRequestPermissionsResult. With permission, the code picks the sound
	 * type, e.g. code 2 on item 4 calls setAsSound(4, TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission(int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system prompt is only requested after the user confirms
			// the explanation; declining or cancelling drops the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes this listener to both buttons, so the button is
						// told apart by which; any answer other than positive clears the pending
						// request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio246768.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The request code passed here comes back unchanged in onRequestPermissionsResult,
				// which picks the sound type from it.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// A code outside 1 to 3 matches no case, so nothing is set, but the pending request is
			// still cleared below.
			switch(requestCode) {
				case REQUEST_STORAGE_FOR_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_FOR_NOTIFICATION:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_FOR_ALARM:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Below API 23 there is no separate write-settings permission, so the check passes without
	 * asking the system.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Records the request, then asks the user to open the system screen where this app may be
	 * allowed to modify system settings; the return is handled in onActivityResult under
	 * REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void showWriteSettingsDialog(int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly at this app's
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev516013.app727475"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Asks Audio246768_PlaylistManager to rebuild the list from the resource arrays. The empty
	 * playlist carrying the storage key, stored modes and owner class is placed in the manager's
	 * static slot before the service starts, so the manager finds it when the intent arrives. The
	 * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio246768_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio246768/playlist_727475_516013_246768";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio246768_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246768_track_files);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246768_track_titles);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246768_track_descriptions);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246768_track_types);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246768_playlist.json");
		// Asks the manager to write the expanded list to the JSON file itself, which is why the
		// PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays on the refresh item until PLAYLIST_EXPANDED, an expanding error or
		// onStop hides it.
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis; the
	 * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.LOAD", null, this, Audio246768_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246768_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds the share sentence for one item: the title, optional details in parentheses, and the
	 * URL when the item shows it; without a title only the URL is used, and a null item gives an
	 * empty text. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		String audioTitle = "";
		String artist = "";
		String album = "";
		String year = "";
		if (item != null) {
			audioTitle = item.title;
			if(audioTitle != null && audioTitle.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details keep the order artist, album, year and are joined by commas. Example:
				// title "Song", artist "A", album "B" and no year gives "Song (A, B)"; with only
				// an album it gives "Song (B)".
				if(hasArtist || hasAlbum || hasYear) {
					audioTitle += " ("; // we know there's a title if we get here
					if(hasArtist) {
						audioTitle += artist;
						if(hasAlbum) {
							audioTitle += ", " + album;
						}
						if(hasYear) {
							audioTitle += ", " + year;
						}
					} else if(hasAlbum) {
						audioTitle += album;
						if(hasYear) {
							audioTitle += ", " + year;
						}
					} else if(hasYear) {
						audioTitle += year;
					}
					audioTitle += ")"; // we opened this if we're here
				}
				result = audioTitle;
				// The URL is appended after a space only for items that report showsUrl.
				if(item.showsUrl()) {
					if(result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				// With an empty or null title the text falls back to the URL, and stays empty if
				// that is empty too.
				String url = item.url;
				if(url != null && url.length() > 0) {
					result = item.url;
				}
			}
		}
		// Even an empty result still yields the listening_to template, so callers get a non-null
		// string.
		return getString(R.string.listening_to, result);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets a playlist item as ringtone, notification sound or alarm sound.
	 * @param itemIndex Item index in the playlist.
	 * @param type Sound type. Must be one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
	 *             or TYPE_ALARM.
	 */
	private void setAsSound(int itemIndex, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index with an item, a
		// non-live stream, and for ringtones a phone radio; each failure shows its own toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				// An out-of-range index leaves item null, which reports the same error as a
				// missing item.
				if(playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if(item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if(item.streamInfo.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService does the work with the item, the playlist's asset folder
					// and the type; its outcome is broadcast as RINGTONE_SET or ERROR.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; every caller in this class
	 * passes one of those three, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Marks the row current in the local playlist, then, if the adapter has that row and the
	 * service is connected, hands the playlist to the service and sends its play action with the
	 * row index. Nothing is sent when the service reference is null.
	 */
	private void playTrack(int itemIndex) {

		if(playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The index is looked up through the adapter, so it must be a row position of the list
		// being shown.
		AudioItem item = adapter == null ? null : adapter.getItem(itemIndex);
		if(item != null && audioService != null) {
			// The service gets this playlist with trackIndex 0 and autostart off before the play
			// intent, so TRACK_INDEX picks the row within this list.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", itemIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar take the new title from
			// the service.
			titleView = null;
			// When the connection is gone the play intent is reused to bind again, and
			// onServiceConnected then updates the seek bar; otherwise it is updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Zeroes the seek bar and time text, looking the bar up if onStop dropped it; used when the
	 * service reports Stopped.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call because onStop drops the reference. It is enabled
	 * only while the service plays this playlist; then max, position, total time, title and
	 * play/pause buttons are taken from the service, and the progress loop is started if it is
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// A missing service or one playing another list leaves the bar disabled, so drags
			// cannot seek a foreign track.
			if(audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max and progress use the service's duration and position directly, so both
					// share the same unit and TimeFormatter formats either for display.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view is unresolved,
					// which happens after playTrack or onStop clear it; setTitle resolves it
					// again.
					if(titleView == null) {
						setTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// The first update is posted after one second; progressUpdater then keeps
					// itself going while playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this list; the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Called only in the branch where the service plays this playlist; the buttons
				// recheck that through isPlayingPlaylist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Called from onPause and before a manual refresh. Stores the first fully visible row, and
	 * with a playlist its playback state name and current index, in this activity's private
	 * preferences.
	 */
	private void savePlayerState() {
		if(layoutManager != null) {
			int firstPositionVisible =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, e.g. an empty list, and is
			// stored as 0 so refreshList scrolls to the top.
			if(firstPositionVisible == RecyclerView.NO_POSITION) {
				firstPositionVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstPositionVisible);
					if(playlist != null) {
						editor.putString(KEY_PLAYBACK_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before the activity
					// goes further into the background.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist that matches this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Resolves the time view lazily; text is dropped silently while the layout has no such view.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops only when the view is known, and forces it visible so blinking cannot leave it hidden
	 * mid-cycle.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A call with a String argument resolves to this overload rather than the activity's
	 * CharSequence setTitle, so it changes the track title view and statusText, not the window
	 * title.
	 */
	private void setTitle(String text) {
		statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The first call creates the adapter with this activity as both click and context-menu
	 * listener; later calls only give the existing adapter the current playlist. It then scrolls
	 * to the saved row and may start the first track.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this,
								this, this,
								playlist,
								R.layout.audio_list_row_audio246768));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The row stored by savePlayerState is restored here, so rotation or a reload keeps
			// the user's place in the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Same rule as onServiceConnected: a stopped service, or one paused on another list,
			// starts track 0; a service playing anything, or paused on this list, is left alone.
			// initialLoad is then cleared so it happens at most once.
			if(initialLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * False without the cache service or for a null or empty URL; otherwise checks whether the
	 * file the cache service maps the URL to exists on disk.
	 */
	private boolean isCachedFileExisting(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
	 * a list equal to the current local one, only the state is copied; if its list does not match
	 * the new one, the method returns and the service is untouched. Otherwise the service's
	 * current item is located in the new list. A service without a playlist gets the new one
	 * directly.
	 */
	private void restorePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.reset();
				// An equal list needs no index search because the current index is already the
				// service's.
				if(!servicePlaylist.isEqualTo(playlist)) {
					// The service is playing some other list, so it keeps that list and the new
					// one is not handed over.
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when the item there is the service's current
					// track; otherwise the track is searched by item, then by URL. Example:
					// service at index 3 while the track now sits at 5 in the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// find the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the adapter and the play/pause buttons show the
				// new list as playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			// trackIndex is reset with the handover, as everywhere else a playlist is given to the
			// service.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Inflates the music controls, wires the buttons and list, restores saved dialog and menu
	 * state, then builds or requests the playlist; playback itself waits for the service bind in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio246768_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A stub that inflates nothing is hidden so an empty area does not take space.
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The activity is the single click listener for all control buttons and dispatches on the
		// view id in onClick.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; unlike the buttons it is used without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppIdentity.getAccentColor(this);
		}

		boolean haveGettingTrackInfoItem = false;
		// Restores the info dialog fields, any lookup that was in progress, the status text and
		// the refresh flags; haveGettingTrackInfoItem records an unfinished lookup for the load
		// decision below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastStatusHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if(gettingTrackInfoItem != null) {
				haveGettingTrackInfoItem = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) {
				setTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction =
					savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Only a fresh start, with no saved state, may auto-play track 0.
		initialLoad = savedInstanceState == null;

		// While the manager is idle, an expandable playlist is loaded in the
		// background and the list fills in on PLAYLIST_LOADED. A fixed playlist is built straight
		// from the resource arrays.
		if(!Audio246768_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio246768_track_types,
					R.array.Audio246768_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 24 × 3600 × 1000 = 86,400,000 ms, one day, is the oldest saved file accepted; 0
				// is passed instead when the info dialog was showing or an info lookup was
				// running.
				long maxAgeMillis = 24 * 3600 * 1000;
				if(showingTrackInfo || haveGettingTrackInfoItem) {
					maxAgeMillis = 0;
				}
				startPlaylistLoad(maxAgeMillis);
			} else {
				// Without expansion the tracks come from four parallel resource arrays, and the
				// modes from preferences, so the list is ready at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio246768/playlist_727475_516013_246768";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.withTracks(
								this,
								R.array.Audio246768_track_files,
								R.array.Audio246768_track_titles,
								R.array.Audio246768_track_descriptions,
								R.array.Audio246768_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its result arrives later by broadcast; the flags are only
			// recomputed on a fresh start, since saved state already restored them.
			if(savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio246768_track_types,
								R.array.Audio246768_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner, or defers it until the menu exists.
			if (Audio246768_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, bannerLayout);

		// The display rotation at creation is recorded in screenRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			screenRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * With -1 the primary color comes from the toolbar theme attribute; any other value is used as
	 * given, so opaque white, which is also -1, selects the theme path. Play, pause, previous,
	 * next, title and times get the primary color; shuffle and repeat start with the secondary
	 * one.
	 */
	private void applyToolbarColors(int color) {
		int theme = -1;
		if(color == -1) {
			theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, theme));
			}
		} else {
			primaryColor = color;
		}
		// Without a toolbar theme attribute the secondary color stays equal to the primary one.
		secondaryColor = primaryColor;
		theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, theme), primaryColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with the tint.
		ImageView image = (ImageView) findViewById(R.id.play);
		if(image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if(image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if(view != null) {
			view.setTextColor(primaryColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if(view != null) {
			view.setTextColor(primaryColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if(image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if(image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if(view != null) {
			view.setTextColor(primaryColor);
		}
	}

	/**
	 * Called by the base activity once the toolbar colors are known; a primary color other than -1
	 * paints the controls background, and the accent, or the theme when it is -1, tints the
	 * controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if(primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binds both services and registers the four receivers; the null checks keep a second onStart
	 * without onStop from registering twice. The seek bar is refreshed at the end, which leaves it
	 * disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding keeps a second bind from starting while one is pending. onStop unbinds
		// and clears it.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev516013.app727475.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection triggers the cache sync task in onServiceConnected.
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if(audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Called before the service connects, this disables the seek bar; onServiceConnected
		// updates it again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, stops the cache sync, unbinds both services, unregisters every
	 * receiver and drops cached views so onStart starts clean.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved before the activity goes out of view, unless the manager
		// is saving or expanding.
		if(playlistExpandable && !Audio246768_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The running sync task is cancelled, so it stops between rows and its onPostExecute does
		// nothing.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A pending bind is undone too, because bindService was already called; clearing both
		// flags lets the next onStart bind again.
		if(serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These views are looked up again on next use, and the spinner goes off because the
		// manager's broadcasts can no longer reach this activity.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * On return from the background, an expandable list is brought up to date from the manager's
	 * stored status: EXPANDED expands again, SAVED reloads a file up to one day old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio246768_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Storing the scroll position here means it is saved even when the activity is later killed
	 * without onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlayerState();
		retainingConfig = false;
	}

	/**
	 * Saves the info dialog content, the lookup in progress and the menu flags so onCreate can
	 * rebuild them after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(gettingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastStatusHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is only read while the dialog is up; otherwise no key is written and
		// onCreate reads the default 0.
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any track info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Click handler for buttons
	 * @param view The button clicked
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int itemId = view.getId();
			if(itemId == R.id.play){
				// Play gives the service this playlist and plays its current index, or 0 without a
				// playlist.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play intent also carries player type 0, as in the bind intent from
					// onStart.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			}else if(itemId == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}else if(itemId == R.id.stop){
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}else if(itemId == R.id.prev){
				// When the service plays this list it moves to the previous track; otherwise only
				// the local current row moves and the rows redraw, without starting playback; next
				// works the same way.
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(itemId == R.id.next){
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(itemId == R.id.indicator_shuffle){
				// The toggle reads the stored mode, not the playlist's field, so it flips whatever
				// was last saved; any value other than SEQUENTIAL turns shuffle off.
				Playlist.ShuffleMode mode = loadShuffleMode();
				switch(mode) {
					case SEQUENTIAL:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
					case SHUFFLE:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if(itemId == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode) {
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
	}

	/**
	 * One Toast is reused so quick taps replace the message instead of queueing several toasts;
	 * null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the local list, shuffling it when SHUFFLE, then on the service's list,
	 * updates the indicator, stores the mode and shows the message if one is given; menu
	 * selections pass null and stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the new mode too. It is reshuffled only when there is no
		// local playlist or hasSameOrder reports a different list.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		// The mode name is stored in the shared preferences file read by loadShuffleMode, so new
		// playlists and the next session start with it.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on is shown by the primary tint; SEQUENTIAL or any other value shows the shuffle
	 * icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; only without preferences does it fall
	 * back to the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			result =
					Playlist.ShuffleMode.valueOf(
							prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			} else if(audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
	 * primary tint; OFF and any other value use the plain icon in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					// This setColorFilter replaces the theme color filter set on the line above,
					// so ALL_TRACKS ends up tinted with the primary color.
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as loadShuffleMode: the stored name with OFF as default, and the playlist,
	 * service or OFF only when no preferences are available.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			result =
					Playlist.RepeatMode.valueOf(
							prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if(result == null) {
			if(playlist != null) {
				result = playlist.repeatMode;
			} else if(audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * The service gets the mode first so the track in progress follows it; the local list,
	 * indicator and stored preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so it must check which button was pressed;
	 * back or a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only a reported phone type of
	 * PHONE_TYPE_NONE blocks ringtone setting.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Updates the ImageButtons used to play and pause. The pause button is shown only if
	 * isPlaying is true and this activity's playlist is the one being played, as determined
	 * by isPlayingPlaylist(); otherwise the play button is shown.
	 * @param isPlaying True if the current track is being played.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Share is forced into the action bar with its icon when enabled, or removed; the refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is attached now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeping refreshItem lets showRefreshAction attach the spinner later; with the item
		// removed the field is cleared so no spinner is attached.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Places the current list in the manager's static slot before starting the SAVE action, as
	 * expandPlaylist does, so the manager writes this exact object to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.SAVE", null, this, Audio246768_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246768_playlist.json");
		Audio246768_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item yet the request is only recorded, and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build does not show a stale spinner.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handles options menu selections.
	 * @param item Selected item
	 * @return True if consumed here
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int menuItemId = item.getItemId();
		switch(menuItemId){
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the expanded list arrives.
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share: {
				String text = "";
				// The service's title is used unless it is empty or the no-track placeholder, with
				// the current item's URL added when it shows URLs; without a loaded track the
				// local current item is used, and the app title is the last fallback.
				if(audioService != null && audioService.hasTrack()) {
					String serviceTitle = audioService.getTrackTitle();
					if(serviceTitle != null && serviceTitle.length() > 0
							&& !serviceTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, serviceTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.showsUrl()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(text.length() == 0) {
					text = getString(R.string.listening_to, AppIdentity.getAppTitle(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				consumed = true;
				break;
			}
			// The shuffle items leave consumed false, so the base class handler also sees them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items act and are consumed only when a playlist exists; otherwise they pass
			// to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			// This item only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Each time the menu opens, the sub-menu entries matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if(modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			if(modeMenu != null) {
				boolean sequential = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem item = modeMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if(modeMenuItem != null) {
			SubMenu repeatMenu = modeMenuItem.getSubMenu();
			if(repeatMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatMenu.findItem(repeatId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. A
	 * download asked for with AUTOPLAY plays its row as a tap would.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(playlist != null && intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false)) {
				// The download's source URL is matched against the playlist; -1 means it is not in
				// this list and nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI"));
				if(index != -1) {
					playTrack(index);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded playlist is taken from the static slot,
	 * given the stored modes, reconciled with the service and shown; a missing saved list starts
	 * expansion, and an expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old local list: the service follows the new list only if it was empty or already
				// on this list.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager leaves its result in the static slot; a null slot leaves the current
				// list in place.
				Playlist pendingPlaylist = Audio246768_PlaylistManager.getCurrentPlaylist();
				if(pendingPlaylist != null) {
					playlist = pendingPlaylist;
					// The stored modes override whatever modes the file held, so user choices win
					// over the saved list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// restorePlaylist runs before the list is shown so the current index and state
					// it copies appear in the rows.
					restorePlaylist(playlist);

					refreshList();
					refreshIndicators();
					// After a load the playlist is saved again, and onStop skips its own save
					// while this one runs.
					savePlaylist();
					// The service is given the new list after restorePlaylist, so even a service
					// whose list no longer matched the new one follows it if it was on the old
					// local list.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved list the manager is asked to expand from the resources,
				// and the spinner starts.
				expandPlaylist();
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist pendingPlaylist = Audio246768_PlaylistManager.getCurrentPlaylist();
				if(pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylist(playlist);

					refreshList();
					refreshIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// The spinner goes off even when the slot was empty.
				hideRefreshAction();
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; statuses
					// other than ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Both indicators follow the stored modes, not the playlist fields.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Turns playback service broadcasts into UI changes; every action is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter keeps another list's playback from moving this screen's seek bar or
			// title.
			if(isPlayingPlaylist()) {
				if ("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(action)) {
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(
									intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE"));
					intent.getIntExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					switch(state) {
						case Stopped:
							// Stopped zeroes the bar, shows Play, stops blinking and clears the
							// title unless it is the no-track text.
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if(statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
							break;
						// Paused shows Play and blinks the time; the seek bar keeps its position.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// Preparing takes the new track's title, shows Pause and zeroes the time
						// while the track loads.
						case Preparing:
							if (audioService != null) {
								setTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Playing runs updateSeekBar, which sets the duration and starts the
						// progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
					}

					// Rows are redrawn after each state change so the playing, paused or stopped
					// mark moves with the track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev516013.app727475.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows the no-track string; a non-empty one while stopped
					// clears the title unless it already shows that string.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.NOW_PLAYING_TEXT");
					if(nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// while stopped, the title is cleared as on Stopped
								nowPlayingText = "";
							}
						}
					}
					setTitle(nowPlayingText);
				} else if ("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing
				} else if ("com.mivorio.dev516013.app727475.broadcast.ERROR".equals(action)) {
					// The service's error message replaces the title; a missing message leaves the
					// title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Negative indices, such as a row with no adapter position, are ignored; others play the
	 * tapped row.
	 */
	@Override
	public void onTrackClick(int clickedIndex) {
		if(clickedIndex >= 0) {
			playTrack(clickedIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * State of the track info dialog; saved in onSaveInstanceState and restored in onCreate so a
	 * recreated dialog shows the same content and scroll offset.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; set before showing the progress dialog, which starts
	 * the lookup in onPrepareDialog, and cleared when results or errors arrive.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup, kept so cancelling the progress dialog or onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose remote lookup failed with code -1 or -3; volatile so a
	 * write made on another thread is seen on the main thread.
	 */
	volatile String lastStatusHtml;

	/**
	 * True for a non-null URL that differs from lastStatusHtml. Example: after a failed lookup
	 * stored "u1", an item with URL "u1" gives false and no remote fetch is made.
	 */
	private boolean isNewStatusHtml(String statusHtml) {
		return statusHtml != null && !statusHtml.equals(lastStatusHtml);
	}

	/**
	 * Fills the dialog fields for a live stream. The title gets the stream description below a
	 * blank line when there is one. The fourth section gets five lines: online or offline status,
	 * current and unique listeners, peak listeners, max listeners and bitrate. Artist, album and
	 * year are emptied so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// TrackInfo2.empty() is checked by identity, so only that shared instance counts as empty,
		// along with null.
		if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// The platform line separator is used twice, leaving one blank line between title and
			// description.
			if (trackInfo.getDescription().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero online value selects the online text; every other line is a formatted
			// resource string filled from the info fields.
			trackInfoShoutcast = trackInfo.online != 0 ?
					getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast += newline;
			trackInfoShoutcast +=
					getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners);
			trackInfoShoutcast += newline;
			trackInfoShoutcast +=
					getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners);
			trackInfoShoutcast += newline;
			trackInfoShoutcast +=
					getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners);
			trackInfoShoutcast += newline;
			trackInfoShoutcast +=
					getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
		}
		// Live streams carry no artist, album or year, so those sections are hidden in
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void clearTrackInfoTask() { trackInfoTask = null; }
	private void clearTrackInfoItem() { gettingTrackInfoItem = null; }
	private void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Clears the lookup fields at once, then posts the dialog work to the main-thread handler: the
	 * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
	 * is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			// Posting keeps dialog calls on the main thread when the listener is called from
			// elsewhere.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatusHtml(item.url);
				}
			});
		}
	}

	/**
	 * The inner listener and runnable classes pass 2 and 3 as literal numbers to showDialog and
	 * removeDialog, so these values must stay in step with those calls.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Managed dialogs are created once per id and reused; their content is set each time they
	 * show, in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset; closing the dialog either way clears
				// showingTrackInfo so it is not reopened after recreation.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The progress dialog is indeterminate, since lookups report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// creates a fresh one; with no task running the cancel has no further effect.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * For the info dialog, fills the title and shows each further section only when its text is
	 * non-empty. For the progress dialog, starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					final ScrollView scrollView;
					TextView textView;
					View headingView;
					View line;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist, album, year, the fourth section and description follow one pattern:
					// heading, divider and text are all shown with the text, or all hidden.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView
												.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Every display of the progress dialog starts a lookup for gettingTrackInfoItem;
			// results end in showDialog(2) and errors in a toast.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					// A live stream whose URL has not failed before is looked up remotely;
					// otherwise the empty info shows only the title, since the lookup for that URL
					// already failed.
					if (item.streamInfo.isLive()) {
						// Live streams are fetched remotely only when the url differs from
						// lastStatusHtml. Otherwise the dialog opens with TrackInfo2.empty(), which
						// shows only the title.
						if (isNewStatusHtml(item.url)) {
							gettingTrackInfoItem = item;
							RemoteTrackInfoTask.Listener listener = new RemoteTrackInfoListener(this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						// Stored tracks are read locally: assets through an AssetInfoTask on an
						// asset file descriptor, anything else through an OfflineTrackInfoTask on
						// the URL.
						gettingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoLoadListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								// A non-empty playlist folder prefixes the asset path. Example:
								// folder "audio" and URL "a.mp3" open "audio/a.mp3".
								String url = item.url;
								String folder = playlist.folder;
								if(folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								task.execute(getAssets().openFd(url));
							} catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							// The task receives the item's URL as its only argument.
							OfflineTrackInfoTask task = new OfflineTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// Without an item to look up, the progress dialog is removed and an error
					// toast is shown.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Received info goes to the owner for display. In onLoadError, only codes -3 and -1 store the
	 * url, so it is not looked up again. Other codes are ignored.
	 */
	final class RemoteTrackInfoListener implements RemoteTrackInfoTask.Listener {
		RemoteTrackInfoListener(Audio246768 audio246768, AudioItem item) {
			super();
			owner = audio246768;
			this.item = item;
		}
		@Override
		public final void onTrackInfoLoaded(TrackInfo2 info) {
			owner.showTrackInfo(item, info);
		}
		
		@Override
		public final void onLoadError(String url, int statusCode) {
			switch(statusCode) {
			case -3:
			case -1:
				owner.lastStatusHtml = url;
				break;
			default:
				break;
			}
		}
		
		final AudioItem item;
		final Audio246768 owner;
	}

	/**
	 * Receives local tag data for one item, removes the progress dialog and fills the dialog
	 * fields from it, or empties artist, album and year when info is null, then shows the info
	 * dialog from the top.
	 */
	final class TrackInfoLoadListener implements TrackInfoListener {
		@Override
		public final void onTrackInfo(TrackInfo info) {
			owner.removeDialog(3);
			owner.clearTrackInfoTask();
			owner.trackInfoTitle = item.title;
			if(info == null) {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			} else {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.clearTrackInfoItem();
			owner.showDialog(2);
		}
		
		TrackInfoLoadListener(Audio246768 audio246768, AudioItem item) {
			super();
			owner = audio246768;
			this.item = item;
		}
		
		final AudioItem item;
		final Audio246768 owner;
	}

	/**
	 * Fallback used when an asset cannot be opened: shows the info dialog with only the item's
	 * title and description.
	 */
	final class ShowTrackInfoRunnable implements Runnable {
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfoTask();
			owner.clearTrackInfoItem();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.resetTrackInfoScroll();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
		
		ShowTrackInfoRunnable(Audio246768 audio246768, AudioItem item) {
			super();
			owner = audio246768;
			this.item = item;
		}
		
		final AudioItem item;
		final Audio246768 owner;
	}

	/**
	 * Used when no item is set for a lookup: removes the progress dialog and shows a toast.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		TrackInfoErrorRunnable(Audio246768 audio246768) {
			super();
			owner = audio246768;
		}
		
		final Audio246768 owner;
	}

	/**
	 * The item index comes from pendingItemIndex, stored by ensureStoragePermission; a denial, or
	 * an empty result array from an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_FOR_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every request code, including those passed on to the
		// base class.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Each entry's group id names the command and its item id carries the row index, which
	 * onContextItemSelected reads back. Groups: FIRST ringtone, +1 notification, +2 alarm, +3
	 * share, +5 track info, +10 download, +11 background download, +12 cancel download, +13 play,
	 * +14 resume, +15 pause, +16 stop, +17 reset position, +18 remove file.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int clickedIndex) {
		if(playlist != null && playlist.isValidIndex(clickedIndex)) {
			AudioItem item = playlist.getItem(clickedIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is added only when the row has an item; a missing item
				// gives a generic header.
				menu.add(Menu.FIRST + 5, clickedIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, matching the check in setAsSound.
			if(ringtoneEnabled && hasPhoneRadio()) {
				menu.add(Menu.FIRST, clickedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(Menu.FIRST + 1, clickedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(Menu.FIRST + 2, clickedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(Menu.FIRST + 3, clickedIndex, 0, R.string.audio_context_menu_share);
			}
			// Cache commands: downloads by the item's cache record, playback by the service's state
			// for this row.
			if(item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
				// Without the cache service an empty cache record is used, which offers the two
				// download entries; a downloading row offers cancel, a downloaded one remove.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
				if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(Menu.FIRST + 12, clickedIndex, 0, R.string.cache_menu_cancel_download);
				} else if(cacheItem.downloaded) {
					menu.add(Menu.FIRST + 18, clickedIndex, 0, R.string.cache_menu_remove_file);
				} else {
					menu.add(Menu.FIRST + 10, clickedIndex, 0, R.string.cache_menu_download);
					menu.add(Menu.FIRST + 11, clickedIndex, 0, R.string.cache_menu_background_download);
				}
				menu.add(Menu.FIRST + 17, clickedIndex, 0, R.string.cache_menu_reset_position);
			}
			// Pause, resume and stop apply only to the row the service is playing from this list;
			// every other row offers Play.
			boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(clickedIndex);
			if(current && audioService.isPlaying()) {
				menu.add(Menu.FIRST + 15, clickedIndex, 0, R.string.cache_menu_pause);
			} else if(current && audioService.isPaused()) {
				menu.add(Menu.FIRST + 14, clickedIndex, 0, R.string.cache_menu_resume);
			} else {
				menu.add(Menu.FIRST + 13, clickedIndex, 0, R.string.cache_menu_play);
			}
			if(current && !audioService.isStopped()) {
				menu.add(Menu.FIRST + 16, clickedIndex, 0, R.string.cache_menu_stop);
			}
		}
	}

	/**
	 * Runs the command chosen from a row's context menu. Entries with item id -1 and unknown
	 * groups go to the base class; every handled group returns true, even when its guard skipped
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if(itemId != -1) {
			switch(item.getGroupId()) {
				case Menu.FIRST + 3:
					if(shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							// The share text is built as for buildNowPlayingText, with the app
							// title used if the text is empty.
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppIdentity.getAppTitle(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				case Menu.FIRST + 5:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.streamInfo.isLive();
							// Storing the item and showing the progress dialog starts the lookup
							// in onPrepareDialog.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Sound setting first needs write-settings access, then storage permission; each
				// step stores the request so it can continue after the system screen or prompt.
				case Menu.FIRST:
					if(ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, itemId);
						} else {
							showWriteSettingsDialog(REQUEST_STORAGE_FOR_RINGTONE, itemId);
						}
					}
					break;
				case Menu.FIRST + 1:
					if(notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
						} else {
							showWriteSettingsDialog(REQUEST_STORAGE_FOR_NOTIFICATION, itemId);
						}
					}
					break;
				case Menu.FIRST + 2:
					if(alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQUEST_STORAGE_FOR_ALARM, itemId);
						} else {
							showWriteSettingsDialog(REQUEST_STORAGE_FOR_ALARM, itemId);
						}
					}
					break;
				case Menu.FIRST + 10:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
							if(audioCacheService != null) {
								// With the cache service bound, it is called directly; otherwise a
								// DOWNLOAD intent is started.
								audioCacheService.download(audioItem.url, false, true);
							} else {
								// The intent sets AUTOPLAY true, so AudioCacheServiceReceiver
								// plays the row when the DOWNLOADED or ALREADY_IN_CACHE broadcast
								// arrives.
								Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case Menu.FIRST + 11:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
							if(audioCacheService != null) {
								// This break leaves the switch, so the method still returns true
								// without sending the intent below.
								audioCacheService.download(audioItem.url, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case Menu.FIRST + 12:
					// Cancelling needs a bound cache service; without one the entry does nothing.
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Play and resume both go through playTrack, which hands the playlist to the
				// service and sends its play action for this row.
				case Menu.FIRST + 13:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case Menu.FIRST + 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case Menu.FIRST + 15:
					// The menu may be stale, so pause and stop run only if the row is still the
					// service's current one in this list.
					if(audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case Menu.FIRST + 16:
					if(audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case Menu.FIRST + 17:
					// The current row is also sought to 0 in the service; the stored cache
					// progress is reset for any row when the cache service is bound, and rows are
					// redrawn only if something changed.
					if(audioService != null && playlist != null) {
						boolean changed;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
							}
							changed = true;
						} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrlAt(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case Menu.FIRST + 18:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null) {
							if(audioCacheService != null) {
								// A bound cache service deletes the file directly, and the break
								// skips the DELETE intent; otherwise the intent asks the cache
								// service to do it.
								audioCacheService.deleteCachedFile(audioItem.url);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached by every handled group, so the selection counts as consumed even if a guard
			// prevented the action.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Runs on a background thread after the cache service connects and brings this playlist's
	 * cache records in line with the files on disk and the playback service's state; it reports
	 * whether any record changed so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio246768 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean result = false;
			// Without a playlist or a cache service nothing is checked, and the result is false.
			if(activity.playlist != null && activity.audioCacheService != null) {

				// Update cache status to match actual downloads
				boolean keepCache = ConnectionState.isKeepCacheEnabled();
				boolean resumeQueued = ConnectionState.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					// When the service plays another list, no row counts as current, because the
					// empty item matches none of them.
					boolean playlistChanged = !activity.playlist.matches(servicePlaylist);
					AudioItem currentItem = playlistChanged ? AudioItem.empty() : activity.audioService.getCurrentItem();
					for(int i = 0, count = activity.playlist.size(); i < count; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.url;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							// Only rows with a cache record are corrected: the downloaded flag is
							// kept only with keep-cache on and the file present. Example:
							// keep-cache off and the file present still clears the flag.
							if(activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = activity.isCachedFileExisting(url);
									// The downloaded flag survives only when keep-cache is
									// enabled and the file still exists. In every other case it is
									// cleared.
									if (keepCache && fileExists) { // do nothing
									} else {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live rows are
								// started again; rows left marked playing or streaming but not
								// current become stopped.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playlistChanged && isCurrentItem) {
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current row gets its state from the service: streaming or
							// playing while it plays, paused while it is paused.
							if(playlistChanged || !isCurrentItem) {
							} else {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the downloaded flags are checked, since no
					// row can be current.
					for(int i = 0, count = activity.playlist.size(); i < count; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.url;
							if(activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = activity.isCachedFileExisting(url);
									if (keepCache && fileExists) { // do nothing
									} else {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// True whenever a record was changed; the loops check for cancellation before each
			// row.
			return new Boolean(result);
		}

		/**
		 * The list is redrawn only when the task was not cancelled and at least one record
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if(!isCancelled() && result) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
