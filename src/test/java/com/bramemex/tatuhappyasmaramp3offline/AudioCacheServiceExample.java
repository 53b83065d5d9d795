/*
 * A console driver written as a JUnit test, so Robolectric supplies the Android framework. Each
 * command runs to completion through AndroidHost before the next one starts, and only the
 * broadcasts that command caused are printed.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: creates AudioCacheService, sends it the start commands given in -Dcommands, one after
 * another, does the host's part for each and prints every AudioCache broadcast with its extras. A
 * command is an action, alone or with its argument: a URL for DOWNLOAD and DELETE, a cache file
 * name for SAVE_CACHE and LOAD_CACHE.
 *
 *   mvn -q test -Dtest=AudioCacheServiceExample -Dcommands="START DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE=main"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // Without -Dcommands it runs START alone. Commands are split on runs of whitespace.
        for (String command : System.getProperty("commands", "START").trim().split("\\s+")) {
            // The split stops at the first "=", so a URL's own "=" signs stay in the argument.
            String[] parts = command.split("=", 2);
            Intent intent = new Intent(AndroidHost.ACTION + parts[0]);
            if (parts.length > 1) {
                // The extra is chosen by the action's name: SAVE_CACHE=main sets FILENAME to main,
                // while DOWNLOAD=url sets FROM_URI.
                String extra = parts[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI";
                intent.putExtra(AndroidHost.EXTRA + extra, parts[1]);
            }
            System.out.println("> " + command);
            // The index of the first broadcast this command can cause; printing starts from here.
            int seen = host.broadcasts.size();
            host.command(intent);
            for (Intent broadcast : host.broadcasts.subList(seen, host.broadcasts.size())) {
                // Prefixes are stripped, so the action ending "broadcast.SAVED" prints as SAVED
                // and the extra ending "extra.FILENAME" prints as FILENAME.
                StringBuilder line = new StringBuilder(broadcast.getAction().substring(AndroidHost.BROADCAST.length()));
                Bundle extras = broadcast.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.substring(AndroidHost.EXTRA.length())).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }
        host.close();
    }
}
