/*
 * Shows a list of audio tracks with transport controls, playing them through a bound AudioService
 * and tracking downloads through a bound AudioCacheService. onStart binds both services (when not
 * already bound) and registers four broadcast receivers, and onStop unbinds and unregisters them,
 * so the service fields are usable only between those calls. The playlist comes straight from
 * resource arrays, or, when expandable, from Audio246775_PlaylistManager through LOAD or EXPAND
 * intents answered by PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts; syncServicePlaylist then
 * hands it to the service. Shuffle and repeat modes live in shared preferences and are copied into
 * both the local and the service playlist. Context-menu groups drive ringtone setting through a
 * write-settings then storage permission chain, sharing, the track-info dialogs 3 then 2, and the
 * cache commands.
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

public class Audio246775 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean isFirstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not resolved yet; onCreate replaces it with the accent color, which is later passed
	 * to AppIdentity.getAppTitle when share text falls back to the app title.
	 */
	int themeColor = -1;
	/**
	 * Last text passed to setTitleText; saved as "StatusText" and put back into the title in
	 * onCreate, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Background color from the toolbar swatch, applied to the music controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configRetained;
	/**
	 * True when the track arrays need expansion by the playlist manager; it decides whether onStop
	 * saves the list and onRestart reloads it, and it survives recreation through the
	 * "PlaylistIsExpandable" bundle key.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only for a creation without saved state; whichever of onServiceConnected or refreshList
	 * first has both a playlist and the service may auto-play track 0 and then clears it, so the
	 * auto-play happens at most once.
	 */
	private boolean firstLoad;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio246775_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True while dialog 2 (track info) is on screen; cleared by its OK button or by cancelling,
	 * and saved so a recreated activity shows it again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHolder cacheHolder;
	/**
	 * Together with pendingItemIndex, carries a ringtone-type request (1 ringtone, 2 notification,
	 * 3 alarm) across the system settings screen and the permission dialog; -1 means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick toggles replace the text of the shown toast instead
	 * of queueing new ones.
	 */
	private Toast toast = null;
	/**
	 * Default until applyToolbarColors derives the real colors from the toolbar theme or swatch.
	 */
	private int iconColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * serviceBindRequested is set before bindService so onStart does not bind a second time while
	 * waiting for the callback; serviceBound is set only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These allow flags gate both the context-menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only, adds the url when
	 * showsUrl is true, and wraps the result in the listening_to string; for example title "Song",
	 * no artist, album "LP", year "1999" gives "Song (LP, 1999)". Without a title only the url is
	 * used, and a null item gives an empty name inside the string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.showsUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Before Android M no runtime grant exists, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Stores the pending type and row, then asks for confirmation; OK opens the system
	 * write-settings screen with request code 50, which onActivityResult picks up to continue with
	 * requestStoragePermission, while Cancel or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// request permission to write to settings
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri must name this app's package so the settings screen
								// opens for this app.
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev516013.app727475"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, so callers switch on the button id they receive.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; used to hide the ringtone entry and
	 * to refuse ringtones on devices with phone type NONE.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			hasTelephony = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * When storage permission is missing, either shows a rationale dialog first or asks straight
	 * away, using the type (1 to 3) as request code so onRequestPermissionsResult can map it back;
	 * when already granted it calls setAsSound at once and clears the pending request.
	 */
	private void requestStoragePermission(final int type, final int index) {
		pendingRequestType = type;
		pendingItemIndex = index;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio246775.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Maps only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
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

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for ringtones; each failure shows its own toast. Only when all pass is the item,
	 * playlist folder and type handed to SetRingtoneService, whose results come back as broadcasts
	 * to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.streamInfo.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// no phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Cache commands: downloads by the item's cache record, playback by the service's
			// state for this row.
			if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
				// When the cache service is not bound, CacheItem.empty() is used instead of a
				// lookup.
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.url) : CacheItem.empty();
				if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, position, Menu.NONE, R.string.cache_menu_cancel_download);
				} else if (cacheItem.downloaded) {
					contextMenu.add(19, position, Menu.NONE, R.string.cache_menu_remove_file);
				} else {
					contextMenu.add(11, position, Menu.NONE, R.string.cache_menu_download);
					contextMenu.add(12, position, Menu.NONE, R.string.cache_menu_background_download);
				}
				contextMenu.add(18, position, Menu.NONE, R.string.cache_menu_reset_position);
			}
			// isPlayingCurrentPlaylist checks audioService for null, so the audioService calls
			// below run only when currentRow is true thanks to short-circuiting.
			boolean currentRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
			if (currentRow && audioService.isPlaying()) {
				contextMenu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
			} else if (currentRow && audioService.isPaused()) {
				contextMenu.add(15, position, Menu.NONE, R.string.cache_menu_resume);
			} else {
				contextMenu.add(14, position, Menu.NONE, R.string.cache_menu_play);
			}
			// Stop is offered for the current row in any state other than stopped, alongside pause
			// or resume.
			if (currentRow && !audioService.isStopped()) {
				contextMenu.add(17, position, Menu.NONE, R.string.cache_menu_stop);
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio246775_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppIdentity.getAccentColor(this);
		}
		// true while a track info dialog is being restored
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item means dialog 3 was open; either case counts as restoring the
			// track info dialog.
			restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		firstLoad = savedInstanceState == null;
		// When the manager is idle the list is loaded or built here; otherwise a load or expansion
		// is already running and its broadcast will deliver the list.
		if (!Audio246775_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio246775_track_types,
					R.array.Audio246775_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// ONE_DAY is 86,400,000 ms; when a track info dialog is being restored, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Same storage key as in expandPlaylist, so both builders describe the same stored
				// list.
				playlistBuilder.storageKey = "Audio246775/playlist_727475_516013_246775";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withTracks(this,
						R.array.Audio246775_track_files,
						R.array.Audio246775_track_titles,
						R.array.Audio246775_track_descriptions,
						R.array.Audio246775_track_types);
				// Non-expandable tracks are built directly from the four resource arrays and shown
				// at once by refreshList.
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// With saved state the two flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio246775_track_types, R.array.Audio246775_track_files);
			}
			// Shows the refresh spinner while an expansion started earlier is still running;
			// PLAYLIST_EXPANDED or ERROR stops it.
			if (Audio246775_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors use the toolbar theme until onToolbarSwatchReady supplies
		// real colors.
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516013.app727475.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries player type 0, as do the play intents in onClick.
			intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		updateSeekBar();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// setPlaylist is followed by trackIndex = 0 here as in every other place that
					// hands the service a playlist.
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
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
	}

	/**
	 * Looks the view up lazily and caches it; does nothing when the layout has no time view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total-duration view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Connection to AudioService; the binder holds a reference to the service instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Takes the service from the binder, then reconciles playlists: an empty service gets the
		// local list, while a matching service list replaces the local one so both share one
		// object and the adapter shows it; a non-matching running list is left playing.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service makes the current-time text blink, as the Paused broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					// otherwise keep playlist that is already running
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Only a fresh start (no saved state) asks for track 0, and only once; as in the
				// refresh, playback of this list is left alone.
				if (firstLoad) {
					// Track 0 is played when the service is stopped, or paused on a list that does
					// not match this one.
					if (audioService.isStopped() || ((audioService.isPaused()) && !playlist.matches(servicePlaylist))) {
						playTrack(0);
					}
					firstLoad = false;
				}
			}
			// Indicators are refreshed from the stored modes after every connection, even without
			// a playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it switches to this screen's cache file before
	 * CacheUpdateTask reconciles every row against it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Must run before CacheUpdateTask reads cache records, so the records belong to this
			// list.
			audioCacheService.switchCache("Audio246775_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio246775.this;
			cacheUpdateTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// cacheHolder is dropped together with the connection.
			cacheHolder = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each tick flips the current-time view between visible and invisible; blinkOn changes only
	 * while that view exists.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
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
	 * Moves the seek bar and time text to the service position and reposts itself every 1000 ms
	 * while the service is playing; it stops once playback stops, the service is gone or onStop
	 * nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 has no time to show, so the text is reset to "0:00".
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
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 takes the icon color from the toolbar theme. The indicator color starts as the icon color
	 * and is replaced through ThemeUtils.getSecondaryColor when a toolbar theme exists. Shuffle and
	 * repeat use the indicator color; the other controls use the icon color.
	 */
	private void applyToolbarColors(int titleColor) {
		if (titleColor == -1) {
			// take the icon color from the toolbar theme
			int iconThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (iconThemeId != 0) {
				iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, iconThemeId));
			}
		} else {
			iconColor = titleColor;
		}
		indicatorColor = iconColor;
		// The theme id is read again so the indicator color is derived even when titleColor was
		// passed in explicitly.
		int iconThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (iconThemeId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, iconThemeId), iconColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(iconColor);
		}
		// This local view shadows the currentTimeView field, which is left unchanged here.
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(iconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio246775_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and drops cached views so that
	 * onStart can redo all of it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio246775_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinding resets both flags so that the next onStart binds again; a bind still pending
		// is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Clearing titleView and seekBar makes setTitleText and updateSeekBar look the views up
		// again after restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition(); // remember scroll pos
		configRetained = false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// line and text only when its string is non-empty, and hides all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted because the new text has not been laid out yet,
							// so an immediate scrollTo could be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Picks a loader by item kind: live streams use RemoteTrackInfoTask unless the url
			// matches lastBadHtml, assets use AssetInfoTask on an opened descriptor, and
			// everything else uses OfflineTrackInfoTask; each reports back through a listener that
			// shows dialog 2.
			final AudioItem itemForDialog = gettingTrackInfoItem;
			if (itemForDialog != null) {
				if (itemForDialog.streamInfo.isLive()) {
					if (hasNewHtml(itemForDialog.url)) {
						gettingTrackInfoItem = itemForDialog;
						RemoteTrackInfoTask.Listener callback = new RemoteTrackInfoListener(this, itemForDialog);
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(itemForDialog.url);
					} else {
						// A url recorded by the last failed remote fetch is not fetched again;
						// title and description are shown without stream data.
						showTrackInfo(itemForDialog, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = itemForDialog;
					TrackInfoListener callback = new TrackInfoLoadListener(this, itemForDialog);
					if (itemForDialog.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = itemForDialog.url;
							final String folder = playlist.folder;
							// A playlist folder prefixes the asset path: folder "music" and url
							// "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, itemForDialog));
							}
						}
					} else {
						final OfflineTrackInfoTask offlineTrackInfoTask = new OfflineTrackInfoTask(callback);
						trackInfoTask = offlineTrackInfoTask;
						offlineTrackInfoTask.execute(itemForDialog.url);
					}
				}
			} else {
				// With no item there is nothing to fetch, so the progress dialog is closed and an
				// error toast shown.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * False for a null url or for the url stored by RemoteTrackInfoListener after status code -3
	 * or -1.
	 */
	private boolean hasNewHtml(final String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Written by RemoteTrackInfoListener from its callback, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * These three helpers let the listener and runnable classes below reset the dialog state.
	 */
	private void clearTrackInfoTask() { trackInfoTask = null; }
	private void clearTrackInfoItem() { gettingTrackInfoItem = null; }
	private void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	/**
	 * Clears the pending fetch at once, then on the UI thread closes progress dialog 3, fills the
	 * dialog fields and shows dialog 2; remote info adds its description under the title and a
	 * block of stream lines, while TrackInfo2.empty() or null gives only the title.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		gettingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Compared by identity with the shared empty object, so only an info returned
					// by a real fetch produces the stream lines.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						final String br = System.getProperty("line.separator");
						if (trackInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + br + br + trackInfo.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the line separator: online or offline, current and
						// unique listeners, peak, maximum and bitrate; online is any non-zero
						// value.
						trackInfoShoutcast = ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Audio246775.this).setTitle(R.string.audio_context_menu_track_info)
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
						})
						.create();
			case 3:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a fetch runs stops the task and removes the dialog, so
						// the next showDialog(3) builds a fresh one; onPrepareDialog then starts a
						// new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The list is handed over through a static field before the SAVE intent, since the intent
	 * carries only the file name; PLAYLIST_SAVED comes back but nothing is done with it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.action.SAVE", null, this, Audio246775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246775_playlist.json");
		Audio246775_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.action.LOAD", null, this, Audio246775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246775_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Applies the mode to the service, the local list and the indicator, then stores its name
	 * under "REPEAT_MODE" with a synchronous commit; a toast appears only for non-empty text, and
	 * the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this list; otherwise it is disabled
			// and keeps its old values.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				int position;
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the duration in the same units as getPosition; a position or duration
					// of -1 is shown as 0 and "0:00".
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getTrackTitle());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second updater while playing; it keeps itself going
						// from there.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while the service still plays this
				// list; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar _seekBar) {
					}

					public void onStopTrackingTouch(SeekBar _seekBar) {
					}

					public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this screen's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPauseButton = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_off;
				} else {
					shuffleId = R.id.shuffle_mode_on;
				}
				final MenuItem itemToCheck = shuffleMenu.findItem(shuffleId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem itemToCheck = repeatMenu.findItem(repeatId);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, small enough to compute as int before widening to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Shows the progress layout in place of the refresh icon; without the menu item yet, it only
	 * sets startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a pending start, so a spinner requested before the menu existed never appears.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String artistTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						artistTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (artistTitle.length() > 0) {
							artistTitle += " ";
						}
						artistTitle += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					artistTitle = getNowPlayingText(playlist.getCurrentItem());
				}
				if (artistTitle.length() == 0) {
					artistTitle = getString(R.string.listening_to, AppIdentity.getAppTitle(this, themeColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, artistTitle);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPosition(); // remember scroll pos
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false for the shuffle entries, so the item is also passed to
				// super.onOptionsItemSelected.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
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
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; valueOf throws IllegalArgumentException
	 * for a stored name that is not a ShuffleMode constant, so only setShuffleMode should write
	 * this key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local list (shuffling it for SHUFFLE), then to the service's list,
	 * then to the indicator and preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder says its order differs
				// from the local list.
				boolean skipShuffle = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if (!skipShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the indicator color and SHUFFLE in the icon color, so
	 * the color alone marks the state.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as getShuffleMode, using "REPEAT_MODE" with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF and ALL_TRACKS show the repeat icon and ONE_TRACK the repeat-one icon; OFF uses the
	 * indicator color, while ONE_TRACK and ALL_TRACKS end with the icon color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none) as "listIndex", plus the playlist's playback
	 * state and current index, in this activity's private preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True only when the service exists and its playlist matches this screen's list; most UI
	 * updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Moves the list cursor, then acts only when the adapter has an item at that row and the
	 * service is known: it hands over the list and starts the play action with the row index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", index);
			startService(intent);
			// null title view so updateSeekBar() sets the title again
			titleView = null;
			// try binding if we weren't already
			if (!serviceBound) {
				serviceBindRequested = true;
				// The play intent doubles as the bind intent; the connection callback later
				// refreshes the seek bar.
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores the text first, so it is saved even when the title view is absent.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Gives the manager an empty list configured with this screen's storage key and modes through
	 * a static field, plus the four array resource ids, and asks it to save after expanding;
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING ends the spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio246775_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio246775/playlist_727475_516013_246775";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio246775_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246775_track_files);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246775_track_titles);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246775_track_descriptions);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246775_track_types);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246775_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved "listIndex"; on a fresh start with the service known it may auto-play track 0.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio246775));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstPosition);
			}
			if (firstLoad && playlist != null && audioService != null) {
				final boolean serviceHasSameList = playlist.matches(audioService.getPlaylist());
				// Same rule as in onServiceConnected: play when stopped, or when paused on a
				// different list.
				if (audioService.isStopped() || ((audioService.isPaused()) && !serviceHasSameList)) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// A service list that is neither the current local list nor a match for the new
				// one belongs to another list; the method returns without changing the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item; otherwise the item is searched in the new list by item and then by
					// url, and -1 leaves the new list's index unchanged.
					if (!(currentIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newList.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newList.indexOfUri(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows show the right play
				// state.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts; the list arrives through the manager's static
	 * current playlist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// local list.
				boolean playListsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio246775_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// Modes come from preferences, not from the loaded file, so a user change made
					// meanwhile wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back through the manager; the expanded branch skips
					// this because SAVE_AFTER_EXPANDING already asked for a save.
					savePlaylist();
					if (playListsMatch) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playListsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio246775_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playListsMatch) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516013.app727475.Audio246775.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf expects the STATUS extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Registered in onStart for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts. A
	 * download asked for with AUTOPLAY plays its row as a tap would.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (playlist != null && intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false)) {
				// indexOfUri gives -1 for a url that is not in this list, which is then ignored.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE");
					intent.getIntExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					// Expects the STATE extra to name a PlaybackState constant; after any state
					// change the rows are redrawn so the current row reflects it.
					switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00"); // just started
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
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
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev516013.app727475.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a non-empty text arriving while stopped is
					// cleared unless the title already shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						final AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTitleText(text);
				} else if ("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev516013.app727475.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission and map to ringtone, notification
	 * and alarm; a grant sets the sound for the pending row, and the pending request is cleared
	 * afterwards whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Check which request it is that we're responding to
		if (requestCode == 50) {
			// 50 is the code used by requestWriteSettingsPermission; the write-settings grant is
			// checked again on return, since the screen reports no result of its own.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					// Continues the chain with the storage permission, which then calls
					// setAsSound.
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		final int position = menuItem.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			// onCreateTrackContextMenu adds groups 1 to 4, 6 and the cache commands 11 to 19.
			switch (menuItem.getGroupId()) {
				case 1: // ringtone
					if (allowRingtone) {
						// Ringtone, notification and alarm each need write-settings first, then
						// storage.
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				case 2: // notification sound
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				case 3: // alarm sound
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				case 4: // share
					if (allowShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(position);
							if (item != null) {
								String artistTitle = getNowPlayingText(item);
								if (artistTitle.length() == 0) {
									artistTitle = getString(R.string.listening_to, AppIdentity.getAppTitle(this, themeColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, artistTitle);
							} else {
								Toast.makeText(Audio246775.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(Audio246775.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case 6: // track info
					if (playlist != null) {
						final AudioItem itemForDialog = playlist.getItem(position);
						if (itemForDialog != null) {
							itemForDialog.streamInfo.isLive();
							gettingTrackInfoItem = itemForDialog;
							// showDialog(3) makes onPrepareDialog start the fetch for
							// gettingTrackInfoItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 14: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Resume also goes through playTrack on the same row.
				case 15: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16: // pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service plays this list and the row is
						// playable.
						boolean isServiceList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
						if (isServiceList) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isServiceList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
						if (isServiceList) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18: // reset position
					if (audioService != null && playlist != null) {
						boolean handledWithService = false;
						// Reset seeks the service to 0 when it plays this list and also zeroes the
						// cached progress for the row's url; rows redraw only when one of these
						// happened.
						boolean isServiceList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
						if (isServiceList) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrlAt(position), 0);
							}
							handledWithService = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrlAt(position), 0);
							handledWithService = true;
						}
						if (handledWithService) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 11: // download and play
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
							if (audioCacheService != null) {
								// The third argument matches the AUTOPLAY extra of the fallback
								// intent, which makes AudioCacheServiceReceiver play the row when
								// the download finishes.
								audioCacheService.download(item.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", item.url);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12: // download without playing
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.streamInfo.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", item.url);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.url);
						}
					}
					handled = true;
					break;
				case 19: // delete cached file
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", item.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		} //position != RecyclerView.NO_POSITION

		return handled || super.onContextItemSelected(menuItem);
	} //onContextItemSelected

	/**
	 * Reconciles cache records with files and with the service's playback in the background,
	 * holding the activity through a field that must be set before execute; it returns whether any
	 * record changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio246775 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean keepDownloads = ConnectionState.isKeepCacheEnabled();
				final boolean autoDownloadAllowed = ConnectionState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean matchesPlaylists = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the lists differ, AudioItem.empty() is compared against, so no row
					// counts as current.
					AudioItem serviceItem = (matchesPlaylists) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							final boolean isCurrentItem = item.isSameTrack(serviceItem);
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								boolean file_exists = false;
								if (cacheItem.downloaded) {
									// With keep-cache disabled this is false, so every downloaded
									// flag is cleared; with it enabled only rows whose file is
									// missing are cleared.
									file_exists = keepDownloads && activity.audioCacheService != null
											&& uri != null && uri.length() > 0
											&& new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (!file_exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// and never for live streams.
								if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// reset items that are no longer the service's current track
									if (!matchesPlaylists || !isCurrentItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (matchesPlaylists && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the downloaded flags are checked.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.url;
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean file_exists = keepDownloads && activity.audioCacheService != null
											&& uri != null && uri.length() > 0
											&& new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (!file_exists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				AudioCacheService audioCacheServiceRef = null;
				if (activity.playlist != null) {
					audioCacheServiceRef = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows redraw only for a run that changed something and was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Listener for when remote track info is available
	 *
	 */
	final class RemoteTrackInfoListener implements RemoteTrackInfoTask.Listener
	{
		final Audio246775 activity;
		final AudioItem item;
	
		/**
		 * @param activity
		 * @param item
		 */
		RemoteTrackInfoListener(Audio246775 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/* (non-Javadoc)
		 * @see com.mivorio.dev516013.app727475.RemoteTrackInfoTask.Listener#onTrackInfoLoaded(com.mivorio.dev516013.app727475.TrackInfo2)
		 */
		@Override
		public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
		{
			// Switch to common code with local track info
			activity.showTrackInfo(item, trackInfo);
		}

		/* (non-Javadoc)
		 * @see com.mivorio.dev516013.app727475.RemoteTrackInfoTask.Listener#onLoadError(java.lang.String, int)
		 */
		@Override
		public final void onLoadError(String url, int statusCode)
		{
			// Keep the stream url for these status codes
			switch (statusCode)
			{
			// Only status codes -3 and -1 keep the url. Any other code is dropped without
			// further action.
			case -3:
			case -1:
				// Overwritten, not appended, so it holds only the latest such url.
				activity.lastBadHtml = url;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Listener for when local track info is available
	 *
	 */
	final class TrackInfoLoadListener implements
			TrackInfoListener
	{
		final Audio246775 activity;
		final AudioItem item;
	
		/**
		 * @param activity
		 * @param item
		 */
		TrackInfoLoadListener(Audio246775 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 waits for the track info, dialog 2 shows it
			activity.removeDialog(3);
			activity.clearTrackInfoTask();
		
			// Title and description always come from the item; artist, album and year come from
			// the loaded info and are empty when none was found.
			activity.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			}
			else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription =  item.description;
		
			activity.resetTrackInfoScroll();
		
			activity.showingTrackInfo = true;
		
			// The pending item is cleared before dialog 2 is shown.
			activity.clearTrackInfoItem();
			activity.showDialog(2);
		}
	}

	/**
	 * Shows track info with only the title and description of the item
	 *
	 */
	final class ShowTrackInfoRunnable implements Runnable
	{
		final Audio246775 activity;
		final AudioItem item;
	
		/**
		 * @param activity
		 * @param item
		 */
		ShowTrackInfoRunnable(Audio246775 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run()
		{
			// Dialog 3 waits for the track info, dialog 2 shows it
			activity.removeDialog(3);
			activity.clearTrackInfoTask();
			activity.clearTrackInfoItem();
		
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription =  item.description;
		
			activity.resetTrackInfoScroll();
		
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Listener for when local track info is not available
	 *
	 */
	final class TrackInfoErrorRunnable implements Runnable {

		final Audio246775 activity;

		/**
		 * @param activity
		 */
		TrackInfoErrorRunnable(Audio246775 activity)
		{
			this.activity = activity;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run()
		{
			// Closes the progress dialog before telling the user the info is unavailable.
			activity.removeDialog(3);
		
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
