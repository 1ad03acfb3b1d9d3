/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The list
 * is either built directly from resource arrays or, when it is expandable, loaded or expanded by
 * the Audio246770_PlaylistManager service, whose result comes back as a broadcast to
 * PlaylistManagerReceiver. Services are bound and receivers registered in onStart and released in
 * onStop, so service state reaches the screen only between those two calls. Track info is fetched
 * in two steps: a context-menu choice stores pendingTrackItem and shows progress dialog 3, whose
 * onPrepareDialog starts a background task, and the result fills the trackInfo fields that dialog
 * 2 displays. Shuffle and repeat modes are kept in shared preferences and applied to both the
 * local list and the service's list.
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

public class Audio246770
        extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the name
	 * "material".
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", restored in onCreate, and compared with the no_track string by the
	 * service receiver before the title is blanked.
	 */
	private String statusText;

	/**
	 * True while dialog 2 (track info) is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onCreate uses it to choose a zero maximum age when loading the playlist.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text for dialog 2. showTrackInfo, TrackInfoLoadListener and
	 * ShowTrackInfoRunnable write them, onPrepareDialog reads them, and they are saved in the
	 * bundle so a recreated activity shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog 2 scroll view. It is captured in onSaveInstanceState, restored
	 * by onPrepareDialog, and set to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while dialog 3 is up. It is parceled under
	 * "GettingTrackInfo", so a non-null value after recreation means a fetch was interrupted. Each
	 * completion or cancel path clears it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch. It is kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it, and cleared as soon as a result is handled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose remote info fetch failed. isNewBadHtml returns false for
	 * it, so asking again for that stream shows the dialog without a new fetch. Being volatile, a
	 * write is visible to every thread that reads it.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * True only when onCreate ran without saved state. The first point that can autoplay, either
	 * the service connection or refreshPlaylistView, plays track 0 and clears it.
	 */
	private boolean freshStart;
	/**
	 * Set when startRefreshAnimation is called before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * serviceStarted marks that a bind was requested, and serviceBound that the connection
	 * arrived. onStart binds only when both are false, so a second onStart before the connection
	 * does not bind again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean cacheServiceBound;
	/**
	 * Toggled by the blinker runnable each time it runs, so the current-time view alternates
	 * between hidden and shown.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there. Task
	 * callbacks use it to reach the dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * -1 means not yet loaded; onCreate then reads the accent colour from AppIdentity.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Placeholder tints that applyToolbarColors replaces at the end of onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Sound-setting request waiting for a permission answer. -1 in both means none is pending.
	 * Codes 1, 2 and 3 become sound types 1, 2 and 4 when the track is finally set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * One toast is reused by showToast so repeated messages update it rather than creating new
	 * ones.
	 */
	private Toast toast = null;
	private int displayRotation = -1;
	private static boolean initialized = true;

	private MenuItem refreshMenuItem;
	/**
	 * Repeats itself every second while the service is playing; see the constructor.
	 */
	private Runnable progressUpdater;
	private Playlist playlist;
	private CacheHolder playlistLoader;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private CacheStateTask cacheStateTask;
	private Blinker blinker;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;


	/**
	 * Only builds the callbacks. Nothing is bound until onStart, and the blinker and
	 * progressUpdater do nothing until started or posted.
	 */
	public Audio246770()
	{
		audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// Unwraps the service from the binder and marks it bound before anything else
				// reads it, because updateSeekBar and the checks below use audioService.
				Audio246770.this.audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
				Audio246770.this.serviceBound = true;
				Audio246770.this.updateSeekBar();
				// A service that is already paused makes the current time blink at once, the same
				// as a Paused broadcast would.
				if(Audio246770.this.audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if(Audio246770.this.blinker != null)
						Audio246770.this.blinker.start();
				}
				if(Audio246770.this.playlist != null && Audio246770.this.audioService != null)
				{
					Playlist servicePlaylist = Audio246770.this.audioService.getPlaylist();
					// A non-empty service list that matches this list replaces the local object,
					// so the rows show the service's current index and state. An empty or missing
					// service list is given this list instead. A non-empty service list for other
					// content is left untouched.
					if(servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if(Audio246770.this.playlist.matches(servicePlaylist))
						{
							Audio246770.this.playlist = servicePlaylist;
							Audio246770.this.audioService.trackIndex = 0;
							Audio246770.this.audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)Audio246770.this.recyclerView.getAdapter();
							if(adapter != null)
								adapter.setPlaylist(Audio246770.this.playlist);
						}
					}
					else
					{
						Audio246770.this.audioService.setPlaylist(Audio246770.this.playlist);
						Audio246770.this.audioService.trackIndex = 0;
						Audio246770.this.audioService.setAutoStart(false);
					}
					// Track 0 autoplays once per fresh start. The flag is cleared so a later
					// reconnect does not restart playback; as in refreshPlaylistView, playback of
					// this list is left alone.
					if(Audio246770.this.freshStart)
					{
						// Reads as stopped, or paused on a different list. Example: service paused
						// on this same list leaves it paused; service paused on another list, or
						// stopped, plays row 0 of this list.
						if(Audio246770.this.audioService.isStopped() || Audio246770.this.audioService.isPaused() && !Audio246770.this.playlist.matches(servicePlaylist))
							Audio246770.this.playTrack(0);
						Audio246770.this.freshStart = false;
					}
				}
				// Indicators are taken from the saved preferences, not from the service's list.
				Audio246770.this.updateShuffleIndicator(Audio246770.this.getShuffleMode());
				Audio246770.this.updateRepeatIndicator(Audio246770.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; the audioService reference stays set until onDestroy.
				Audio246770.this.serviceBound = false;
			}
		};
		cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// On connection the cache file for this screen is selected, then CacheStateTask
				// reconciles every row's cache record with files on disk and the current playback
				// state.
				Audio246770.this.audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
				Audio246770.this.cacheServiceBound = true;
				Audio246770.this.audioCacheService.switchCache("Audio246770_cache.dat");
				Audio246770.this.cacheStateTask = new CacheStateTask();
				Audio246770.this.cacheStateTask.activity = Audio246770.this;
				Audio246770.this.cacheStateTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				Audio246770.this.cacheServiceBound = false;
				// playlistLoader is dropped together with the binding.
				Audio246770.this.playlistLoader = null;
			}
		};
		// The first run hides the current time because blinkVisible starts false; the second shows
		// it, and so on. The runnable does nothing while the view has not been looked up.
		blinker = new Blinker(new Runnable()
		{
			@Override
			public final void run()
			{
				if(currentTimeView != null)
				{
					if(blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// While the service is playing, the runnable moves the seek bar to the service position
		// and posts itself again after 1000 ms; once playback stops it stops rescheduling. A
		// position of -1 is written to the bar as is, with the text "0:00".
		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				int position;

				if(Audio246770.this.audioService != null)
				{
					if(Audio246770.this.seekBar != null)
					{
						position = Audio246770.this.audioService.getPosition();
						if(position != -1)
						{
							Audio246770.this.seekBar.setProgress(position);
							Audio246770.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							Audio246770.this.seekBar.setProgress(position);
							Audio246770.this.setCurrentTimeText("0:00");
						}
						if(Audio246770.this.audioService.isPlaying())
							Audio246770.this.seekBar.postDelayed(Audio246770.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative row numbers are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public final void onTrackClick(int trackNumber)
	{
		if(trackNumber >= 0)
		{
			this.playTrack(trackNumber);
			Audio246770.getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position,
	 * which onContextItemSelected reads back. An invalid position adds nothing. A null item still
	 * gets the sound and share entries but no info or cache entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(this.ringtoneEnabled)
			{
				// The ringtone entry also needs a phone radio; see hasTelephony.
				if(this.hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(this.alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			// Cache commands: downloads by the item's cache record, playback by the service's state
			// for this row.
			if(item != null && item.isDownloadable() && !item.streamInfo.isLive())
			{
				// Without a bound cache service, CacheItem.empty() supplies the state.
				CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.url) : CacheItem.empty();
				if(cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					menu.add(13, position, 0, R.string.cache_menu_cancel_download);
				else if(cacheItem.downloaded)
					menu.add(19, position, 0, R.string.cache_menu_remove_file);
				else
				{
					menu.add(11, position, 0, R.string.cache_menu_download);
					menu.add(12, position, 0, R.string.cache_menu_background_download);
				}
				menu.add(18, position, 0, R.string.cache_menu_reset_position);
			}
			// current is true only when the service plays this list and the row is its current
			// index; isPlayingPlaylist also guarantees audioService is set for the calls below.
			// Example: row 2 playing gives Pause and Stop, row 2 paused gives Resume and Stop, any
			// other row gives only Play.
			boolean current = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
			if(current && this.audioService.isPlaying())
				menu.add(16, position, 0, R.string.cache_menu_pause);
			else if(current && this.audioService.isPaused())
				menu.add(15, position, 0, R.string.cache_menu_resume);
			else
				menu.add(14, position, 0, R.string.cache_menu_play);
			if(current && !this.audioService.isStopped())
				menu.add(17, position, 0, R.string.cache_menu_stop);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Same string resource as the toolbar title set in onCreate.
		return this.getString(R.string.Audio246770_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names come from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio246770.themeHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// On return, a granted permission replays the pending action through the
		// storage-permission step; otherwise the pending request is dropped.
		if(requestCode == 50)
		{
			if(this.canWriteSettings())
			{
				// Replays only when both pending values are set; a missing one means the request
				// was already cleared.
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
					this.applySoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// A null view does nothing.
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				// Play hands the whole list to the service and starts it at the list's current
				// index, or 0 when there is no list.
				if(this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.trackIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio246770.getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				// Pause and stop are sent as intents to the bound service's class, so nothing
				// happens before the connection.
				if(this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is playing this list, the service changes the track. Otherwise
				// only the highlighted track moves and no playback starts.
				if(this.isPlayingPlaylist())
				{
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if(this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(this.isPlayingPlaylist())
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if(this.playlist != null)
				{
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes and shows a toast naming the new one.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				switch(mode)
				{
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		// The item id is the row position set in onCreateTrackContextMenu; -1 marks an item that
		// did not come from that menu and goes to super.
		int position = item.getItemId();
		if(position != -1)
		{
			int group = item.getGroupId();
			// Every handled group returns true even when its checks skip the action, so a disabled
			// or failed choice is still consumed. Unknown groups go to super.
			switch(group)
			{
				case 1:
					// Setting a sound needs two permissions in turn: write-settings first, through
					// requestWriteSettings, then external storage through
					// applySoundWithPermission. The group number travels as the request code
					// through both.
					if(this.ringtoneEnabled)
					{
						if(this.canWriteSettings())
							this.applySoundWithPermission(1, position);
						else
							this.requestWriteSettings(1, position);
						break;
					}
					break;
				case 2:
					if(this.notificationSoundEnabled)
					{
						if(this.canWriteSettings())
							this.applySoundWithPermission(2, position);
						else
							this.requestWriteSettings(2, position);
						break;
					}
					break;
				case 3:
					if(this.alarmSoundEnabled)
					{
						if(this.canWriteSettings())
							this.applySoundWithPermission(3, position);
						else
							this.requestWriteSettings(3, position);
						break;
					}
					break;
				case 4:
					if(shareEnabled) {
						AudioItem audioItem;
						String listeningText;
						Intent intent;
						// Shares a text/plain message for the chosen row; a missing list or item
						// only shows a toast.
						if(this.playlist != null) {
							audioItem = this.playlist.getItem(position);
							if(audioItem != null) {
								listeningText = this.buildListeningText(audioItem);
								if(listeningText.length() == 0) {
									listeningText = this.getString(R.string.listening_to, AppIdentity.getAppTitle(this, this.accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if(intent != null) {
							this.startActivity(intent);
							break;
						}
						break;
					}
					break;
				case 6:
					// Stores the item and shows progress dialog 3; onPrepareDialog starts the
					// actual fetch.
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null) {
							audioItem.streamInfo.isLive();
							this.pendingTrackItem = audioItem;
							this.showDialog(3);
						}
					}
					break;
				case 11:
					// Only downloadable, non-live items are downloaded. With the cache service
					// bound the call goes to it directly; otherwise an intent starts the service
					// with AUTOPLAY true, so the DOWNLOADED broadcast later makes
					// AudioCacheServiceReceiver play the row.
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
							if(this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.url, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							Audio246770.getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Same as the previous case but with AUTOPLAY false, so finishing the download
					// does not start playback.
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
							if(this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.url, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the choice is consumed
					// and nothing happens.
					if(this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Play and Resume both restart through playTrack at this row.
				case 14:
					this.playTrack(position);
					Audio246770.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(position);
					Audio246770.getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and Stop act only on the row the service is currently playing from
					// this list; for any other row they do nothing.
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if(isCurrent) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 17:
					if(this.audioService != null && this.playlist != null) {
						boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if(isCurrent) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case 18:
					// Reset position: the current row is also sought to 0 in the service, and any
					// row's saved cache progress is set to 0 when the cache service is bound. Rows
					// are redrawn only when something changed.
					if(this.audioService != null && this.playlist != null) {
						boolean changed;
						boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						if(isCurrent) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if(this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUrlAt(position), 0);
							}
							changed = true;
						}
						else if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrlAt(position), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if(changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Removing a file goes to the bound cache service or, when unbound, to a
					// DELETE intent for the same URL.
					if(this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if(audioItem != null) {
							if(this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(audioItem.url);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev516013.app727475.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", audioItem.url);
							this.startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// super runs first; the lookups below expect the content layout to be in place once it
		// returns.
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio246770_activity_title);
		// The controls are inflated into the stub. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		// The controls live in a ViewStub that is inflated once here.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id it has in its own layout rather
			// than taking a new one.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Buttons are cached in fields because updatePlayPauseVisibility and applyToolbarColors
		// use them later.
		if(this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		if(this.playButton != null)
			this.playButton.setOnClickListener(this);
		if(this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if(this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// recyclerView is assumed non-null from here on; playTrack and the receivers read its
		// adapter without a check.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.accentColor == -1)
		{
			this.accentColor = AppIdentity.getAccentColor(this);
		}
		boolean restartTrackInfo = false;
		// Restores what onSaveInstanceState wrote. restartTrackInfo marks a fetch that was still
		// running when the activity was destroyed.
		if(bundle != null)
		{
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
			if(this.pendingTrackItem != null)
				restartTrackInfo = true;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if(this.statusText != null)
				this.setTrackTitle(this.statusText);
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// freshStart is true only when there was no saved state, so a rotation never autoplays.
		this.freshStart = bundle == null;
		// When the playlist manager is idle, a non-expandable list is built from the resource
		// arrays and shown at once, and an expandable one is requested from the manager. Example:
		// the normal maximum age is 24 × 60 × 60 × 1000 = 86400000 ms; with track info showing or
		// pending it is 0.
		if(!Audio246770_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio246770_track_types, R.array.Audio246770_track_files);
			if(!this.playlistExpandable)
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio246770/playlist_727475_516013_246770";
				builder = builder.withTracks(this, R.array.Audio246770_track_files, R.array.Audio246770_track_titles, R.array.Audio246770_track_descriptions, R.array.Audio246770_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
			else
			{
				needRefreshAction = true;
				long maxAgeMillisecs;
				if(!showingTrackInfo && !restartTrackInfo)
					maxAgeMillisecs = 86400000L;
				else
					maxAgeMillisecs = 0L;
				this.loadPlaylist(maxAgeMillisecs);
			}
		}
		else
		{
			// When the manager is busy, its broadcast will deliver the list later. On a fresh
			// start this only decides whether the refresh item is needed, and starts the spinner
			// if the manager is expanding.
			if(bundle == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio246770_track_types, R.array.Audio246770_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if(Audio246770_PlaylistManager.isExpanding(this))
				this.startRefreshAnimation();
		}
		// STREAM_MUSIC makes the volume keys adjust media volume here.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			// The rotation is read once here.
			this.displayRotation = display.getRotation();
		}
		// -1 means no swatch colour, so the toolbar theme's colours are used.
		this.applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialogs are created once per id and reused until removeDialog; onPrepareDialog runs on
		// every show and fills or starts their content.
		switch(id)
		{
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public final void onClick(DialogInterface dialog, int which)
	            {
	                Audio246770.this.showingTrackInfo = false;
	            }
	        })
	        .setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public final void onCancel(DialogInterface dialog)
	            {
	                Audio246770.this.showingTrackInfo = false;
	            }
	        }).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(this.getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	            @Override
	            public final void onCancel(DialogInterface dialog)
	            {
	                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so
	                // the next request builds a fresh one and its onPrepareDialog runs again.
	                if(Audio246770.this.trackInfoTask != null)
	                {
	                    Audio246770.this.trackInfoTask.cancel(true);
	                    Audio246770.this.trackInfoTask = null;
	                    Audio246770.this.pendingTrackItem = null;
	                    Audio246770.this.removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is kept as an always-visible action, or removed when sharing is off.
		if(this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists. It is stored so the spinner can
		// replace its action view, and a spinner requested before the menu existed starts now.
		if(this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady)
				this.startRefreshAnimation();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling here keeps a running fetch from posting dialogs to a destroyed activity.
		if(this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.share:
			{
				// Share text comes, in this order, from the service's current track, from this
				// list's current item, or from the app title. Example: service title "X" with a
				// URL-showing item "u" gives the listening_to text for "X", a space, then "u".
				String shareText = "";
				if(this.audioService != null && this.audioService.hasTrack())
				{
					String nowPlaying = this.audioService.getTrackTitle();
					// The no_track placeholder is not shared as a title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
					{
						shareText = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.showsUrl())
					{
						if(shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					shareText = this.buildListeningText(this.playlist.getCurrentItem());
				}
				if(shareText.length() == 0)
				{
					shareText = this.getString(R.string.listening_to, AppIdentity.getAppTitle(this, this.accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if(this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				this.saveListPosition();
				this.expandPlaylist();
				Audio246770.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle menu choices return false, so super still sees them.
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a list exists, but the mode is changed
				// only in that case.
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// This screen always answers that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving the first visible row here lets refreshPlaylistView scroll back to it later.
		this.saveListPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set. Each optional section (artist,
		// album, year, stream status, description) shows its heading, line and text only when the
		// value is non-empty, and hides all three otherwise.
		if(id == 2)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// A missing or empty title shows the track_has_no_title text.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted rather than done at once, so it runs after the
						// dialog's views are laid out and the saved offset can be reached.
						if(scrollview != null)
							scrollview.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollview.scrollTo(0, Audio246770.this.trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 starts the fetch each time it is shown. Live streams go to
			// RemoteTrackInfoTask, assets to AssetInfoTask and other files to
			// OfflineTrackInfoTask. Every path ends by removing the dialog, with info, with a
			// toast, or with both.
			final AudioItem pendingItem = this.pendingTrackItem;
			// A null pending item, for example after recreation with nothing to fetch, only
			// removes the dialog and shows a toast.
			if(pendingItem != null)
			{
				if(pendingItem.streamInfo.isLive())
				{
					final String streamUrl = pendingItem.url;
					// A stream whose last fetch failed is not fetched again; it shows the dialog
					// with TrackInfo2.empty(), which showTrackInfo turns into title and
					// description only.
					if(isNewBadHtml(streamUrl))
					{
						this.pendingTrackItem = pendingItem;
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.Listener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
								// Success clears the remembered bad URL; failure clears the task
								// and item, remembers this URL, and posts removal of the dialog
								// with a toast.
								if(trackInfo != null) {
									lastBadHtml = null;
									showTrackInfoLater(pendingItem, trackInfo);
									return;
								}
								trackInfoTask = null;
								pendingTrackItem = null;
								lastBadHtml = streamUrl;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio246770.this.removeDialog(3);
											Toast.makeText(Audio246770.this.getApplicationContext(), R.string.error_could_not_get_metadata, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
							@Override
							public void onLoadError(String url, int code) {
								// The null result that follows records the failure.
							}
						}
						);
						// Stored so cancelling dialog 3 or destroying the activity can cancel it.
						this.trackInfoTask = task;
						task.execute(new String[]{streamUrl});
					}
					else
					{
						this.showTrackInfoLater(pendingItem, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingTrackItem = pendingItem;
					// One listener serves both local fetch kinds. Non-null info goes straight to
					// TrackInfoLoadListener; null info clears state and posts a title-only dialog
					// plus an error toast.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							if(trackInfo != null) {
								new TrackInfoLoadListener(Audio246770.this, pendingItem).onTrackInfo(trackInfo);
								return;
							}
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new TrackInfoLoadListener(Audio246770.this, pendingItem).onTrackInfo(null);
										Toast.makeText(Audio246770.this.getApplicationContext(), "Error: Could not read info from audio file.", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
					if(pendingItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try
						{
							// Assets are opened relative to the list's folder. Example: folder
							// "audio" and url "a.mp3" open "audio/a.mp3"; an empty or null folder
							// opens "a.mp3".
							String fileName = pendingItem.url;
							String foldername = this.playlist.folder;
							String assetPath = foldername != null && !"".equals(foldername) ? foldername + "/" +
									fileName : fileName;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the task never starts. The state is
							// cleared and a title-only dialog replaces it, with a toast.
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if(this.handler != null)
							{
								this.handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										new ShowTrackInfoRunnable(Audio246770.this, pendingItem).run();
										Toast.makeText(Audio246770.this.getApplicationContext(), "Error: Could not load audio file (" + pendingItem.url + ").", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					else
					{
						OfflineTrackInfoTask task = new OfflineTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{pendingItem.url});
					}
				}
			}
			else if(this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						Audio246770.this.removeDialog(3);
						Toast.makeText(Audio246770.this.getApplicationContext(), "Error: Could not get info for selected audio file.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the sub-menu entries that match the saved shuffle and repeat modes; an unknown
		// repeat mode checks OFF.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if(shuffleModeMenu != null)
			{
				MenuItem checkedItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						?  R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if(repeatModeMenu != null)
			{
				Playlist.RepeatMode mode = this.getRepeatMode();
				int repeatId;
				switch(mode)
				{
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
				MenuItem checkedItem = repeatModeMenu.findItem(repeatId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 come from applySoundWithPermission and set sound types 1, 2 and
		// 4. An empty result array, as when the request is interrupted, does nothing.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						this.setTrackAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						this.setTrackAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0)
				{
					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						this.setTrackAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including ones handled by super.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists react to a restart. The manager's status decides: EXPANDED expands
		// again and SAVED reloads with the 24-hour maximum age.
		if(this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio246770_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				this.expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				this.loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marked here and cleared again in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is written only when a fetch is in progress; onCreate treats its
		// presence as an interrupted fetch.
		if(this.pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the saved value
		// is the last one recorded.
		if(this.showingTrackInfo)
		{
			if(this.trackInfoView != null)
			{
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on every start.
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if(!this.serviceBound && !this.serviceStarted)
		{
			this.serviceStarted = true;
			Intent intent = new Intent("com.mivorio.dev516013.app727475.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start where it is not bound; its connection callback
		// starts CacheStateTask.
		if(!this.cacheServiceBound)
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so registrations stay paired.
		if(this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516013.app727475.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
				this.registerReceiver(this.audioServiceReceiver, filter);
		}
		if(this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516013.app727475.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null)
				this.registerReceiver(this.setRingtoneReceiver, filter);
		}
		if(this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null)
				this.registerReceiver(this.playlistManagerReceiver, filter);
		}
		if(this.audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(this.audioCacheServiceReceiver, filter);
		}
		// Refreshes the seek bar with whatever service reference is held at this point.
		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if(this.playlistExpandable && !Audio246770_PlaylistManager.isSavingOrExpanding(this))
			this.savePlaylist();
		// Cancelled so the background pass stops reading services that are about to be unbound.
		if(this.cacheStateTask != null)
		{
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again; a bind still pending is
		// released too.
		if(this.serviceBound || this.serviceStarted)
		{
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}
		// Each unbind is guarded by its flag, since unbinding a connection that is not bound
		// throws.
		if(this.cacheServiceBound)
		{
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if(this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if(this.setRingtoneReceiver != null)
		{
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if(this.playlistManagerReceiver != null)
		{
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if(this.audioCacheServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// The cached title view and seek bar are dropped so they are looked up again after the
		// next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int fg)
	{
		// bg -1 means the swatch has no background colour; fg is passed on, where -1 makes
		// applyToolbarColors use theme colours.
		if(bg != -1)
		{
			this.toolbarColor = bg;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		this.applyToolbarColors(fg);
	}

	/**
	 * super is not called, so leaving the activity by the user triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the share line for one item, always wrapped in the listening_to string. Examples:
	 * title "Song", artist "A", year "2001" gives "Song (A, 2001)"; only album "B" gives "Song
	 * (B)"; no title gives the URL; a null item or empty URL gives "". The URL is appended after a
	 * titled item only when showsUrl is true.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text;
		String title;
		if(item != null)
		{
			title = item.title;
			if(title != null && title.length() > 0)
			{
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if(artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				if(album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				if(year != null && year.length() > 0)
				{
					hasYear = true;
				}
				if(hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
						{
							text += ", " + album;
						}
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						text += album;
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if(item.showsUrl())
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			}
			else
			{
				String url = item.url;
				if(url != null && url.length() > 0)
				{
					text = item.url;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return this.getString(R.string.listening_to, new Object[]{text});
	}

	/**
	 * Second permission step: external storage. The pending code and row are stored first so
	 * onRequestPermissionsResult can finish the job; when the permission is already granted the
	 * sound is set at once and the pending values are cleared.
	 */
	private void applySoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, the request is made only after the user
			// confirms; negative, other buttons and cancel all drop the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the pending code field at click time, which still holds the
								// code stored above.
								ActivityCompat.requestPermissions(Audio246770.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch(requestCode) {
				case 1: {
					this.setTrackAsSound(itemIndex, 1);
					break;
				}
				case 2: {
					this.setTrackAsSound(itemIndex, 2);
					break;
				}
				case 3: {
					this.setTrackAsSound(itemIndex, 4);
					break;
				}
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved list file if it is no older than the given age.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.LOAD", null, this, Audio246770_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246770_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Small setters the nested helper classes call on their owning activity.
	 */
	private void clearTrackInfoTask() { trackInfoTask = null; }
	private void clearTrackInfoItem() { pendingTrackItem = null; }
	private void resetTrackInfoScroll() { trackInfoScrollY = 0; }

	// Fills the track info fields shown by dialog 2
	private void showTrackInfo(AudioItem item, TrackInfo2 metadata) {
		// The sentinel from TrackInfo2.empty() is detected by identity, so it gives the same
		// title-only result as null.
		if(metadata != null && metadata != TrackInfo2.empty()) {
			String eol = System.getProperty("line.separator");
			String description = metadata.getDescription();
			if(description.length() > 0) {
				// With a description the title becomes the item title, two line separators and the
				// description.
				this.trackInfoTitle = item.title + eol + eol + description;
			}
			else {
				this.trackInfoTitle = item.title;
			}
			int streamStatus = metadata.online;
			String streamStatusText;
			// online 0 reads as offline and any other value as online. The status block then has
			// five lines: status, current and unique listeners, peak, maximum, and bitrate.
			if(streamStatus == 0) {
				streamStatusText = this.getString(R.string.metadata_status_offline);
			}
			else {
				streamStatusText = this.getString(R.string.metadata_status_online);
			}
			streamStatusText += eol;
			streamStatusText += this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			streamStatusText += eol;
			streamStatusText += this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			streamStatusText += eol;
			streamStatusText += this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
			streamStatusText += eol;
			streamStatusText += this.getString(R.string.metadata_bitrate, metadata.bitrate);
			this.trackInfoShoutcast = streamStatusText;
		}
		else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year stay blank for streams; the status block replaces them.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, because it may be called from the fetch's
	 * callback, then posts the dialog work to the handler: remove the progress dialog, fill the
	 * fields, reset the scroll and show dialog 2.
	 */
	private void showTrackInfoLater(final AudioItem item, final TrackInfo2 trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio246770.this.removeDialog(3);
					Audio246770.this.showTrackInfo(item, trackInfo);
					Audio246770.this.trackInfoScrollY = 0;
					Audio246770.this.showingTrackInfo = true;
					Audio246770.this.showDialog(2);
					Audio246770.this.isNewBadHtml(item.url);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
		{
			// SHUFFLE keeps the current icon and only tints it active; every other mode resets the
			// icon and tints it inactive.
			switch(mode)
			{
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The local list is shuffled whenever SHUFFLE is chosen, even if it was already shuffled.
		if(this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist;
		if(this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the local
				// list's. When both are the same object, or already share an order, a second
				// shuffle is skipped, so the service plays in the order the rows show.
				boolean shuffleService;
				if(this.playlist != null)
					shuffleService = !servicePlaylist.hasSameOrder(this.playlist);
				else
					shuffleService = true;
				if(shuffleService)
					servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// The mode is stored under PLAYLIST_MODE with a synchronous commit; getShuffleMode reads
		// it back.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
		{
			// ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain icon; both are tinted
			// active, and OFF is tinted inactive.
			switch(mode)
			{
			case OFF:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

				repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the mode before the local list, then the choice is stored under
		// REPEAT_MODE.
		if(this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if(this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			this.showToast(message);
		}
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// The pause button shows only while playing and the service plays this list; in every
		// other case the play button shows. Exactly one of the two is visible when both exist.
		boolean showPause = playing && this.isPlayingPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isFileCached(String uri) {
		// True only with a bound cache service, a non-empty URI and a file that exists at the
		// service's path for it.
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	private boolean isNewBadHtml(String url) {
		// A null URL is never new. Example: after a failed fetch for "u", isNewBadHtml("u") is
		// false and any other URL is true.
		return url != null && !url.equals(this.lastBadHtml);
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. With no list in the service the new
		// list is simply handed over.
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds the displayed list, the index check is skipped;
				// when it holds content that does not match the new list, the new list is not
				// handed over at all.
				if(!servicePlaylist.isEqualTo(this.playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The current index is kept only while it still points at the playing item;
					// otherwise the playing item is found in the new list by identity, then by
					// URI. Example: playing "b.mp3" at index 3 in the old list and index 5 in the
					// new one makes 5 current.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so row styling matches the
				// service.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.trackIndex = 0;
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;
		// Settings.System.canWrite exists from API 23; below that the method returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// The toast is created once with empty text and then reused for each message.
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * First permission step: write-settings. OK opens the system screen for this package with
	 * request code 50, answered in onActivityResult; negative, other buttons and cancel drop the
	 * pending request.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516013.app727475"));
						Audio246770.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasTelephony() {
		boolean hasTelephony;
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = true;
			}
			else {
				hasTelephony = false;
			}
		}
		else {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private void startRefreshAnimation() {
		// With the menu item present its action view becomes a progress layout; without it the
		// request is remembered for onCreateOptionsMenu.
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
			this.startProgressWhenReady = false;
		}
		else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			// The flag is cleared in both cases, so a spinner requested before the menu existed is
			// not started later.
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.startProgressWhenReady = false;
	}

	private void applyToolbarColors(int swatchColor) {
		// -1 takes the primary colour of the toolbar theme when the attribute is set, otherwise
		// keeps the previous active colour. The inactive colour is the theme's secondary colour,
		// or the active colour when there is no theme.
		if(swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, toolbarTheme));
			}
		}
		else {
			this.activeColor = swatchColor;
		}
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeById(this, toolbarTheme), this.activeColor);
		}
		ImageView view = (ImageView)this.findViewById(R.id.play);
		if(view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)this.findViewById(R.id.pause);
		if(view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView)this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
		view = (ImageView)this.findViewById(R.id.prev);
		if(view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)this.findViewById(R.id.next);
		if(view != null) {
			view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
		// updateRepeatIndicator tint them active when their mode is on.
		view = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	private void setTrackAsSound(int itemIndex, int soundType) {
		// Needs mounted external storage, a list, and a valid row. Live streams are refused, and a
		// ringtone (type 1) is refused without telephony. Otherwise SetRingtoneService receives
		// the item, the list folder and the type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}
				if(item != null) {
					if(item.streamInfo.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if(!this.hasTelephony() && soundType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(intent);
						}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		String name;
		// Only 1, 2 and 4 are valid; any other value throws. Request code 3 reaches here as type
		// 4, so 3 never arrives.
		switch(soundType) {
			case 1:
			{
				name = this.getString(R.string.ringtone);
				break;
			}
			case 2:
			{
				name = this.getString(R.string.notification_sound);
				break;
			}
			case 4:
			{
				name = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return name;
	}

	private void setTrackTitle(String text) {
		// The text is stored even when no title view exists, so onSaveInstanceState and the
		// receivers still see it.
		this.statusText = text;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The list given to the manager carries only the storage key, modes and owner, with no tracks;
	 * the track arrays travel as resource ids in the intent. The manager expands, saves the
	 * result, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio246770_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio246770/playlist_727475_516013_246770";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio246770_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246770_track_files);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246770_track_titles);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246770_track_descriptions);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246770_track_types);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246770_playlist.json");
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if(this.recyclerView != null) {
			// The adapter is created once and afterwards only given the new list, so scroll state
			// and listeners are kept.
			if(this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio246770));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				// Scrolls back to the row saveListPosition stored, or row 0.
				int listIndex = prefs.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// Same first-start autoplay rule as the service connection: play row 0 when the
			// service is stopped, or paused on another list, then clear freshStart.
			if(this.freshStart && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
				this.freshStart = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			// The stored name is parsed with valueOf, which throws for a name that matches no
			// constant. Because valueOf never returns null, the fallbacks below apply only when no
			// preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516013.app727475.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void saveListPosition() {
		if(this.layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible, together
			// with the list's playback state and current index.
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		boolean playingPlaylist;
		// Depends only on the service holding a matching list, not on whether it is playing.
		if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
			playingPlaylist = true;
		}
		else {
			playingPlaylist = false;
		}
		return playingPlaylist;
	}

	private void updateSeekBar() {
		// Looked up again on every call because onStop clears the field. The bar is enabled only
		// while the service plays this list; its maximum is the track duration, and progress and
		// time texts come from the service, with -1 shown as "0:00".
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only while no title view is cached, as
					// after playTrack or onStop cleared it.
					if(this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}
					int position = this.audioService.getPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if(duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list, but the time text
				// follows the drag in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && Audio246770.this.audioService != null) {
							if(Audio246770.this.isPlayingPlaylist()) {
								Audio246770.this.audioService.seekTo(progress);
							}
							Audio246770.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				this.updatePlayPauseVisibility(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// The list to save goes to the manager first, then the SAVE intent; the resulting
		// PLAYLIST_SAVED broadcast needs no handling here.
		Intent intent = new Intent("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.SAVE", null, this, Audio246770_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", "Audio246770_playlist.json");
		Audio246770_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void playTrack(int itemIndex) {
		// The local index is set first; playback needs both a row item from the adapter and a
		// service reference.
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(itemIndex);
		}
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// The play intent carries the row index. The title view is dropped so the next
			// updateSeekBar fills the title from the service.
			intent.putExtra("com.mivorio.dev516013.app727475.extra.TRACK_INDEX", itemIndex);
			this.startService(intent);
			this.trackTitleView = null;
			// Before the connection exists, the same intent is also used to bind; once bound, the
			// seek bar is refreshed at once.
			if(!this.serviceBound) {
				this.serviceStarted = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev516013.app727475.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev516013.app727475.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's broadcasts: LOADED and EXPANDED adopt the manager's list, NOT_LOADED
	 * starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service is updated only when it exists and holds no list or one that matches
				// the list shown before the replacement below.
				if(Audio246770.this.audioService == null
						|| Audio246770.this.audioService.getPlaylist() != null && !Audio246770.this.audioService.getPlaylist().matches(Audio246770.this.playlist))
				{
					updateService = false;
				}
				// Saved modes are read before the new list replaces the old one and are applied to
				// it, so a loaded file cannot change the user's modes.
				Playlist.RepeatMode repeatMode = Audio246770.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio246770.this.getShuffleMode();
				Playlist loaded = Audio246770_PlaylistManager.getCurrentPlaylist();
				if(loaded != null)
				{
					Audio246770.this.playlist = loaded;
					Audio246770.this.playlist.repeatMode = repeatMode;
					Audio246770.this.playlist.shuffleMode = shuffleMode;
					Audio246770.this.syncServicePlaylist(Audio246770.this.playlist);
					Audio246770.this.refreshPlaylistView();
					Audio246770.this.updateShuffleIndicator(Audio246770.this.getShuffleMode());
					Audio246770.this.updateRepeatIndicator(Audio246770.this.getRepeatMode());
					// The loaded list is saved again at once; the expanded branch below skips this
					// step because the expand request already asked the manager to save.
					Audio246770.this.savePlaylist();
					if(updateService)
					{
						Audio246770.this.audioService.setPlaylist(Audio246770.this.playlist);
						Audio246770.this.audioService.trackIndex = 0;
					}
					Audio246770.this.updateSeekBar();
					// A paused service playing this list restarts the blinking current time.
					if(Audio246770.this.audioService != null && Audio246770.this.isPlayingPlaylist()
							&& Audio246770.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(Audio246770.this.blinker != null)
							Audio246770.this.blinker.start();
					}
				}
			}
			else if("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio246770.this.expandPlaylist();
			}
			else if("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(Audio246770.this.audioService == null
						|| Audio246770.this.audioService.getPlaylist() != null && !Audio246770.this.audioService.getPlaylist().matches(Audio246770.this.playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Audio246770.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio246770.this.getShuffleMode();
				Playlist expanded = Audio246770_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					Audio246770.this.playlist = expanded;
					Audio246770.this.playlist.repeatMode = repeatMode;
					Audio246770.this.playlist.shuffleMode = shuffleMode;
					Audio246770.this.syncServicePlaylist(Audio246770.this.playlist);
					Audio246770.this.refreshPlaylistView();
					Audio246770.this.updateShuffleIndicator(Audio246770.this.getShuffleMode());
					Audio246770.this.updateRepeatIndicator(Audio246770.this.getRepeatMode());
					if(updateService)
					{
						Audio246770.this.audioService.setPlaylist(Audio246770.this.playlist);
						Audio246770.this.audioService.trackIndex = 0;
					}
				}
				Audio246770.this.stopRefreshAnimation();
			}
			else if(!"com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS");
				if(statusExtra != null)
				{
					// valueOf throws for a status name that matches no constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch(status)
					{
						case ERROR_EXPANDING:
							Audio246770.this.stopRefreshAnimation();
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(Audio246770.this.playlist != null && intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false))
			{
				// The row is found by URL; a download for a URL not in this list is ignored.
				int index = Audio246770.this.playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI"));
				if(index != -1)
					Audio246770.this.playTrack(index);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this list. STATE_CHANGED updates
	 * buttons, title, seek bar and blinking, then redraws rows; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(Audio246770.this.isPlayingPlaylist())
			{
				if("com.mivorio.dev516013.app727475.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.STATE");
					intent.getIntExtra("com.mivorio.dev516013.app727475.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlaybackState.valueOf(state))
					{
						// Preparing shows the pause button, stops blinking, and resets the bar and
						// time for the new track.
						case Preparing:
							if(Audio246770.this.audioService != null)
								Audio246770.this.setTrackTitle(Audio246770.this.audioService.getTrackTitle());
							Audio246770.this.updatePlayPauseVisibility(true);
							if(Audio246770.this.blinker != null && Audio246770.this.currentTimeView != null)
							{
								Audio246770.this.blinker.stop();
								Audio246770.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if(Audio246770.this.seekBar != null)
								Audio246770.this.seekBar.setProgress(0);
							Audio246770.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							if(Audio246770.this.seekBar == null)
								Audio246770.this.seekBar = (SeekBar)Audio246770.this.findViewById(R.id.seekbar);
							if(Audio246770.this.seekBar != null)
								Audio246770.this.seekBar.setProgress(0);
							Audio246770.this.setCurrentTimeText("0:00");
							Audio246770.this.updatePlayPauseVisibility(false);
							if(Audio246770.this.blinker != null && Audio246770.this.currentTimeView != null)
							{
								Audio246770.this.blinker.stop();
								Audio246770.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if(Audio246770.this.statusText != null
									&& !Audio246770.this.statusText.equals(Audio246770.this.getString(R.string.no_track)))
							{
								Audio246770.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio246770.this.updateSeekBar();
							Audio246770.this.updatePlayPauseVisibility(true);
							if(Audio246770.this.blinker != null && Audio246770.this.currentTimeView != null)
							{
								Audio246770.this.blinker.stop();
								Audio246770.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Pause keeps the position and starts blinking the current time.
						case Paused:
							Audio246770.this.updatePlayPauseVisibility(false);
							if(Audio246770.this.blinker != null)
								Audio246770.this.blinker.start();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio246770.this.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if("com.mivorio.dev516013.app727475.broadcast.POSITION_CHANGED".equals(action))
				{
					if(Audio246770.this.seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev516013.app727475.extra.SEEK_POSITION", 0);
						Audio246770.this.seekBar.setProgress(seekPosition);
						Audio246770.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.mivorio.dev516013.app727475.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. Non-empty text is blanked while the service is
					// stopped and the title is not already no_track, so a stopped player does not
					// show a stale title.
					if(nowPlaying != null && nowPlaying.length() != 0)
					{
						if(Audio246770.this.audioService != null && Audio246770.this.audioService.getState() == AudioService.PlaybackState.Stopped
								&& Audio246770.this.statusText != null
								&& !Audio246770.this.statusText.equals(Audio246770.this.getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					else
					{
						nowPlaying = Audio246770.this.getString(R.string.no_track);
					}
					Audio246770.this.setTrackTitle(nowPlaying);
				}
				else if(!"com.mivorio.dev516013.app727475.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev516013.app727475.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						Audio246770.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs in the background and reconciles each row's cache record with files and playback. A
	 * downloaded flag is cleared when its file is gone or storage is unavailable; queued items
	 * start downloading when connected; stale PLAYING or STREAMING records become STOPPED; the
	 * current row gets STREAMING, PLAYING or PAUSED. It returns whether anything changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio246770 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean canCache = ConnectionState.isStorageAvailable();
				boolean canPlay = ConnectionState.isConnected();
				if(this.activity.audioService != null) {
					boolean playlistIsPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service plays another list, each row is compared against
					// AudioItem.empty().
					AudioItem currentItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every row, so the cancel in onStop ends it
					// early.
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String fromUri = item.url;
							boolean currentTrack = item.isSameTrack(currentItem);
							if(this.activity.audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
								// Example: row 4 is marked downloaded but its file was deleted, so
								// its flag is cleared, changed becomes true, and the rows are
								// redrawn.
								if(cacheItem.downloaded && !(canCache && this.activity.isFileCached(fromUri))) {
									this.activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if(canPlay && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.streamInfo.isLive())
										this.activity.audioCacheService.download(item.url, false, false);
								}
								else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !currentTrack)) {
									this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if(playlistIsPlaying && currentTrack) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked.
					int count = this.activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String fromUri = item.url;
							if(this.activity.audioCacheService.contains(fromUri)
									&& this.activity.audioCacheService.getCacheItem(fromUri).downloaded
									&& !(canCache && this.activity.isFileCached(fromUri))) {
								this.activity.audioCacheService.setDownloaded(fromUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if(this.activity.playlist != null) {
					AudioCacheService cacheService = this.activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged cache leaves the rows alone.
			if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Forwards a loaded stream result to showTrackInfoLater for its item; onLoadError records the
	 * URL in the owner's lastBadHtml for the codes listed below.
	 */
	final class RemoteTrackInfoListener
		implements RemoteTrackInfoTask.Listener
	{
		final Audio246770 owner;
		final AudioItem item;

		RemoteTrackInfoListener(Audio246770 audio, AudioItem item)
		{
			this.owner = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
		{
			this.owner.showTrackInfoLater(this.item, trackInfo);
		}

		@Override
		public final void onLoadError(String url, int code)
		{
			// Only codes -3 and -1 fall through to keep the stream url in lastBadHtml; every other code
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
	 * Finishes a local-file fetch: removes the progress dialog, takes the title and description
	 * from the item and artist, album and year from the tag info (blank when null), clears the
	 * stream status, resets the scroll, and shows dialog 2.
	 */
	final class TrackInfoLoadListener
		implements TrackInfoListener
	{
		final Audio246770 owner;
		final AudioItem item;

		TrackInfoLoadListener(Audio246770 audio, AudioItem item)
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
	 * Title-only version of the same finish, used when an asset cannot be opened; every tag field
	 * and the stream status are blank.
	 */
	final class ShowTrackInfoRunnable
		implements Runnable
	{
		final Audio246770 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio246770 audio, AudioItem item)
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
	 * Unlike the two classes above, it writes no track info fields and only reports the failure.
	 */
	final class TrackInfoErrorRunnable
		implements Runnable
	{
		final Audio246770 owner;

		TrackInfoErrorRunnable(Audio246770 audio)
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
