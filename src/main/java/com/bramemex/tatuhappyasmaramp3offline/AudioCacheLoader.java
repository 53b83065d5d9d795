/*
 * Runs on the IntentService worker thread, one start intent at a time. It turns a cache file saved
 * in private storage into an in-memory map and publishes it through
 * AudioCacheService.registerCacheMap. It then announces the outcome as a local broadcast whose
 * action ends in the result name. The broadcast repeats FILENAME so a receiver can tell which
 * cache file the answer concerns.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and reports
 * LOADED; FILE_NOT_FOUND when the file is missing or the name is marked not found; ERROR when it
 * cannot be read. MERGE_AND_DELETE is passed on from the start intent.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.bramemex.tatuhappyasmaramp3offline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        // A name flagged in the "AudioCacheService" preferences counts as missing even while its
        // file is still on disk, so the answer is FILE_NOT_FOUND and the stale file is not read.
        boolean notFound = getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false);
        String result = "FILE_NOT_FOUND";
        if (!notFound && file.exists()) {
            // The map has no delete listener, so if the file holds more entries than the default
            // size, loading evicts the eldest ones and deletes their files without telling anyone.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(file);
                // Registered only after load returns, so a file that fails halfway is never
                // published.
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intentResult = new Intent("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra(EXTRA + "FILENAME", filename);
        // Echoed with a default of false for the receiver to act on; nothing here merges or
        // deletes.
        intentResult.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
