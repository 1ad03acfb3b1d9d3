/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reports each outcome as a broadcast, and records progress as a PlaylistStatus. Each status
 * change goes to a volatile field and, through setStatus, to a private preferences file. That lets
 * the static readStatus and is* helpers report progress from any ContextWrapper without a
 * reference to the service. The playlist last loaded or expanded is kept in a static field shared
 * by all instances; EXPAND builds on it and SAVE writes it, so a LOAD or EXPAND must succeed
 * first. CANCEL is handled on the main thread in onStartCommand, which flags the running loader or
 * builder; the worker checks those flags once its step returns.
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

public class Audio246766_PlaylistManager extends IntentService {
	
	/**
	 * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
	 * main thread and broadcastError copies it into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced on each load or save, and the builder on each expand; both may be marked cancelled
	 * from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL request and read by the worker when it decides whether a load or expand ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Null until a LOAD or EXPAND succeeds, since only those paths assign it in this class; being
	 * static, it outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	
	public Audio246766_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio246766_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN while nothing has been stored yet; otherwise it maps the stored name back
	 * with valueOf, so the stored string must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			rval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return rval;
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the following
	 * broadcast goes out, and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted value, so it works from any component; once a load ends the stored
	 * value has moved on, for example to FRESH or STALE, and this returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well because an expand may finish with a save of the new playlist.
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
	 * The STATUS extra takes the current field, so each caller sets the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.ERROR");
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
	 * A loader is not cancelled while saving, so a save under way is left to finish; a pending or
	 * running load or build is marked cancelled.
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
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect on the request
	 * the worker is already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.CANCEL".equals(action)) {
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
		// Every intent is still queued, CANCEL included, and onHandleIntent does nothing with
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day; zero or less switches the age
				// check off in loadPlaylistFile.
				long maxAge = intent.getLongExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked first, so a cancel seen by the flag, the loader or
					// the builder overrides any playlist that was returned.
					if(cancelled 
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(playlist == null) {
						// A null result without cancel carries the reason in the STATUS extra,
						// such as NOT_FOUND or STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver can read it through
							// getCurrentPlaylist right away; status stays FRESH as set by
							// loadPlaylistFile.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no base playlist the outer else reports ERROR_EXPANDING with neither
				// filename nor id.
				Playlist basePlaylist = getCurrentPlaylist();
				String originalPlaylistId = "";
				Playlist newPlaylist = null;
				if(basePlaylist != null) {
					originalPlaylistId = basePlaylist.id;
					// Each resource ID falls back to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false; 
					// Only an empty filename blocks the flag; a null one lets it through, and
					// savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// The builder takes the base id and name and copies shuffle, repeat,
							// auto-play and auto-advance before the four resource arrays are added
							// in one addTracks call.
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
					// Checked before newPlaylist, so a cancel during the build reports
					// CANCELLED_EXPANDING even when build returned a playlist.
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
							broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the shared one before sending, and its id
							// goes out as PLAYLIST_ID.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers get that
						// first and then PLAYLIST_SAVED or an ERROR broadcast.
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist; if no LOAD or EXPAND has succeeded it is null and
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new PlaylistLoader wrapping the playlist; status is SAVING while it runs,
	 * which keeps onDestroy from cancelling it. An IOException gives ERROR_SAVING and an ERROR
	 * broadcast with the filename.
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
					broadcastIntent.setAction("com.mivorio.dev516013.app727475.Audio246766.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * within the age limit; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before the load so time spent loading is not counted in the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves status at LOADING and returns null; a failed one
				// reports ERROR_LOADING.
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if(!loader.isCancelled()) {
					// Example: with the default limit 86400000 and a timestamp 90000000 ms before
					// now, the age exceeds the limit and gives STALE; a timestamp after now gives
					// a negative age, which is STALE too.
					long playlistAge = nowMillis - loader.timestamp;
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
