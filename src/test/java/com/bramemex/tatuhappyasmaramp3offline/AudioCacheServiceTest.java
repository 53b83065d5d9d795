package com.bramemex.tatuhappyasmaramp3offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startAndBind() throws Exception {
        AndroidHost host = new AndroidHost().command(new Intent(AndroidHost.ACTION + "START"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        ServiceBinder<?> binder = (ServiceBinder<?>) host.controller.get().onBind(new Intent());
        assertSame(host.service, binder.getService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AndroidHost host = new AndroidHost();
        String url = "http://127.0.0.1/a.mp3";
        File file = new File(host.service.cacheMap.createPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        host.service.cacheMap.setPath(url, file.getPath());
        host.service.setItemFlag(url, true);
        host.command("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertFalse(host.service.isCached(url));
        assertEquals(1, host.seen("DELETED").size());
    }
}
