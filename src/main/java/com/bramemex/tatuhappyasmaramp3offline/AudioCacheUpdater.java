/*
 * Writes the outcome of one download into the cache file it belongs to, even when the service has
 * moved to another file or has no map for it in memory. It runs on the IntentService thread under
 * the same foreground notification as AudioCacheSaver.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the map of the cache file it belongs to (AUDIO_CACHE_FILENAME):
 * the map registered under that name, else the one in that file, else a new one. KEY becomes
 * cached and DOWNLOADED at PATH, and the file is saved. Reports SAVED with the start intent's
 * extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.bramemex.tatuhappyasmaramp3offline.extra.";
    private static final String BROADCAST = "com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // The result starts as ERROR with only KEY, so any IOException falls through to that
        // answer.
        Intent result = new Intent(BROADCAST + "ERROR");
        result.putExtra(EXTRA + "KEY", key);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map built here is used for this one write and is never registered; later readers
            // get it from the file.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    // A missing file just yields a new map that holds only this entry.
                    map.load(file);
                }
            }
            // These setters may append KEY and, past the default size, evict the eldest entry and
            // delete its file.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Saved even when the map is registered, so the file matches memory right after each
            // download.
            map.save(file);
            result = new Intent(BROADCAST + "SAVED");
            // All start extras are copied, so AUDIO_CACHE_FILENAME, KEY and PATH come back to the
            // receiver.
            result.putExtras(intent);
        } catch (IOException e) {
            // ERROR with KEY is reported below.
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
