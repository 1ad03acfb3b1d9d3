/*
 * Keeps the application Context in a volatile static set by init and answers every query from it
 * at call time, so nothing is cached between calls. Network checks read ConnectivityManager's
 * active network, the storage check tests the cache directory named by AudioCacheMap.EMPTY, and
 * the settings read the default SharedPreferences. Before init the queries fall back to fixed
 * answers instead of failing.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Network and storage state and the two cache settings, for code that has no Context at hand.
 * MivorioApplication calls init once per process.
 */
public final class ConnectionState {

    /** Setting: a downloaded file keeps its downloaded mark while the file exists. */
    public static final String KEY_KEEP_CACHE = "keep_cache";

    /** Setting: queued items are downloaded by the screens' cache tasks. */
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";

    /**
     * volatile, so a Context set by init on one thread is seen by queries on any other.
     */
    private static volatile Context appContext;

    private ConnectionState() {
    }

    public static void init(Context context) {
        // The application Context is kept rather than the caller's, so a static field never holds
        // on to an activity.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        // The field is read once into a local, so the null check and the use see the same value.
        final Context context = appContext;
        if (context == null) return null;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** An active, connected network. Before init it answers true, so downloads are not blocked. */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        // Only this check answers true before init; isConnectedWifi and isConnectedMobile answer
        // false then, because activeNetwork() returns null.
        if (appContext == null) return true;
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedWifi() {
        final NetworkInfo info = activeNetwork();
        // A connected network of any other type, such as ethernet, makes this check and
        // isConnectedMobile both false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedMobile() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The cache directory can be used: it exists or can be made, and can be written. */
    public static boolean isStorageAvailable() {
        final String path = AudioCacheMap.EMPTY.getCacheDirPath();
        final File dir = new File(path);
        // The empty-path test comes first, so an empty path never reaches mkdirs(). A missing
        // directory is created here, and write access is tested only after it exists.
        return path.length() > 0 && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean isKeepCacheEnabled() {
        return getSetting(KEY_KEEP_CACHE);
    }

    public static boolean isAutoDownloadEnabled() {
        return getSetting(KEY_AUTO_DOWNLOAD);
    }

    @SuppressWarnings("deprecation")
    private static boolean getSetting(String key) {
        final Context context = appContext;
        // The default is true, so a setting the user never touched counts as enabled, and before
        // init both settings read as enabled.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
