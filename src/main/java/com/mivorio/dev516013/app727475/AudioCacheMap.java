/*
 * Keeps one mutable CacheItem per URI behind this object's monitor. Download code records
 * progress, state, path and the downloaded flag through the CacheHolder setters. Readers get
 * copies, or defaults for unknown URIs. State changes reach a single listener, which is called
 * after the lock is released. writeTo and readFrom define the one binary format used both by the
 * saver's file and by the Parcelable form.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URI. It travels between AudioCacheService and its saver and loader as a
 * Parcelable extra and is stored on disk, both in the format of writeTo/readFrom. The listener is
 * neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheHolder, Parcelable {

    /** Placeholder that AudioCacheService replaces with a real map in onCreate. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The first int of the format; readFrom rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Shared by every instance and by createFilePath; it stays "" until init runs.
     */
    private static volatile String cacheDir = "";

    /**
     * Insertion-ordered, so writeTo emits records in the order their URIs were first written, and
     * readFrom rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Guarded by this object's monitor; notifyListener only reads it under the lock.
     */
    private CacheListener listener;

    /** Sets the directory for downloaded files; called once per process by MivorioApplication. */
    static void init(Context context) {
        // Falls back to internal storage when external storage is unavailable, which
        // getExternalCacheDir signals with null.
        File base = context.getExternalCacheDir();
        if (base == null) base = context.getCacheDir();
        cacheDir = new File(base, "audio").getAbsolutePath();
    }

    /**
     * Creates the record on first write, so contains turns true after any setter call for that
     * URI. Callers must hold the lock, or own a map nobody else sees yet, as readFrom does.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The listener is read under the lock but called outside it, so a callback that calls back
     * into this map cannot deadlock on the monitor. setStatus and setProgressStatus are not
     * synchronized methods for this reason.
     */
    private void notifyListener(String fromUri, CacheItem.CacheState status) {
        final CacheListener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) l.onStatusChanged(fromUri, status);
    }

    /**
     * Gives out item.copy() rather than the stored record. An unknown URI returns
     * CacheItem.empty() without adding a record.
     */
    @Override
    public synchronized CacheItem getCacheItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Progress alone sends no listener notification; only the state setters do.
     */
    @Override
    public synchronized void setProgress(String fromUri, int val) {
        item(fromUri).progress = val;
    }

    @Override
    public void setProgressStatus(String fromUri, int val, CacheItem.CacheState status) {
        synchronized (this) {
            final CacheItem item = item(fromUri);
            item.progress = val;
            item.state = status;
        }
        notifyListener(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            item(fromUri).state = status;
        }
        notifyListener(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        // A null path is stored as "", so getFilePath and writeUTF never see null.
        item(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        if (path.length() == 0) path = createFilePath(fromUri);
        return new File(path).getName();
    }

    /** {@code <cache dir>/<hex hash of the uri>_<last path segment of the uri>} */
    @Override
    public String createFilePath(String fromUri) {
        final String uri = fromUri != null ? fromUri : "";
        final String name = uri.replaceFirst("[?#].*", "").replaceFirst(".*/", "").replaceAll("[^A-Za-z0-9._-]", "_");
        final String hash = Integer.toHexString(uri.hashCode());
        return new File(getCacheDirPath(), name.length() > 0 ? hash + "_" + name : hash).getAbsolutePath();
    }

    /** Writes the records in the cache file format (a version, a count, then one record each). */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    /**
     * Returns a new map with no listener set.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final int version = in.readInt();
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        final AudioCacheMap map = new AudioCacheMap();
        // The count comes from the stream; zero or a negative count gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            // A key that appears twice maps to the same record, so the later fields win.
            final CacheItem item = map.item(in.readUTF());
            try {
                // An unknown state name becomes an IOException, so callers deal with one failure
                // type.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    /**
     * Rebuilds the map through readFrom, so a corrupt or mismatched array fails with
     * IllegalStateException.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
