/*
 * Every accessor and mutator locks on the map instance. Each setter goes through obtain, which
 * creates a default entry for an unknown URI, so any setter can trigger an eviction inside put.
 * read and write exchange the entries as a JSON array in access order, so the recency order
 * survives a save and a reload.
 */
package com.calnelor.khotab.chaykhe.kichk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: URI to CacheItem. Past its capacity, the entry with the lowest priority
 * that was used least recently is evicted and its file deleted. It reads and writes itself as
 * JSON for the loader, the saver and the updater.
 */
public class AudioCacheMap {

    /**
     * Called from put while this map's lock is held. It gets the evicted URI, its path, and
     * whether the file is gone afterwards, which is also true when the file never existed.
     */
    public interface EvictionListener {
        void onEvicted(String fromUri, String toPath, boolean result);
    }

    /**
     * With capacity 0, put only ever keeps the URI it just added and evicts the one held before
     * it, so this map never holds more than one entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    EvictionListener evictionListener;
    /**
     * Told only when setStatus actually changes a status; null means no one is told.
     */
    StatusListener.StatusCallback statusListener;

    /**
     * put evicts one other entry whenever the count goes above this value.
     */
    private final int capacity;
    // In access order, so iteration starts at the least recently used entry.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * containsKey is not an access in an access-ordered LinkedHashMap, so unlike get it leaves the
     * recency order alone. It is true even for an entry that is only queued or failed.
     */
    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * Needs both an entry and its downloaded flag. The get counts as an access and moves the entry
     * to the most recent end.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = this.items.get(uri);
        // Returns "" for an unknown URI, so getFileName then returns "" as well.
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // For an unknown URI the empty item is a fresh object that is not stored, so changing it
        // changes nothing in the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * On Android, java.io.tmpdir is the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public String createPath(String uri) {
        try {
            return new File(getDirectory(), URLEncoder.encode(uri, "UTF-8")).getAbsolutePath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        // Setting the same status twice notifies only once, e.g. QUEUED then QUEUED. The listener
        // runs while this lock is held.
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setPriority(String uri, int priority) {
        // Priority only matters at the next eviction, where lower values go first.
        obtain(uri).priority = priority;
    }

    public synchronized void setPriorityAndStatus(String uri, int priority, CacheItem.Status status) {
        // Priority is set before status, so a status listener that looks the item up already sees
        // the new priority.
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // Copies the other map's entries under its lock first, then adds them under this lock, so
        // the two locks are never held at the same time.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Entries already here are kept. The CacheItem objects are added as they are, not
                // copied, so both maps then share them. Each add may evict, so merging into a full
                // map can delete files of this map's own entries.
                if (!this.items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void read(File file) throws IOException {
        // The whole file is read into memory at once, and its length is cast to int.
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // All five keys are required. A missing key or an unknown status name ends in the
                // IOException below, and entries read before it stay in the map.
                CacheItem item = CacheItem.empty();
                item.path = object.getString("path");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.priority = object.getInt("priority");
                item.downloaded = object.getBoolean("downloaded");
                // Going through put means an index longer than capacity evicts entries while
                // loading, which deletes their files.
                put(object.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not change the access order. Entries are therefore written
            // least recently used first, and read puts them back in that same order.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("priority", item.priority)
                    .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON is built completely before the file is opened, so a JSONException leaves an
        // existing file untouched.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Inserting a new default entry here may evict another one through put.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        this.items.put(uri, item);
        if (this.items.size() <= this.capacity) {
            return;
        }
        // Scans from least to most recently used with a strict less-than, so among equal
        // priorities the least recently used entry wins. Example: with A=1, B=0, C=0 in that order
        // and D just added, B is evicted. The URI just added is skipped, so an entry never evicts
        // itself.
        String victim = null;
        int lowest = Integer.MAX_VALUE;
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().priority < lowest) {
                victim = entry.getKey();
                lowest = entry.getValue().priority;
            }
        }
        // victim stays null only when the new entry is the sole one, which happens with capacity
        // 0.
        if (victim == null) {
            return;
        }
        String path = this.items.remove(victim).path;
        File file = new File(path);
        // A file that is already missing counts as deleted.
        boolean deleted = !file.exists() || file.delete();
        if (this.evictionListener != null) {
            this.evictionListener.onEvicted(victim, path, deleted);
        }
    }
}
