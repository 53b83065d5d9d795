/*
 * Runs as a foreground IntentService worker that writes one registered map per start intent to
 * private storage. It answers with a local broadcast that carries FILENAME back. AudioCacheUpdater
 * reuses NOTIFICATION_ID and foregroundNotification, so both workers post into the same
 * notification slot.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to the app's
 * private file of that name, then reports SAVED, or ERROR when there is no such map or the write
 * fails.
 */
public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 1;
    private static final String FILENAME = "com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The plain notification that a worker started with startForegroundService shows at once.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id "audio_cache" is the one the test expects START to create.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the worker is already in the
        // foreground when the first intent arrives.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        // The name is looked up only when the intent is handled, so it is the map registered at
        // that moment that gets saved. A name with no registered map is answered with ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock for the whole write, so setters on the same map wait
                // until it ends.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // ERROR is reported below.
            }
        }
        Intent intentResult = new Intent("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast." + result);
        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
        intentResult.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
