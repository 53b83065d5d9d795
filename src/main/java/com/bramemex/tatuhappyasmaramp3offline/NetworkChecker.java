/*
 * A static holder for the application Context, so any caller can ask about connectivity without a
 * Context of its own.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether a network is connected. AudioCacheService hands it
 * its Context in onCreate; before that it reports no network.
 */
public class NetworkChecker {

    private static Context context;

    static void init(Context context) {
        // The application context is kept rather than the service, so the static field does not
        // hold on to a destroyed service.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }
}
