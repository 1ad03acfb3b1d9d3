/*
 * Takes playlist load, expand and save requests and handles them in order on a background worker
 * thread, telling the app the outcome by broadcast and tracking progress as a PlaylistStatus.
 * setStatus keeps each status both in a volatile field and in a private preferences file. The
 * static readStatus and is* helpers read that file, so any component with a ContextWrapper can
 * check progress. A static field holds the playlist last loaded or expanded; EXPAND extends it and
 * SAVE writes it, which needs an earlier successful LOAD or EXPAND. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the active loader or builder for the worker to
 * notice.
 */
package com.mivorio.dev516013.app727475;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio246768_PlaylistManager extends IntentService {
	
	/**
	 * Last value given to setStatus; volatile since onDestroy reads it on the main thread and
	 * broadcastError puts it in the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * A new loader is made for each load or save and a new builder for each expand; the main
	 * thread may mark either cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Raised by a CANCEL request; the worker reads it to decide whether a load or expand ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Stays null until a LOAD or EXPAND succeeds, the only paths here that assign it; it is
	 * static, so it outlives one service instance.
	 */
	private static Playlist currentPlaylist;
	
	public Audio246768_PlaylistManager() {
		// This name is given to the IntentService worker thread.
		super("Audio246768_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been written; otherwise valueOf turns the stored name back
	 * into a constant, so the stored string must name a PlaylistStatus value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			rval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rval;
	}

	/**
	 * commit is synchronous, so the new status is stored before the next broadcast, and a receiver
	 * calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Uses only the stored value, so any component can call it; after a load ends the stored
	 * status has changed, for instance to FRESH or NOT_FOUND, and this is false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Includes EXPANDING because an expand can end by saving the new playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra copies the current field, so callers set the failure status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader is left alone while saving so an ongoing save can finish; any pending or running
	 * load or build is cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(builder != null) {
			if(builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called on the main thread before the intent is queued, so CANCEL reaches the request the
	 * worker is handling now instead of waiting in the queue after it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// All intents are still queued, CANCEL too, and onHandleIntent takes no action on CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, one day; a value of zero or less disables
				// the check in loadPlaylistFile.
				long maxAge = intent.getLongExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation is tested before the result, so a cancel from the flag, the
					// loader or the builder wins over any returned playlist.
					if(cancelled 
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(playlist == null) {
						// The null result without cancel is explained by the STATUS extra, for
						// example STALE or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver can call getCurrentPlaylist
							// immediately; status remains FRESH from loadPlaylistFile.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If there is no base playlist, the outer else sends ERROR_EXPANDING without
				// filename or id.
				Playlist basePlaylist = getCurrentPlaylist();
				String originalPlaylistId = "";
				Playlist newPlaylist = null;
				if(basePlaylist != null) {
					originalPlaylistId = basePlaylist.id;
					// Resource IDs fall back to 0 when an extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false; 
					// Only an empty filename stops the flag; a null filename passes, and
					// savePlaylist then gives ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The builder reuses the base id and name and takes over shuffle,
							// repeat, auto-play and auto-advance; then addTracks adds the four
							// resource arrays together.
							builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if(builder != null) {
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioNames = res.getStringArray(titlesResId);
								String[] audioDescriptions = res.getStringArray(descriptionsResId);
								String[] audioTrackTypes = res.getStringArray(trackTypesResId);
								builder.shuffleMode = basePlaylist.shuffleMode;
								builder.repeatMode = basePlaylist.repeatMode;
								builder.autoPlay = basePlaylist.autoPlay;
								builder.autoAdvance = basePlaylist.autoAdvance;
								newPlaylist = builder.addTracks(audioFiles, audioNames, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// Tested before newPlaylist, so a cancel that came during the build gives
					// CANCELLED_EXPANDING even if build returned a playlist.
					if((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if(newPlaylist == null) {
						// A cancel seen before building was reported above.
						if(!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes the shared one before the broadcast, which
							// sends its id as PLAYLIST_ID.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the PLAYLIST_EXPANDED broadcast, so receivers see that
						// before PLAYLIST_SAVED or an ERROR broadcast.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.SAVE".equals(action)) {
				// Writes the shared playlist, which is null until a LOAD or EXPAND succeeds;
				// savePlaylist answers null with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves through a fresh PlaylistLoader wrapping the playlist; while status is SAVING,
	 * onDestroy does not cancel it. On IOException it sets ERROR_SAVING and broadcasts an ERROR
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246768.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Yields a playlist only if the load did not fail, was not cancelled and is inside the age
	 * limit; otherwise it yields null and the status records the reason.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Read before loading so the load's own duration does not add to the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that throws nothing leaves status at LOADING and returns null;
				// a failed one reports ERROR_LOADING.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if(!loader.isCancelled()) {
					// Example: with limit 86400000 and a timestamp 90000000 ms in the past, the
					// age is over the limit, giving STALE; a future timestamp makes the age
					// negative, also STALE.
					long playlistAge = nowMillis - loader.timestamp;
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass, so a missing file gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
