/*
 * Holds the per-URI download state of the audio cache and persists it as a JSON object keyed by
 * URI. Entries keep insertion order, so the first-inserted entry is the one evicted, and lookups
 * never reorder them. Writes go through item, which creates a missing entry and may therefore
 * evict another. Reads go through getItem, which hands back a fresh empty item without storing it.
 * Files live in one shared folder, and the items keep only their names.
 */
package com.fenneto.bestcarsound;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a source URI to its CacheItem. Holds at most the size it was made with: when full, the
 * eldest entry leaves and its downloaded file is deleted. Every method locks the map, because the
 * saver and updater services read and write maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told after eviction tried to delete an item's file; success is what File.delete returned.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Capacity zero: any entry put into it is evicted at once, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus only when the status actually changes; null means no one is told.
     */
    public CacheStatusObserver.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Default LinkedHashMap ordering is by insertion, so a put for a key already present keeps
        // its place and does not protect it from eviction.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert, so at most one entry leaves per put; with maxSize 3,
                // the fourth distinct key evicts the first.
                if (size() <= maxSize) {
                    return false;
                }
                String path = getFilePath(eldest.getValue());
                File file = new File(path);
                // An item with no file name yields an empty path and nothing is deleted, but the
                // entry still goes. The listener hears only about files that existed.
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (null != AudioCacheMap.this.deleteListener) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Not synchronized itself: every caller holds the map's lock, except load, which fills a map
     * no other thread has yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A missing key gives an empty item that is not stored, so setting fields on it changes
     * nothing in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return null != item ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the same status again is a no-op, so the listener never hears repeats.
        if (item.status != status) {
            item.status = status;
            if (null != statusListener) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Each inserted key runs the eviction check, so merging a large map can evict entries
            // from either source and delete their files.
            items.putAll(other.items);
        }
    }

    /**
     * The cache folder: under java.io.tmpdir, which Android points at the app's cache directory,
     * so it is reached without a Context and is the same for every map.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new unique file name that keeps the URI's extension.
     */
    public String generateFilename(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    private String getFilePath(CacheItem item) {
        // Only the name is stored, so the full path is rebuilt against the shared directory on
        // every call.
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    /**
     * The directory plus the item's file name, or "" while it has none.
     */
    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // A sibling of the final file, e.g. "x.mp3" becomes "x.mp3.tmp"; it is empty when no file
        // name is set.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * Writes the entries, eldest first, as JSON to the app's private file of that name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached)
                        .put("filename", item.filename));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        // The whole file is gathered before decoding, so a UTF-8 character split between two reads
        // is not garbled.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // Capacity comes from defaultCacheSize, not from the saved data. A file with more entries
        // than that evicts the earliest ones while loading, and eviction deletes their files even
        // though no listener is set.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // turned into IOException below together with missing or mistyped fields.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.cached = entry.getBoolean("cached");
                item.filename = entry.getString("filename");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
