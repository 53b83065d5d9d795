/*
 * Keeps an in-memory map of cached audio entries and hands the slow work (downloading files,
 * saving the map and loading a map) to other services by intent, reacting to their results through
 * four local broadcast receivers registered in onCreate. A request to download() either reports a
 * cache hit or starts FileDownloader with a destination path and the current cache filename, and
 * holds the service in the foreground while activeDownloads is above zero. Each status change on
 * the active map is re-broadcast locally and stamps lastChangeTime. A save is due when that stamp
 * is later than lastSaveTime, and one is started whenever the count of active downloads drops to
 * zero. Maps are shared through a static registry keyed by cache filename: a map is registered
 * there before the saver starts, and looked up there when a load finishes. Only one save and one
 * load are tracked at a time, by savingFilename and loadingFilename.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi {

    /**
     * Set in onCreate and used to repost the download notification under the same id that
     * startForeground uses, so progress updates replace it in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates and new downloads change one notification
     * rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. It is raised by
     * startForegroundNotification and lowered when a download finishes, is cancelled or fails.
     * Every decrement clamps it back to zero, and the foreground is left when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the active cacheMap belongs to. It is empty until switchCacheMap sets
     * it. Downloads are tagged with it, so the receivers can tell whether a result belongs to the
     * active map.
     */
    String currentFilename = "";
    /**
     * Filename of the load in flight. A repeat load of the same name is dropped, and loader
     * results for other names are ignored. It is null until onCreate resets it to an empty string.
     */
    private String loadingFilename;
    /**
     * Filename of the save in flight, handled the same way as loadingFilename. Only saver results
     * for this name are acted on.
     */
    private String savingFilename;
    /**
     * A load that should start once the current save ends, whether it succeeds, is cancelled or
     * fails. It is cleared as soon as a load of that name starts.
     */
    private String queuedFilename = "";

    /**
     * URLs handed to the downloader whose outcome has not arrived yet. It is created on first use
     * and set back to null when emptied, which is why every reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Optional second listener, called after the local STATUS_CHANGE broadcast for each status
     * change.
     */
    private StatusListener externalStatusListener;

    /**
     * Set in onCreate. Every broadcast sent from here goes through it, so only receivers in this
     * process see them.
     */
    LocalBroadcastManager localBroadcast;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The active map. The constructor creates one, onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY, and switchCacheMap and the loader receiver swap it. It is null after
     * onDestroy, which is why the accessors check for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Millisecond stamp of the last status change or load. It is compared against lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Millisecond stamp taken when the saver reports SAVED for savingFilename.
     */
    private long lastSaveTime;

    /**
     * Static registry of maps by cache filename, shared with every instance in the process. As a
     * ConcurrentHashMap it cannot hold null values, so registering a null map removes the entry
     * instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Passed as the first constructor argument to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Turns deletions reported by the map into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the file. It is attached in the constructor and to every map that is
     * swapped in.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDelete(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Attached to each active map once localBroadcast exists. It relays every status change as a
     * STATUS_CHANGE broadcast carrying the key and the status name.
     */
    private StatusListener broadcastListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            // This stamp is what makes isSaveNeeded report a pending save after any status change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so a receiver can turn it back with
            // CacheItem.CacheStatus.valueOf.
            intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.STATUS", newStatus.name());
            intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    public AudioCacheService() {
        // The status listener is not attached here, because broadcastListener uses localBroadcast,
        // which stays null until onCreate.
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Counts one more active download and posts the notification under the shared id. Calling
     * startForeground again while already in the foreground just updates that notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count again when download starts no download, and leaves the foreground at zero.
     */
    private void stopForegroundNotification() {
        // Decrements first, then clamps, so an extra call cannot drive the count negative. For
        // example, a count of 1 becomes 0, the service leaves the foreground and the notification
        // is removed because of the true argument.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * An ArraySet keeps one entry per URL, so adding a URL that is already pending changes
     * nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that filename. The
     * registry is static, so an entry outlives the instance that put it there.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null) {
            return;
        }
        if (filename.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores true under the key "notfound_" followed by the filename in the private preferences
     * file AudioCacheService; a filename cache1 gives the key notfound_cache1. apply() writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null) {
            return;
        }
        if (filename.length() == 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts the AudioCacheSaver service for a map unless the filename is null or empty, the map
     * is null, or the same filename is already being saved. ContextCompat uses
     * startForegroundService on Android O and later, and plain startService before that.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null) {
            return;
        }
        if (filename.length() == 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename, so the map has to be findable in the registry
        // under that name before the saver starts.
        registerCacheMap(filename, map);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME", filename);
        // Set before the service starts, so a second request for the same file made before the
        // result arrives is dropped.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves the active map under the given filename, which need not be currentFilename.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a filename unless it is null or empty, or a load of that name is
     * already in flight. The outcome arrives later through AudioCacheLoaderReceiver.
     */
    void startLoader(String filename) {
        if (filename == null) {
            return;
        }
        if (filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A queued load of this same name is now running, so it is cleared to keep it from being
        // started a second time after a save ends.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, and before anything has
     * been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null) {
            return null;
        }
        if (filename.length() == 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, a fresh empty
     * map is created, registered and made active, and a load is started. When that load reports
     * LOADED for the same filename, the receiver calls back in here with merge set. With merge,
     * entries of the previous map are merged into the new one, but a map is never merged into
     * itself.
     */
    void switchCacheMap(String filename, boolean merge) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            // The previous map is dropped here without merging. Its entries only carry over in the
            // later LOADED callback if that map is still the active one.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = broadcastListener;
            if (merge) {
                if (cacheMap != null) {
                    if (newCacheMap != cacheMap) {
                        newCacheMap.merge(cacheMap);
                    }
                }
            }
            cacheMap = newCacheMap;
        }
        // Set on both paths, so download results tagged with this name count as matches from now
        // on.
        currentFilename = filename;
    }

    /**
     * Both stamps start at 0, so a service that has seen no change never asks for a save. For
     * example, a change at 1000 and a save at 900 give true, while a later save at 1200 gives
     * false.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. While that is still empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns true when the URI is already pending (without touching the notification), on a cache
     * hit whose file still exists, or once FileDownloader has been started. It returns false when
     * there is no map, the URI is null or empty, or the network is not reported as available. The
     * foreground is entered first. Each path that returns without starting a download leaves it
     * again, while a started download keeps it until a receiver sees that download finish.
     */
    public boolean download(String sourceUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingUrl(sourceUri)) {
            return true;
        }
        // The builder is reused, so the text left by earlier progress updates is cleared here.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cacheMap != null) {
            if (sourceUri != null) {
                if (sourceUri.length() != 0) {
                    // With overwrite set, the cache check is skipped and the file is fetched
                    // again. Without it, the cached flag alone is not enough: the file must still
                    // exist on disk, or the request falls through to a new download.
                    if (!overwrite) {
                        if (cacheMap.isCached(sourceUri)) {
                            String destFilePath = cacheMap.getPath(sourceUri);
                            File destFile = new File(destFilePath);
                            if (destFile.exists()) {
                                cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.READY);
                                broadcastAlreadyInCache(sourceUri, destFilePath);
                                stopForegroundNotification();
                                return true;
                            }
                        }
                    }
                    if (NetworkChecker.isAvailable()) {
                        cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.QUEUED);
                        File cacheDirectory = new File(cacheMap.getDirectory());
                        // The result is not checked. mkdirs returns false for a directory that
                        // already exists, and the download goes ahead either way.
                        cacheDirectory.mkdirs();
                        // The new path is stored in the map first, and the intent below reads it
                        // back from there.
                        String destFilePath = cacheMap.createPath(sourceUri);
                        cacheMap.setPath(sourceUri, destFilePath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI", sourceUri);
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH", cacheMap.getPath(sourceUri));
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file active now. If the active map is
                        // switched before the result arrives, the receiver can send the result to
                        // AudioCacheUpdater instead.
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument only decides whether the cache check above is
                        // skipped. The downloader always receives false here.
                        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.OVERWRITE", false);
                        // MIME types the downloader is told not to accept; the only one listed is
                        // text/html.
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.bramemex.tatuhappyasmaramp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        startService(intent);
                        // Marked pending only after the service starts. A later request for the
                        // same URI then returns true at once and starts no second download.
                        addPendingUrl(sourceUri);
                        return true;
                    }
                }
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent. A cached file that
     * still exists is reported as ALREADY_IN_CACHE instead of being fetched again.
     */
    public boolean downloadIfNeeded(String sourceUri) {
        return download(sourceUri, false, false, null);
    }

    /**
     * Returns true as soon as a cached entry is found. The file itself is removed asynchronously,
     * and the outcome arrives as a DELETED or ERROR broadcast.
     */
    public boolean deleteCacheFile(final String uri) {
        // Returns false when there is no map, the URI is null or empty, or the entry is not marked
        // cached.
        if (cacheMap == null) {
            return false;
        }
        if (uri == null) {
            return false;
        }
        if (uri.length() == 0) {
            return false;
        }
        if (cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (path != null) {
                if (path.length() > 0) {
                    File file = new File(path);
                    // When the file is already gone, the entry is marked not cached and READY at
                    // once, and no DELETED broadcast is sent.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    // The entry stays in the map as not cached with status READY,
                                    // so a later download of the same URI reuses it.
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
            }
            // True also covers a cached entry whose path is null or empty, where nothing is
            // changed.
            return true;
        }
        return false;
    }

    /**
     * True when the active map has an entry for the URI, cached or not. False when there is no
     * active map.
     */
    public boolean hasItem(String sourceUri) {
        if (cacheMap != null) {
            return cacheMap.contains(sourceUri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no active map.
     */
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Sets the entry's cached flag. Like the other setters below, it does nothing when there is no
     * active map.
     */
    public void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, flag);
        }
    }

    /**
     * A status set through this call also goes through broadcastListener, so it is broadcast and
     * stamps lastChangeTime.
     */
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    /**
     * Returns an empty string instead of null when there is no active map. The same holds for the
     * directory and temp-path getters below.
     */
    public String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public String getTempPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(uri);
        }
        return "";
    }

    /**
     * This broadcast and the DELETED and ALREADY_IN_CACHE ones all carry FROM_URI and TO_PATH.
     * Each is sent with CATEGORY_DEFAULT, so a receiver's filter must list that category for the
     * intent to match.
     */
    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI", url);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI", url);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI", url);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED carry only the FILENAME extra.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which
     * item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The message goes into ERROR_MESSAGE, while the key goes into FILE.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses channel id audio_cache, the channel created in onCreate on Android O and later. Ongoing
     * makes the notification non-dismissable, and setOnlyAlertOnce keeps each progress update from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null URL and while nothing is pending.
     */
    boolean isPendingUrl(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a ServiceBinder wrapping this instance, so bound callers call the methods
        // above directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, since every broadcast and every receiver registration below goes
        // through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, where a notification cannot show
        // without one. This channel is low importance, hidden on the lock screen, and shows no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY sentinel with a fresh one of the
        // default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached only now, because broadcastListener sends through localBroadcast, which has
        // just been set.
        cacheMap.statusListener = broadcastListener;

        // Each receiver is created and registered once and checked for null first. onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // Starts the save bookkeeping empty, so the first save request is never mistaken
                // for a duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                // Starts the load bookkeeping empty, as savingFilename above.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no result arrives while the service
        // is being torn down. The result of that last save is not seen by this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name also means the final save below is not dropped as a duplicate of a
            // save still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver only when something changed after the last save and currentFilename is
        // not empty.
        saveIfChanged();

        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it from calling into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is compared with equals on the intent's action. START and SET_ITEM do
        // nothing beyond making sure the service is running.
        final String action = intent.getAction();
        if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.START")) {

        } else if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFilename. If that is empty
            // too, saveCache ignores the request.
            String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless isSaveNeeded reports a change
            // after the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.LOAD_CACHE")) {
            // Same filename fallback as SAVE_CACHE. startLoader ignores an empty name.
            String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra defaults to false.
            download(intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.DELETE")) {
            deleteCacheFile(intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY means that if the process is killed, Android does not recreate the
        // service until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Acts only on results for the filename in savingFilename, so a late result from an earlier
     * save is ignored. On each of SAVED, CANCELLED and ERROR it clears savingFilename and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // The save is stamped when its result arrives, not when it was started.
                        lastSaveTime = System.currentTimeMillis();
                        
                        Intent newIntent = new Intent();
                        // Relayed under this service's own SAVED action, so listeners only need to
                        // know this service's broadcasts.
                        newIntent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.SAVED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME", filename);
                        localBroadcast.sendBroadcast(newIntent);

                        savingFilename = "";
                        if (queuedFilename != null) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            } else if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            } else if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null) {
                            if (queuedFilename.length() > 0) {
                                startLoader(queuedFilename);
                                queuedFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the four loader results. MERGE_AND_DELETE marks a load whose file is to be folded
     * into the active map and then removed; otherwise, a load is applied only when its filename is
     * still currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                if (filename != null) {
                    if (filename.length() > 0) {
                        boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.MERGE_AND_DELETE", false);
                        boolean mergeAndDeleteComplete = false;
                        if (mergeAndDelete) {
                            // Merge the current map into the loaded one, then drop the loaded file
                            if (filename != null && filename.length() > 0) {
                                // Runs only for a file other than the current one, and only when
                                // the loaded map can be found in the registry. For example, with
                                // current file b and loaded file a, a's map takes in b's entries,
                                // becomes active, is registered under b, and file a is deleted.
                                if (!filename.equals(currentFilename)) {
                                    AudioCacheMap newCacheMap = getCacheMap(filename);
                                    if (newCacheMap != null) {
                                        newCacheMap.deleteListener = deleteListener;
                                        newCacheMap.statusListener = broadcastListener;
                                        if (newCacheMap != cacheMap) {
                                            if (cacheMap != null) {
                                                newCacheMap.merge(cacheMap);
                                            }
                                        }
                                        cacheMap = newCacheMap;
                                        // Re-registered under the current name, so the next save
                                        // of currentFilename writes the merged map.
                                        registerCacheMap(currentFilename, cacheMap);
                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory. The delete runs in the
                                        // background, and its result is ignored.
                                        final File file = getFileStreamPath(filename);
                                        final String path = file.getAbsolutePath();
                                        if (file.exists()) {
                                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                }
                                            });
                                            task.execute(path);
                                        }
                                        // Recording the file as not found, and then removing it
                                        // from the registry, keeps nothing in the service pointing
                                        // at the deleted file.
                                        markNotFound(AudioCacheService.this, filename);
                                        if (filename != null) {
                                            if (filename.length() > 0) {
                                                if (cacheMaps != null) {
                                                    cacheMaps.remove(filename);
                                                }
                                            }
                                        }
                                        mergeAndDeleteComplete = true;
                                    }
                                }
                            }
                        }
                        // The stamp makes isSaveNeeded true, so the merged map is written by the
                        // next saveIfChanged.
                        if (mergeAndDeleteComplete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } else if (!mergeAndDelete) {
                            if (filename.equals(currentFilename)) {
                                // With merge set, entries recorded in the placeholder map while
                                // the load ran, such as downloads started meanwhile, are merged
                                // into the loaded map.
                                switchCacheMap(filename, true);
                                if (filename.equals(queuedFilename)) {
                                    queuedFilename = "";
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                // Cleared only after a load that was applied. A LOADED result for
                                // a file that is no longer current changes nothing here.
                                loadingFilename = "";
                            }
                        }
                    }
                }
            } else if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.MERGE_AND_DELETE", false);
                // In the merge case, a missing file is only recorded as not found, and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Relays FileDownloader results. match is true when a download was tagged with the active
     * cache file. Each action also proceeds when the active map already has an entry for the URI,
     * so results for a URI the active map knows are still applied even when the tag differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUDIO_CACHE_FILENAME");
            final boolean match =
                    (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (match || cacheMap.contains(sourceUri)) {
                            final String destPath = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH");
                            cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADING);
                            // Adding the URL again is harmless, since the set keeps one entry per
                            // URL.
                            addPendingUrl(sourceUri);
                            
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.DOWNLOADING");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI", sourceUri);
                            newIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH", destPath);
                            localBroadcast.sendBroadcast(newIntent);
                        }
                    }
                }
            }

            if ("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (match || cacheMap.contains(sourceUri)) {
                            String destPath = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH");

                            // The entry is marked cached before its status changes, so the status
                            // broadcast already finds it cached.
                            cacheMap.setCached(sourceUri, true);
                            cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADED);
                            
                            final boolean autoPlay = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY", false);
                            if (autoPlay) {
                                PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY_INTENT");
                                if (playIntent != null) {
                                    try {
                                        // A cancelled PendingIntent only means the autoplay target
                                        // is gone, so the exception is ignored and the rest of the
                                        // bookkeeping still runs.
                                        playIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        //Do nothing
                                    }
                                }
                            }
                            // Read before the URL is removed from pendingUrls below, which would
                            // otherwise make it false.
                            boolean isPendingUrl = (match || isPendingUrl(sourceUri));

                            if (pendingUrls != null) {
                                pendingUrls.remove(sourceUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            broadcastDownloaded(sourceUri, destPath);
                            // The last download to finish saves the map if it changed and leaves
                            // the foreground. For example, with two downloads running, the first
                            // completion lowers the count to 1 and the second lowers it to 0.
                            if (isPendingUrl) {
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }

                        // The download belongs to another cache file: let the updater record it there
                        if (!match) {
                            final String filename = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUDIO_CACHE_FILENAME");
                            String fullPath = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH");
                            if (filename != null) {
                                if (filename.length() > 0) {
                                    if (sourceUri != null) {
                                        if (sourceUri.length() > 0) {
                                            if (fullPath != null) {
                                                if (fullPath.length() > 0) {
                                                    // The updater receives every extra of the original
                                                    // broadcast, plus the cache filename, KEY and PATH.
                                                    // Its result comes back through
                                                    // AudioCacheUpdaterReceiver.
                                                    Intent updaterIntent = new Intent("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                                    if (intent != null) {
                                                        updaterIntent.putExtras(intent.getExtras());
                                                    }
                                                    updaterIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                                                    updaterIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.KEY", sourceUri);
                                                    updaterIntent.putExtra("com.bramemex.tatuhappyasmaramp3offline.extra.PATH", fullPath);
                                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Updates the foreground notification with the file name and the byte counts of the
            // download in progress.
            if ("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (match || cacheMap.contains(sourceUri)) {
                            long progressBytes = intent.getLongExtra("com.bramemex.tatuhappyasmaramp3offline.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TOTAL_BYTES", 0L);
                            String displayName = "";
                            String fullPath = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.TO_PATH");
                            // The display name is the last path segment, found by the last slash
                            // or, failing that, the last backslash. For example,
                            // /data/cache/song.mp3 shows as song.mp3, and a path with neither
                            // separator is shown whole.
                            if (fullPath != null) {
                                displayName = fullPath;
                                int i = fullPath.lastIndexOf('/');
                                if (i < 0) {
                                    i = fullPath.lastIndexOf('\\');
                                }
                                if (i >= 0) {
                                    displayName = fullPath.substring(i + 1);
                                }
                            }

                            // A missing TOTAL_BYTES defaults to 0, and a progress maximum of 0
                            // with indeterminate false shows no progress bar.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(displayName)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                            // Posting under the same id as startForeground updates the foreground
                            // notification instead of adding a second one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            }
            if ("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (match || cacheMap.contains(sourceUri)) {
                            cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.CANCELLED);

                            // Only downloads tagged with the current file, or still pending here,
                            // lower the count. A cancel for any other URI only updates its status.
                            if (match || isPendingUrl(sourceUri)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(sourceUri);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            // The error is broadcast with the downloader's message when one is given, and
            // otherwise as a bare ERROR.
            if ("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.FROM_URI");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (match || cacheMap.contains(sourceUri)) {
                            cacheMap.setStatus(sourceUri, CacheItem.CacheStatus.ERROR);

                            String message = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                broadcastErrorMessage(sourceUri, message);
                            } else {
                                broadcastError();
                            }

                            if (match || isPendingUrl(sourceUri)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(sourceUri);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a finished download in a cache file
     * that is not active. The active map is not touched here, only the pending set, the download
     * count, autoplay and the broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        final String path = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.PATH");

                        final boolean autoPlay = intent.getBooleanExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.bramemex.tatuhappyasmaramp3offline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Do nothing
                                }
                            }
                        }

                        // Read before removal, as in the downloader receiver.
                        boolean isPendingUrl = isPendingUrl(key);

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Reported as DOWNLOADED with the KEY and PATH extras, just like a
                        // download into the active map.
                        broadcastDownloaded(key, path);
                        if (isPendingUrl) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A cancelled or failed update is bookkeeping only: the URL leaves the pending set and
            // the count drops, but nothing is broadcast.
            if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.KEY");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (isPendingUrl(sourceUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(sourceUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Same handling as CANCELLED: only a pending URL lowers the count, and at zero the map
            // is saved if changed and the foreground is left.
            if ("com.bramemex.tatuhappyasmaramp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String sourceUri = intent.getStringExtra("com.bramemex.tatuhappyasmaramp3offline.extra.KEY");
                if (sourceUri != null) {
                    if (sourceUri.length() > 0) {
                        if (isPendingUrl(sourceUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(sourceUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
