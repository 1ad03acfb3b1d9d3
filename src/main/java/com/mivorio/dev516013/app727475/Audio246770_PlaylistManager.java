/*
 * Loads, expands and saves one shared playlist in response to LOAD, EXPAND, SAVE and CANCEL
 * intents. Each step is recorded in a status that is kept both in a volatile field and in
 * SharedPreferences, and its outcome is announced by broadcast. onHandleIntent handles queued
 * intents one at a time on the worker thread, while onStartCommand sees CANCEL on the main thread
 * first and flags the running loader or builder. The result goes into a static field that EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist call must come before them.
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

public class Audio246770_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives each service instance between intents; EXPAND builds from it
   * and SAVE writes it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the main thread sets its state to CANCELLED in onStartCommand and onDestroy
   * while the worker thread uses it; it holds whichever loader was last created for loading or
   * saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Builder from the latest EXPAND; volatile because the main thread may cancel it mid-build.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the status that broadcastError and the not-loaded broadcast report;
   * readStatus reads the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio246770_PlaylistManager()
  {
    super("Audio246770_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null on cancel, failure, staleness or an exception; a cancel without an exception
   * leaves the status unchanged, a failure reports ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The clock is read before loading, so age counts from the start of the load. With the
        // default one-day maxAge of 86400000 ms, a file stamped 25 hours earlier gives an age of
        // 90000000, which is over the limit and so STALE.
        long now = System.currentTimeMillis();
        // If the loader is cancelled from another thread, neither branch below runs and the status
        // stays as the caller set it; onHandleIntent then spots the cancel through isCancelled.
        this.loader.load(this, fileName);
        if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else if (!this.loader.isCancelled())
        {
          long age = now - this.loader.timestamp;
          // a saved playlist older than maxAge (or from the future) is reported as stale
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // The playlist is built only after the age check passes, so a stale file never yields
            // a playlist.
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // Same preferences file and STATUS key that setStatus writes, so any context can query
    // progress without reaching the service instance.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager", Context.MODE_PRIVATE);
    // A missing key yields UNKNOWN, and a stored name matching no constant
    // makes valueOf throw.
    return (preferences != null) && (preferences.contains("STATUS"))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success it ends with SAVED and a PLAYLIST_SAVED broadcast carrying the file name. A null
   * playlist, a null or empty name, or an IOException falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING means onDestroy will leave this write
      // alone.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(intent);
        // Returning here keeps a successful save from reaching the error lines below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the stored status is updated before any broadcast sent
        // after this call returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell which failure or cancel happened from this status name; the file name and
    // playlist id extras are added only when not null.
    intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // Each of these queries reads the persisted status afresh; an in-progress value stays until a
    // later setStatus replaces it.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A pending or running load is marked cancelled, but a save is not, because the status is
    // SAVING then.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Set only by an EXPAND that asks for it; it makes the expanded playlist be written to the
    // given file.
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
        // The default maxAge is 86400000 ms, one day; a value of zero or less turns off the
        // staleness check in loadPlaylist.
        long maxAge = intent.getLongExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty name ends as ERROR_LOADING; broadcastError then omits a null name.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // Any of the three cancel signals (service flag, loader state, builder state) turns the
          // result into CANCELLED_LOADING, even when a playlist was loaded.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // Status here is STALE, NOT_FOUND or ERROR_LOADING.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The current playlist is captured once here, so the whole expansion works from one
        // playlist even if the static field is replaced meanwhile.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // All four resource ids are needed: a missing one stays 0, and getStringArray throws
          // Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, so a requested save then reaches savePlaylist and
          // ends as ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel seen before building is reported here and skips the build; the later
          // !cancelled test stops a second error report.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                // Playback settings are copied from the source playlist so the expanded one keeps
                // them; the four arrays are handed to addTracks together.
                builder.shuffleMode = sourcePlaylist.shuffleMode;
                builder.repeatMode = sourcePlaylist.repeatMode;
                builder.autoPlay = sourcePlaylist.autoPlay;
                builder.autoAdvance = sourcePlaylist.autoAdvance;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A builder cancelled while it was building takes precedence over any result, so nothing
          // is published.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is set before the broadcast, as with a load.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs after EXPANDED is broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
          }
          // A cancel seen before building was reported above.
          else if (!this.cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // Without a current playlist there is nothing to expand, so the error carries neither a
          // file name nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or file name makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516013.app727475.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        // cancelling is handled in onStartCommand
        "com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is caught here on the main thread, before it reaches the queue behind the running
    // work. It sets the flag, cancels the loader and builder, and requests a stop, which leads to
    // onDestroy. The intent is still passed on to the superclass, and onHandleIntent then ignores
    // it.
    if ((intent != null) && ("com.mivorio.dev516013.app727475.Audio246770.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
