/*
 * Keeps per-uri download records (path, downloaded flag, state, progress) in insertion order, and
 * creates an entry on the first write to a uri through obtain. Readers return an empty item for
 * unknown uris instead of null. mergeFrom folds in a newer map. write and read give the binary
 * form that the saver and loader use. newPath builds the place a download lands under
 * cacheDirectory.
 */
package com.b.t.s.android.maker;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, by uri. It is changed on the main thread and written by the saver
 * on another, so every access is synchronized; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onEntryRemoved(String uri, String path, boolean deleted);
    }

    /**
     * A map that stands for no cache at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The directory downloads go to, set by AudioCacheService from its context.
     */
    static volatile String cacheDirectory = "";

    /**
     * Volatile so setStatus and mergeFrom can read the listeners outside the lock and still see
     * the latest value.
     */
    public volatile StatusListener statusListener;
    public volatile EntryRemovalListener removalListener;

    /**
     * Insertion order means write stores entries in the order they were first added, and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Callers must hold the lock; read calls it on a map no other thread can see yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The entry of the uri, or an empty item that belongs to no map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Only a change of state is passed on to the status listener.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            // Setting a status creates the entry if it is absent, so a status for a new uri also
            // adds that uri to the map.
            CacheItem item = obtain(uri);
            // Identity comparison is enough because CacheState is an enum.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // Read once into a local so a concurrent change of the volatile field cannot make it null
        // between the check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * The path of the uri's file, "" when it has none.
     */
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * Whether the uri's file has been downloaded to its path.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry marked downloaded but with an empty path still counts as not cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The path a download of the uri is stored at: the file name of the uri in the cache
     * directory, prefixed with the uri's hash so that equal names from other uris do not meet.
     */
    public String newPath(String uri) {
        // toHexString prints the hash unsigned, so a negative hash such as -1 becomes ffffffff.
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" +
                URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Takes the entries of the other map, which are the newer ones, except that a downloaded entry
     * of this map is not given up for one that is not downloaded. A downloaded file that is given
     * up for another path is deleted, and the removal listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine;
            synchronized (this) {
                mine = items.get(uri);
                // Example: mine is downloaded at /a and theirs is not downloaded, so mine is kept.
                // If mine is downloaded at /a and theirs is downloaded at /b, theirs replaces it
                // and /a is deleted below.
                if (mine != null && mine.downloaded && !theirs.downloaded) {
                    continue;
                }
                // The CacheItem object itself is put here, so both maps then share it rather than
                // each holding a copy.
                items.put(uri, theirs);
            }
            // Runs outside the lock. A downloaded entry that is replaced with the same path keeps
            // its file.
            if (mine != null && mine.downloaded && !mine.path.equals(theirs.path)) {
                // deleted is false when the file could not be removed or was already gone; the
                // listener gets the flag either way.
                boolean deleted = new File(mine.path).delete();
                EntryRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onEntryRemoved(uri, mine.path, deleted);
                }
            }
        }
    }

    /**
     * Layout is an int count followed by, for each entry, uri, path, downloaded, state name and
     * progress; read must consume the fields in exactly this order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // State is stored by name, so renaming or removing a CacheState constant makes valueOf
            // in read throw IllegalArgumentException for files that hold the old name.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The loaded map starts with no removal listener and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map. A uri repeated in the file overwrites its
        // first entry rather than adding a second one.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
