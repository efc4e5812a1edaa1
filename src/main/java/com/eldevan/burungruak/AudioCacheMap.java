/*
 * Setters create an entry on first use, and that entry may push out the oldest one; reads never
 * create entries. An evicted downloaded item's file is deleted inside the put that evicted it, so
 * deleteListener runs while the map's lock is held. The whole index is stored as one binary file.
 */
package com.eldevan.burungruak;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index, keyed by source URI. It holds at most the number of items it is built
 * with; the oldest item past that is dropped and its downloaded file deleted. It is read and
 * written from the main thread and the savers' worker threads, so every method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Eviction follows insertion order, because the map is built without access ordering, so
        // updating an existing key does not make it newer. With maxSize 0, as in EMPTY, every new
        // entry is removed by the same put that added it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs only after a new key is inserted. Example with maxSize 2: putting a, b and
                // then c makes size 3, so a is removed and, if a was downloaded, its file is
                // deleted.
                if (size() <= maxSize) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only downloaded items have a file to remove; the listener gets the path that was tried and
     * whether File.delete succeeded.
     */
    private void dropped(String key, CacheItem item) {
        if (item.downloaded) {
            String path = filePath(item);
            boolean ok = new File(path).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, path, ok);
            }
        }
    }

    /**
     * Every setter goes through here, so writing to an unknown key inserts an empty item first and
     * can evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A non-empty path wins; otherwise the file sits in the cache folder under its file name.
     */
    private String filePath(CacheItem item) {
        return item.path.length() > 0 ? item.path : getCachePath() + File.separator + item.fileName;
    }

    /**
     * The folder downloads go to. Android points java.io.tmpdir at the app's cache folder, so no
     * Context is needed.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * The last path segment of the URI, without its query, behind a hash of the whole URI, so two
     * URIs ending alike get two files.
     */
    public String createFileName(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // An unknown key gets an empty item that is not stored, so changing it does not change the
        // map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? filePath(item) : "";
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setState(String key, int state) {
        item(key).state = state;
    }

    public synchronized void setState(String key, int state, CacheItem.Status status) {
        item(key).state = state;
        // Unlike the two-argument form, this also notifies statusListener, through setStatus.
        setStatus(key, status);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // The listener is called inside this lock, on whichever thread set the status.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's items; an item downloaded here is kept against one that is not.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Mine downloaded and theirs not: mine is kept. Every other case takes theirs,
            // including a key only they have. New keys are appended and may evict the eldest
            // entries, deleting their files.
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the index to the app-private file. A cancelled save leaves the file as it was.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        // The index is serialized to memory under the lock and written to the file afterwards,
        // which keeps disk I/O out of the lock.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        synchronized (this) {
            // The layout is a count, then for each item its key, file name, path, downloaded flag,
            // state and status name. load reads it in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.state);
                out.writeUTF(item.status.name());
            }
        }
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            buffer.writeTo(file);
        }
    }

    /**
     * Reads the index from the app-private file into this map; an absent file throws
     * FileNotFoundException, a damaged one IOException.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Reads the leading count, then that many records, stopping early if cancelled; a
            // cancelled load leaves this map partly filled. A file that ends too early fails with
            // an EOFException.
            for (int n = in.readInt(); n > 0 && !task.isCancelled(); n--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = in.readInt();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                // Each record is put under the lock. Loading more records than maxSize evicts the
                // earliest ones and deletes their downloaded files.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }
}
