/*
 * An IntentService worker that fetches one HTTP resource per start intent and streams it into a
 * file, sending local broadcasts as it goes. Queued intents run one by one on a single worker
 * thread. The volatile destroyed flag, set in onDestroy, is the only stop signal and is checked
 * between buffer reads. The file is deleted on cancel, or on an I/O error once writing has begun,
 * but not when the response is turned down before writing.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI straight to TO_PATH, one start intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every report carries the start intent's extras, so
 * AudioCacheService can route it.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.bramemex.tatuhappyasmaramp3offline.extra.";
    private static final String BROADCAST = "com.bramemex.tatuhappyasmaramp3offline.FileDownloader.broadcast.";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Every start extra is copied, so FROM_URI, TO_PATH and any caller's own extras come back
     * unchanged with each report.
     */
    private Intent report(String action, Intent startIntent) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent startIntent, String message) {
        send(report("ERROR", startIntent).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Set just before the streams open. From then on, an IOException deletes whatever is at
        // TO_PATH.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends the intent with no file written. A 404, for
            // example, gives an ERROR_MESSAGE of "HTTP 404" followed by the server's reason
            // phrase.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The check is skipped when there is no Content-Type header or no
            // UNACCEPTABLE_MIME_TYPES list.
            if (type != null && unacceptable != null) {
                // Only the media type is compared, lower-cased: "Text/HTML; charset=utf-8" becomes
                // "text/html". Entries in the list must therefore be lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Sent once, after the response is accepted and before any byte of the body is read.
            send(report("DOWNLOADING", intent));
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // destroyed is checked before each read. A cancel therefore takes effect after at
                // most one more buffer of 16384 bytes; the flag does not wake a read that is
                // waiting on the network.
                while (!destroyed && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per read, with PROGRESS_BYTES as the running total. A
                    // 40000-byte body read in full buffers reports 16384, 32768 and then 40000.
                    send(report("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            // Checked after try-with-resources has closed both streams, so the partial file is
            // closed before it is deleted.
            if (destroyed) {
                file.delete();
                send(report("CANCELLED", intent));
            } else {
                send(report("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Failures before writing leave any file already at TO_PATH untouched.
            if (writing) {
                file.delete();
            }
            // e.toString() gives the exception class and its message.
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
