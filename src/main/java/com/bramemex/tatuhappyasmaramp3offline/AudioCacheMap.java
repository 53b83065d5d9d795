/*
 * Keeps the cache index in a LinkedHashMap whose removeEldestEntry hook enforces the size bound.
 * Every public getter and setter synchronizes on the map object. Setters go through item(), which
 * creates a missing entry and so may trigger an eviction. merge snapshots the other map under that
 * map's lock, then inserts under its own lock, so it never holds both at once. A file path is
 * derived from the URL by createPath, but an item records a path only once setPath is called.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL -> CacheItem, in the order the URLs were added. It holds at most its size: one entry more
 * drops the eldest entry and deletes that entry's file, reporting the result to deleteListener.
 * Setters create the item when the URL is new. The map's files go to Android's public Music folder.
 * save and load hold the one file format of the cache: a line an entry, its fields split by tabs.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String key, String file, boolean success);
    }

    /**
     * With a bound of 0, every put is at once evicted again. For example, setStatus on EMPTY
     * creates an item, sets it and fires the listener, but the item is dropped; its empty path
     * means no file is touched.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion, including those from putAll in merge and put in load.
                // With maxSize 3, adding a fourth distinct URL makes size() 4, so the first-added
                // entry goes and its file is deleted.
                if (size() <= maxSize) {
                    return false;
                }
                // The file is deleted whatever the item's cached flag says.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        File file = new File(path);
        // An empty path means no file was assigned. A missing file is skipped too, so the listener
        // hears only of real delete attempts, each with its success flag.
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            // Read once into a local, so clearing the field between the null check and the call
            // does no harm.
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(key, path, success);
            }
        }
    }

    /**
     * Copies the other map's entries into this one; an entry of the other map replaces this map's
     * entry for the same URL.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies references, so afterwards both maps share the same CacheItem objects. A setter on
        // one changes the item seen by the other.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // URLs new to this map are appended; a URL already present keeps its position but
            // takes the other map's item. If this overflows the bound, this map's eldest entries
            // are evicted first.
            items.putAll(entries);
        }
    }

    /**
     * Called only from synchronized setters, so the lock is already held. A new key is appended
     * and may evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A hit returns the stored item itself, so a caller's writes to it change the map without
     * taking the lock.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A miss yields a fresh default item that is never stored, so writes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The file name is the URL's last path segment, made safe, behind the URL's hash so that two
     * URLs never share a file.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // For example, "my song.mp3" becomes "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole URL keeps same-named files apart: ".../a/song.mp3" and
        // ".../b/song.mp3" end in the same "_song.mp3" behind different prefixes.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public String getTempPath(String key) {
        return createPath(key) + ".tmp";
    }

    public String getDirectory() {
        // The same public Music folder for every map instance.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        // The listener is called while this map's lock is held, and after the new status is
        // stored.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Both calls re-enter this lock, so the status listener already sees the new size.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void save(File file) throws IOException {
        // The file is truncated and rewritten, not appended to. A failure midway can leave it
        // partial.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Keys and paths must contain no tab or newline, because load splits each line on
                // tabs and requires exactly five fields.
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t"
                        + item.status.name() + "\t" + item.size + "\n");
            }
        }
    }

    /**
     * Existing entries are not cleared first. A later line for the same URL replaces an earlier
     * one, overflow evicts, and on failure the lines already read stay in the map.
     */
    public synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A limit of -1 keeps trailing empty fields. The default empty path then still
                // splits "u\t\tfalse\tREADY\t0" into five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                // valueOf rejects an unknown status name, and parseInt throws
                // NumberFormatException, a subclass of IllegalArgumentException. parseBoolean
                // never throws: anything but "true", in any case, reads as false.
                item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[4]);
                items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed cache entry", e);
        }
    }
}
