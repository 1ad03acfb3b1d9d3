/*
 * Keeps a map of audio cache entries keyed by source URI and runs their downloads, deletions and
 * persistence by starting worker services and listening for the broadcasts those workers send
 * back. Calls from bound clients or start intents change entry state in the map. The map's
 * listener turns each status change into a STATUS_CHANGE broadcast and passes it to the client
 * listener. Saving and loading go through the saver and loader services, and the tracked file
 * names decide which returning broadcast is acted on. Switching caches is a chain: save the
 * current file, then load the pending one when the save reports back.
 */
package com.mivorio.dev516013.app727475;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev516013.app727475.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheHolder method delegates to the current map and returns an empty or false default once
 * onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements CacheHolder {

    /**
     * This field is replaced whenever a cache file finishes loading, so no caller should keep a
     * reference to it across a load.
     */
    private CacheHolder cacheMap = new AudioCacheMap();

    /**
     * savingFileName and loadingFileName name the save or load still waiting for its result
     * broadcast and are set to empty in onCreate. loadedFileName is the file whose contents are
     * now in memory, and it is empty until the first successful load. pendingFileName is the file
     * to load once the current save ends.
     */
    private String savingFileName, loadingFileName, loadedFileName = "", pendingFileName = "";

    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy, and a null field
     * means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set when a save or load service is started, and cleared when its matching result broadcast
     * arrives or the receivers are torn down.
     */
    private boolean saving, loading;

    private final Handler handler = new Handler();

    /**
     * Client callback, called after the STATUS_CHANGE broadcast for each status change in the map.
     */
    private CacheListener listener;

    @Override
    public final CacheItem getCacheItem(final String fromUri) {
        return cacheMap != null ? cacheMap.getCacheItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return cacheMap != null ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String fromUri, final int val) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, val);
    }

    @Override
    public final void setProgressStatus(final String fromUri, final int val, final CacheState status) {
        if (cacheMap != null) cacheMap.setProgressStatus(fromUri, val, status);
    }

    @Override
    public final void setStatus(final String fromUri, final CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if (cacheMap != null) cacheMap.setPath(fromUri, path);
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the file is already usable or a download was started, and false for a null
     * or empty URI, no map, or no connection. A false return leaves the entry's status unchanged.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        // Reuses the cached file only if the map marks it downloaded and the file still exists on
        // disk. An entry marked downloaded whose file is gone falls through to a new download.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheState.READY);
                sendAlreadyInCacheBroadcast(fromUri, path, autoplay);
                return true;
            }
        }
        // Status goes to QUEUED before the downloader starts. The downloader's DOWNLOADING
        // broadcast later moves it on.
        if (ConnectionState.isConnected()) {
            cacheMap.setStatus(fromUri, CacheState.QUEUED);
            // The cache directory is created before the path is built, so the downloader can write
            // into it. A directory that already exists is left as it is.
            new File(cacheMap.getCacheDirPath()).mkdirs();
            final String path = cacheMap.createFilePath(fromUri);
            cacheMap.setPath(fromUri, path);
            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.mivorio.dev516013.app727475.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            downloadIntent.putExtra("com.mivorio.dev516013.app727475.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", autoplay);
            // The downloader is always sent OVERWRITE false, whatever the overwrite argument was.
            downloadIntent.putExtra("com.mivorio.dev516013.app727475.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev516013.app727475.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            return true;
        } else return false;
    }

    /**
     * Sends an error with an empty file extra, so receivers cannot tell which entry failed.
     */
    final void sendErrorBroadcast() {
        sendErrorBroadcast("");
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT, so filters that declare that category still
     * match.
     */
    final void sendErrorBroadcast(final String fromUri) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void sendErrorBroadcast(final String fromUri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so receivers must parse it with CacheState.valueOf.
     */
    final void sendStatusBroadcast(final String fromUri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String fromUri) {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(final String fromUri) {
        return cacheMap != null ? cacheMap.isDownloaded(fromUri) : false;
    }

    @Override
    public final CacheState getStatus(final String fromUri) {
        return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(final String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final String createFilePath(final String fromUri) {
        return cacheMap != null ? cacheMap.createFilePath(fromUri) : "";
    }

    /**
     * Does nothing if this file is already being loaded, so a repeated request does not start a
     * second loader. The result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null ||
                fileName.equals(loadingFileName)) {
            return;
        }
        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.mivorio.dev516013.app727475.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(loadIntent);
        // A direct load of the pending file also satisfies the pending switch. Clearing it stops a
        // later save result from loading the same file again.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Does nothing if the same file is already being saved. The result comes back through
     * AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null ||
                fileName.equals(savingFileName)) {
            return;
        }
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The whole in-memory map travels in the intent, so the saver writes the entries as they
        // were when this call ran.
        saveIntent.putExtra("com.mivorio.dev516013.app727475.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        saveIntent.putExtra("com.mivorio.dev516013.app727475.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(saveIntent);
    }

    /**
     * Switches to another cache file: the loaded cache is saved first and the new one is
     * loaded once saving has finished; with no cache loaded, the new one is loaded directly.
     */
    public final void switchCache(final String newCacheName) {
        // Example: with "a.dat" loaded, switching to "b.dat" sets pending to "b.dat" and saves
        // "a.dat". The SAVED broadcast for "a.dat" then calls loadCache("b.dat"), and LOADED for
        // "b.dat" makes it the loaded file.
        if (newCacheName.length() <= 0) return;
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(newCacheName);
            return; //no cache file to save
        }
        // Switching to the file already loaded only drops any earlier pending switch.
        if (!newCacheName.equals(loadedFileName)) {
            pendingFileName = newCacheName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING gets a cancel request. A QUEUED entry, or one in any other
     * state, is left alone. The downloader's CANCELLED broadcast later sets the status through
     * onDownloadReceive.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        final CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheState.QUEUED) return;
        // The cancel intent names the downloader class and its CANCEL action, with the URI to
        // stop.
        if (status == CacheState.DOWNLOADING) {
            final Intent cancelIntent = new Intent("com.mivorio.dev516013.app727475.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is no map, no URI, no connection, or the entry is not marked
     * downloaded. True means deletion was handled or started, not that it finished.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !ConnectionState.isConnected() || !cacheMap.isDownloaded(fromUri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(fromUri);
        // An empty stored path counts as success and leaves the entry's flags unchanged.
        if (path == null || path.length() <= 0) return true;
        // The file is deleted in the background and the method returns before that is done. The
        // outcome is known only from the DELETED or ERROR broadcast sent by the callback.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.READY);
                        sendDeletedBroadcast(fromUri, path);
                    } else {
                        sendErrorBroadcast(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
               }
            }).execute(path);
        } else {
            // A file already missing from disk is cleared from the entry at once, and no DELETED
            // broadcast is sent.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    /**
     * Tells clients a cached file was removed and gives the source URI and the path it used.
     */
    final void sendDeletedBroadcast(final String fromUri, final String absolutePath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.TO_PATH", absolutePath);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and carries only the cache file name.
     */
    final void sendCancelledBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when a usable copy exists. Autoplay is passed through so the
     * client can start playback just as it would after a download.
     */
    final void sendAlreadyInCacheBroadcast(final String fromUri, final String absolutePath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.TO_PATH", absolutePath);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void sendDownloadingBroadcast(final String fromUri, final String absolutePath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.TO_PATH", absolutePath);
        sendBroadcast(intent);
    }

    /**
     * Autoplay is copied from the downloader's result, and that value came from the original
     * download request.
     */
    final void sendDownloadedBroadcast(final String fromUri, final String absolutePath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.TO_PATH", absolutePath);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void sendSavedBroadcast(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev516013.app727475.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev516013.app727475.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder that wraps this service, so clients reach it through the
     * CacheHolder methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheHolder>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Makes sure a usable map exists, sets its listener to forward status changes, then registers
     * the three receivers.
     */
    @Override
    public void onCreate() {
        // The shared EMPTY map is swapped for a new one, so the service never writes into the
        // shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap();
        // The listener is tied to this map instance. Any map that replaces it must get the same
        // listener, as the loader receiver does.
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheState status) {
                sendStatusBroadcast(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev516013.app727475.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev516013.app727475.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app727475.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Registering a new saver receiver also resets the save tracking. No save result from
        // before this receiver existed could be matched anyway.
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Tiramisu on, the receiver is registered as not exported, which keeps broadcasts from
     * other apps out. Older platforms take no export flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered first and the tracking names are reset. This clears
     * savingFileName, so the final saveCache of the loaded file is not skipped. Its result is
     * never received, because the saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // If no cache file was ever loaded, loadedFileName is empty and saveCache returns without
        // saving.
        saveCache(loadedFileName);
        if (cacheMap != null) cacheMap.setListener(null);
        cacheMap = null;
    }

    /**
     * Each intent runs at most one operation, picked by its action. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
            // A save or load request with no file name falls back to one default cache file name.
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev516013.app727475_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev516013.app727475_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        } else if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev516013.app727475.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not restart the service for these commands if the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Passes downloader broadcasts to onDownloadReceive, where subclasses can change how they are
     * handled.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheService.this.onDownloadReceive(context, intent);
        }

    }

    /**
     * The DOWNLOADING test is a separate if, and the following else-if chain covers DOWNLOADED,
     * CANCELLED and ERROR. Each branch ignores URIs missing from the current map, such as
     * downloads begun before a different cache file was loaded.
     */
    protected void onDownloadReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev516013.app727475.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri)) return;
            final String absolutePath = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
            sendDownloadingBroadcast(fromUri, absolutePath);
        }
        // The downloaded flag is set before the status change. A listener told about DOWNLOADED
        // therefore already sees isDownloaded as true.
        if ("com.mivorio.dev516013.app727475.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri)) return;
            final String absolutePath = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.TO_PATH");
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev516013.app727475.extra.AUTOPLAY", false);
            sendDownloadedBroadcast(fromUri, absolutePath, autoplay);
        } else if ("com.mivorio.dev516013.app727475.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri)) return;
            cacheMap.setStatus(fromUri, CacheState.CANCELLED);
        }  else if ("com.mivorio.dev516013.app727475.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !cacheMap.contains(fromUri)) return;
            cacheMap.setStatus(fromUri, CacheState.ERROR);
            final String errorMessage = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.ERROR_MESSAGE");
            // The specific error broadcast is sent only when the downloader gave a message.
            // Otherwise the generic error is sent with an empty file extra, even though the entry
            // status was set to ERROR.
            if (errorMessage != null && errorMessage.length() > 0) {
                sendErrorBroadcast(fromUri, errorMessage);
            } else {
                sendErrorBroadcast();
            }

        }
    }

    /**
     * Acts only on broadcasts whose file name matches the save in progress, so results from other
     * saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendSavedBroadcast(fileName);
                    saving = false;
                    savingFileName = "";
                    // A pending switch goes ahead after SAVED, CANCELLED or ERROR alike, so a
                    // failed save still ends with the new cache being loaded.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelledBroadcast(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev516013.app727475.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Like the saver receiver, this acts only on the file name currently loading. On CANCELLED or
     * ERROR, the previous map and loadedFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The map read from the broadcast replaces the whole in-memory cache. Entries
                    // in the old map that were never saved are dropped.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev516013.app727475.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    // The new map gets the same forwarding listener as in onCreate. Without it,
                    // status changes in the loaded cache would produce no broadcasts or client
                    // callbacks.
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheState status) {
                            sendStatusBroadcast(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    sendLoadedBroadcast(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load sends the same CANCELLED broadcast as a cancelled save, so
                // receivers can tell them apart only by file name.
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev516013.app727475.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev516013.app727475.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }

    }

}
