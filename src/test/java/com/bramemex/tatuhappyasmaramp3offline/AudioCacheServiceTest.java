/*
 * Robolectric tests that drive AudioCacheService end to end through AndroidHost. Each test gets a
 * new host, plus a local HttpServer on a free port when it needs real downloads. Assertions cover
 * the service's map, the files on disk and the recorded broadcasts. Several tests reach into
 * service members (cacheMap, setItemFlag, switchCacheMap) to set up state that would otherwise
 * need a finished download.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only byte equality with the served body is checked; the content is never parsed.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private AndroidHost host;
    private HttpServer server;

    @Before
    public void startService() {
        // A new host per test, so every test starts with a freshly created service and an empty
        // broadcast list.
        host = new AndroidHost();
    }

    @After
    public void stopAll() {
        host.close();
        if (server != null) {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Serves AUDIO as audio/mpeg under /song.mp3, and a page as text/html under /page.mp3. */
    private String serve(String path) throws Exception {
        if (server == null) {
            // Started on the first call and reused after that. Port 0 lets the system pick a free
            // port, which is read back below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only /song.mp3 is audio; any other path, /other.mp3 for instance, gets the HTML
                // page.
                boolean audio = exchange.getRequestURI().getPath().equals("/song.mp3");
                byte[] body = audio ? AUDIO : "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
                // The length is known, so the downloader's TOTAL_BYTES equals the body size.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String url) {
        return new Intent(AndroidHost.ACTION + "DOWNLOAD").putExtra(AndroidHost.EXTRA + "FROM_URI", url);
    }

    /** Makes url a cached item of the service whose file exists, and returns that file. */
    private File cachedFile(String url) throws Exception {
        // Uses the service's own path scheme, so the file lands where a download of that URL would
        // put it.
        File file = new File(host.service.cacheMap.createPath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        host.service.cacheMap.setPath(url, file.getPath());
        // setItemFlag(url, true) makes isCached true, as queriesAndSettersThroughTheBoundService
        // asserts.
        host.service.setItemFlag(url, true);
        return file;
    }

    /** Gives the service an empty map registered under name as its current cache file. */
    private void useCacheFile(String name) {
        // A fresh empty map bounded by the default size, with no delete listener.
        AudioCacheService.registerCacheMap(name, new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        host.service.switchCacheMap(name, false);
    }

    private void disconnect() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isAvailable returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Sends what FileDownloader would send under that broadcast name. */
    private void fromDownloader(String name, Intent extras) throws Exception {
        // Bypasses FileDownloader. The action and the default category match what it sends, and
        // settle lets the service react.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
        host.settle();
    }

    private AudioCacheMap savedMap(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.load(host.app.getFileStreamPath(name));
        return map;
    }

    @Test
    public void startAndBind() throws Exception {
        // START is expected to create the "audio_cache" notification channel that the workers'
        // notification uses.
        host.command(new Intent(AndroidHost.ACTION + "START"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // The binder hands back the very same service object.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.service.onBind(new Intent());
        assertSame(host.service, binder.getService());
    }

    @Test
    public void downloadCachesTheFilePlaysItAndSaves() throws Exception {
        useCacheFile("j2");
        String url = serve("/song.mp3");
        // AUTOPLAY with this PendingIntent is expected to open the "play" activity once the file
        // is cached, which is checked below.
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.command(download(url).putExtra(AndroidHost.EXTRA + "AUTOPLAY", true)
                .putExtra(AndroidHost.EXTRA + "AUTOPLAY_INTENT", play));

        CacheItem item = host.service.getCacheItem(url);
        // The cached file holds exactly the served bytes.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertEquals(1, host.seen("DOWNLOADING").size());
        // DOWNLOADED carries TO_PATH equal to the item's path, so the path the service chose is
        // the one that was written.
        assertEquals(item.path, host.seen("DOWNLOADED").get(0).getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        // Once the download is recorded, the service has left the foreground state.
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals(1, host.seen("SAVED").size());
        assertTrue(host.app.getFileStreamPath("j2").exists());
    }

    @Test
    public void downloadBranches() throws Exception {
        String cached = serve("/song.mp3");
        cachedFile(cached);
        // A cached item whose file exists is not fetched again. The service sends ALREADY_IN_CACHE
        // and no DOWNLOADING, and the status keeps its default READY.
        host.command(download(cached));
        assertEquals(1, host.seen("ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.CacheStatus.READY, host.service.getCacheItem(cached).status);
        assertTrue(host.seen("DOWNLOADING").isEmpty());
        assertTrue(shadowOf(host.service).isForegroundStopped());

        String page = serve("/page.mp3");
        // /page.mp3 is served as text/html, a type the service is expected to reject. The item
        // ends in ERROR and is not cached, and the ERROR broadcast names the type and carries the
        // URL as FILE.
        host.command(download(page));
        assertEquals(CacheItem.CacheStatus.ERROR, host.service.getCacheItem(page).status);
        assertFalse(host.service.isCached(page));
        assertTrue(host.seen("ERROR").get(0).getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, host.seen("ERROR").get(0).getStringExtra(AndroidHost.EXTRA + "FILE"));

        disconnect();
        // Once offline, downloadIfNeeded returns false.
        assertFalse(host.service.downloadIfNeeded(serve("/other.mp3")));
    }

    @Test
    public void progressShowsTheFileName() throws Exception {
        // Only the progress broadcast is faked here; no server is running.
        host.service.setItemStatus("http://127.0.0.1/song.mp3", CacheItem.CacheStatus.DOWNLOADING);
        fromDownloader("PROGRESS", new Intent()
                .putExtra(AndroidHost.EXTRA + "FROM_URI", "http://127.0.0.1/song.mp3")
                .putExtra(AndroidHost.EXTRA + "TO_PATH", "/music/cache/song.mp3")
                .putExtra(AndroidHost.EXTRA + "PROGRESS_BYTES", 5L)
                .putExtra(AndroidHost.EXTRA + "TOTAL_BYTES", 10L));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The notification text is the last segment of TO_PATH, "song.mp3", not the URL.
        assertEquals("song.mp3", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        File file = cachedFile(url);
        host.command("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(host.service.isCached(url));
        // DELETED repeats the URL under FROM_URI.
        assertEquals(url, host.seen("DELETED").get(0).getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
    }

    @Test
    public void deleteBranches() throws Exception {
        String url = "http://127.0.0.1/gone.mp3";
        // The file is gone before the delete. deleteCacheFile still returns true and clears the
        // cached flag, but sends no DELETED.
        cachedFile(url).delete();
        assertTrue(host.service.deleteCacheFile(url));
        host.settle();
        assertFalse(host.service.isCached(url));
        assertTrue(host.seen("DELETED").isEmpty());

        File offline = cachedFile(url);
        // Being offline does not stop a delete; the file is still removed from disk.
        disconnect();
        assertTrue(host.service.deleteCacheFile(url));
        host.settle();
        assertFalse(offline.exists());
    }

    @Test
    public void queriesAndSettersThroughTheBoundService() throws Exception {
        // Reached through the binder, as a bound client would reach it.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        String url = "http://127.0.0.1/x/b.mp3";
        assertFalse(service.hasItem(url));
        // A setter on an unknown URL creates the item.
        service.setItemSizeAndStatus(url, 10, CacheItem.CacheStatus.QUEUED);
        assertTrue(service.hasItem(url));
        service.setItemSize(url, 20);
        service.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
        service.setItemFlag(url, true);
        CacheItem item = service.getCacheItem(url);
        assertEquals(20, item.size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertTrue(service.isCached(url));
        // No path was ever set, so getCachePath gives the item's default empty path.
        assertEquals("", service.getCachePath(url));
        // Temp paths lie in the cache directory.
        assertTrue(service.getTempPath(url).startsWith(service.getCacheDirectory() + "/"));
        // Local broadcasts are delivered through the main looper, so settle must run before
        // STATUS_CHANGE can be read.
        host.settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), Arrays.asList(
                host.seen("STATUS_CHANGE").get(0).getStringExtra(AndroidHost.EXTRA + "STATUS"),
                host.seen("STATUS_CHANGE").get(1).getStringExtra(AndroidHost.EXTRA + "STATUS")));
    }

    @Test
    public void evictionDeletesTheEldestFile() throws Exception {
        // 0 and 1 are the two eldest items. With a default size of N, adding 2 through N+1 brings
        // the count to N+2, so two evictions remove 0 and then 1.
        File eldest = cachedFile("http://127.0.0.1/0.mp3");
        File undeletable = cachedFile("http://127.0.0.1/1.mp3");
        // Replacing 1.mp3 with a non-empty directory makes File.delete fail, so that eviction
        // reports ERROR instead of DELETED.
        undeletable.delete();
        new File(undeletable, "inside").mkdirs();
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize() + 1; i++) {
            host.service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheStatus.QUEUED);
        }
        host.settle();
        assertFalse(eldest.exists());
        assertFalse(host.service.hasItem("http://127.0.0.1/0.mp3"));
        assertFalse(host.service.hasItem("http://127.0.0.1/1.mp3"));
        assertTrue(host.service.hasItem("http://127.0.0.1/2.mp3"));
        // DELETED carries the evicted file's path under TO_PATH.
        assertEquals(eldest.getPath(), host.seen("DELETED").get(0).getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
        // ERROR_MESSAGE is the unable_to_delete_file string formatted with the path.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.seen("ERROR").get(0).getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesTheMapUnlessUnchanged() throws Exception {
        String url = "http://127.0.0.1/s.mp3";
        host.service.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        host.command("SAVE_CACHE", "FILENAME", "j5");
        assertEquals("j5", host.seen("SAVED").get(0).getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.QUEUED, savedMap("j5").getItem(url).status);

        // The file is gone and nothing changed since the last save, so ONLY_IF_CHANGED skips the
        // write: no file appears and no second SAVED is sent.
        host.app.getFileStreamPath("j5").delete();
        host.command(new Intent(AndroidHost.ACTION + "SAVE_CACHE").putExtra(AndroidHost.EXTRA + "FILENAME", "j5")
                .putExtra(AndroidHost.EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(host.app.getFileStreamPath("j5").exists());
        assertEquals(1, host.seen("SAVED").size());
    }

    @Test
    public void switchCacheMapLoadsTheSavedFileAndKeepsWhatWasAddedMeanwhile() throws Exception {
        String saved = "http://127.0.0.1/saved.mp3";
        host.service.setItemStatus(saved, CacheItem.CacheStatus.DOWNLOADED);
        host.command("SAVE_CACHE", "FILENAME", "j6");
        // null is registered under j6 so that the switch below has to read the saved file.
        AudioCacheService.registerCacheMap("j6", null);

        host.service.switchCacheMap("j6", false);
        // The load runs in a worker, which only runs inside settle, so right after the switch the
        // saved item is not there yet.
        assertFalse(host.service.hasItem(saved));
        // Added before the loader runs, so it has to survive the load.
        host.service.setItemStatus("http://127.0.0.1/meanwhile.mp3", CacheItem.CacheStatus.QUEUED);
        host.settle();
        assertEquals("j6", host.seen("LOADED").get(0).getStringExtra(AndroidHost.EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.service.getCacheItem(saved).status);
        assertTrue(host.service.hasItem("http://127.0.0.1/meanwhile.mp3"));
    }

    @Test
    public void loadBranches() throws Exception {
        // A file that was never saved makes the service answer ERROR.
        host.command("LOAD_CACHE", "FILENAME", "missing");
        assertEquals(1, host.seen("ERROR").size());

        String old = "http://127.0.0.1/old.mp3";
        host.service.setItemStatus(old, CacheItem.CacheStatus.DOWNLOADED);
        host.command("SAVE_CACHE", "FILENAME", "old");
        AudioCacheService.registerCacheMap("old", null);
        useCacheFile("current");
        host.service.setItemStatus("http://127.0.0.1/current.mp3", CacheItem.CacheStatus.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE while "current" is the service's
        // map.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AndroidHost.EXTRA + "FILENAME", "old")
                .putExtra(AndroidHost.EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertEquals(1, host.seen("LOADED").size());
        // The merge adds old's item and keeps what current already held.
        assertTrue(host.service.hasItem(old));
        assertTrue(host.service.hasItem("http://127.0.0.1/current.mp3"));
        // The current map keeps its identity and its registration. Afterwards old's registration
        // is gone and its file is deleted.
        assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(host.app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        useCacheFile("a");
        String url = serve("/song.mp3");
        // Workers run only inside settle, so the download is still pending when the service
        // switches to "b".
        assertTrue(host.service.downloadIfNeeded(url));
        String path = host.service.getCachePath(url);
        useCacheFile("b");
        host.settle();
        // AudioCacheUpdater recorded the result in file "a", with the same path, cached and
        // DOWNLOADED. The current map "b" never gets the item.
        AudioCacheMap a = savedMap("a");
        assertTrue(a.isCached(url));
        assertEquals(path, a.getPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getItem(url).status);
        assertEquals(url, host.seen("DOWNLOADED").get(0).getStringExtra(AndroidHost.EXTRA + "FROM_URI"));
        assertFalse(host.service.hasItem(url));
    }

    @Test
    public void destroySavesAndDetaches() throws Exception {
        useCacheFile("j9");
        String url = "http://127.0.0.1/d.mp3";
        host.service.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        AudioCacheMap map = host.service.cacheMap;
        // Destroyed without close, so the receiver still records what comes after.
        host.controller.destroy();
        host.settle();
        // Destroy saved the current map to j9.
        assertTrue(savedMap("j9").contains(url));
        // Destroy also clears both listeners of the map.
        assertNull(map.statusListener);
        assertNull(map.deleteListener);
        // A late downloader result for j9 after destroy produces no DOWNLOADED broadcast.
        fromDownloader("DOWNLOADED", new Intent()
                .putExtra(AndroidHost.EXTRA + "FROM_URI", url)
                .putExtra(AndroidHost.EXTRA + "AUDIO_CACHE_FILENAME", "j9"));
        assertTrue(host.seen("DOWNLOADED").isEmpty());
    }
}

