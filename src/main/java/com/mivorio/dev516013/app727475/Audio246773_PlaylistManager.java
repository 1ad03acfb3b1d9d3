package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * {@link Service} subclass that loads, expands audio file paths,
  * and saves playlists
  *
  */
public class Audio246773_PlaylistManager extends IntentService
{
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written and is left alone; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			// Tell loader to stop loading or downloading
			if ((loader != null) &&
				(loader.isPending() || loader.isRunning()))
			{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		// Tell expander to stop
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
			
		super.onDestroy();
	}
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread. It is never
	 * reset, so after a CANCEL every later LOAD or EXPAND on this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * An IntentService must always have a constructor that calls the super constructor.
     * The String supplied  is used to name the worker thread, which is significant when debugging.
	 */
	public Audio246773_PlaylistManager()
	{
		super("Audio246773_PlaylistManager");
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * @return The status of the last playlist load/save/expand
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference name and the STATUS key must match setStatus, or readStatus always
		// returns UNKNOWN.
		SharedPreferences playlistManagerSettings = cw.getSharedPreferences(
				"com.mivorio.dev516013.app727475.Audio246773.PlaylistManager", Context.MODE_PRIVATE); 
		if ((playlistManagerSettings != null) &&
				playlistManagerSettings.contains("STATUS"))
		{
			String statusName = playlistManagerSettings.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so renaming a constant affects values already stored.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * @param cw Context wrapper
	 * @return true if playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param cw Context wrapper
	 * @return true if playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * @param cw Context wrapper
	 * @return true if the last playlist loaded or saved is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Static so it outlives each service instance. LOAD and EXPAND replace it on the worker
	 * thread; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * setter for current playlist
	 * @param newCurrentPlaylist Playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * getter for current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Load playlist from file
	 * @param filename File to load from
	 * @param maxAgeInMilliseconds Maximum age in milliseconds before we return PlaylistStatus.STALE
	 * @return Loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		long now = 0;
		long age = 0;

		// Kept in a field so CANCEL and onDestroy can mark it cancelled while it opens or reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so time spent opening does not count toward the age.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader is cancelled, no status is set here: it stays LOADING and null
				// is returned. A failed loader reports ERROR_LOADING.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!loader.isCancelled())
				{
					age = now - loader.timestamp;
					// A limit of zero or less accepts any age. Example: now 100000 and timestamp
					// 40000 give age 60000, which is fresh under 86400000. A timestamp after now
					// gives a negative age and STALE.
					if ((maxAgeInMilliseconds <= 0) ||
						(age >= 0 && age <= maxAgeInMilliseconds)) 
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{	
						// Ignore stale (or future-dated!) playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException extends IOException, so this catch must come first; the
				// reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save playlist to file
	 * @param playlist The playlist to save
	 * @param filename The file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) &&
			(filename != null) && !"".equals(filename)) 
		{
			// Set here too because EXPAND with save reaches this method without the SAVE branch.
			// It also stops onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that save completed successfully
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
			
		// Broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set status of last load/expand/save and save it as shared preference
	 * @param status New status to set
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		// Save the status as a shared preference so that
		// it can be read through readStatus()
		SharedPreferences playlistManagerSettings = getSharedPreferences(
				"com.mivorio.dev516013.app727475.Audio246773.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerSettings != null)
		{
			SharedPreferences.Editor playlistManagerEditor = playlistManagerSettings.edit();
			if (playlistManagerEditor != null)
			{
				playlistManagerEditor.putString("STATUS", status.name());
				// commit() writes synchronously on the calling thread, so the value is stored
				// before setStatus returns.
				playlistManagerEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error
	 * @param filename Filename being loaded into new playlist, or saved from existing playlist
	 * @param playlistId ID of playlist to expand
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the status field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) 
			intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist = null;
				
				final String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 * 60 * 60 * 1000, one day. Zero or less
				// disables the age check.
				final long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				
				if ((filename != null) && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
					// && binds tighter than ||. Cancellation is checked before the result, so a
					// playlist read before the cancel is discarded and currentPlaylist is
					// unchanged.
					if (cancelled ||
						(loader != null) && loader.isCancelled() ||
						(expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Broadcast that load completed successfully
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
							// Save loaded playlist as current
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
							// Sent after currentPlaylist is replaced, so receivers calling
							// getCurrentPlaylist get the loaded playlist. The status stays FRESH.
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Broadcast playlist didn't load
						Intent notLoadedIntent = new Intent();
						// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.setAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// Broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist builtPlaylist = null;
				
				// Read once, so the whole expand works on one playlist even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				
				if (null != playlistToExpand)
				{
					final String playlistId = playlistToExpand.id;
					
					// A missing id extra gives 0, for which getStringArray throws
					// Resources.NotFoundException, so all four ids are required.
					final int filesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
					
					// An empty filename disables the save. A null one passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(
							"com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) &&
							!"".equals(filename); 
					
					// Checked only once before building; a cancel during the build is caught by
					// expander.isCancelled() below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (null != playlistToExpand)
					{
						// Expand from resource ids
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so CANCEL and onDestroy can call cancel() while
							// items are added.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								// Set properties that we preserve from playlistToExpand
								expander.autoPlay = playlistToExpand.autoPlay;
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.autoAdvance = playlistToExpand.autoAdvance;
								
								// Build the expanded playlist from files, titles, descriptions and trackTypes
								builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if ((expander != null) &&
						expander.isCancelled())
					{
						// Broadcast that expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (builtPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (builtPlaylist != null)
						{
							// Broadcast that expand completed successfully
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
							// Replace current playlist with expanded one
							currentPlaylist = builtPlaylist;
							
							intentToBroadcast.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
				
							sendBroadcast(intentToBroadcast);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(builtPlaylist, filename);
						}
					}
					// A cancel seen before building was reported above.
					else if (!cancelled)
					{
						// Broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
				else
				{
					// Broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs intents one at a time. A
			// queued CANCEL would only be seen after the running load or expand finished.
			if ("com.mivorio.dev516013.app727475.Audio246773.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handle cancellation immediately on service request thread
				cancelled = true;

				// Tell loader to stop loading or downloading
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				// Tell expander to stop
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with intents still queued,
				// which then runs onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
