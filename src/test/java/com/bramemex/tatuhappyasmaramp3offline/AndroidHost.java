/*
 * A test harness that stands in for the Android system around AudioCacheService. Robolectric only
 * records service starts. settle takes each recorded start, builds and runs that service class,
 * and keeps looping until the workers have stopped, queued AsyncTasks are drained and the main
 * looper is idle. Tests can therefore make assertions right after a command. A receiver registered
 * in the constructor appends every matching broadcast to broadcasts, in the order of delivery.
 */
package com.bramemex.tatuhappyasmaramp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for AudioCacheService under Robolectric: creates the service, runs each
 * service intent the app starts in its own class, as Android would, and idles the main looper until
 * that work is done. Keeps every AudioCache broadcast it sees.
 */
class AndroidHost {

    static final String EXTRA = "com.bramemex.tatuhappyasmaramp3offline.extra.";
    static final String ACTION = "com.bramemex.tatuhappyasmaramp3offline.AudioCache.action.";
    static final String BROADCAST = "com.bramemex.tatuhappyasmaramp3offline.AudioCache.broadcast.";
    /**
     * Only these action names are recorded. FileDownloader's and the other workers' own broadcasts
     * use other prefixes and never reach broadcasts.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended on the main looper as each broadcast is delivered; seen filters this list.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Worker services that have been started and have not yet stopped themselves.
     */
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent from its onCreate are
        // caught too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs onCreate only; start commands come later through command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * Destroys the service, as Android does when the app ends, and stops listening. The local
     * broadcast manager outlives each Robolectric test, so a service left alive would answer the
     * next test's broadcasts.
     */
    void close() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Hands the service a start command, as startService does, then waits for the work it starts. */
    AndroidHost command(Intent intent) throws Exception {
        // No flags and start id 1 for every command.
        controller.withIntent(intent).startCommand(0, 1);
        return settle();
    }

    /**
     * A shortcut for an action with one string extra, both named without their prefixes, as in
     * command("DELETE", "FROM_URI", url).
     */
    AndroidHost command(String action, String extra, String value) throws Exception {
        return command(new Intent(ACTION + action).putExtra(EXTRA + extra, value));
    }

    /** The broadcasts seen so far whose action ends with the given name. */
    List<Intent> seen(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Compared for equality with the full prefixed action, so a name matches only its own
            // action.
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Runs the started services and waits until each has stopped itself, the AsyncTasks queued so
     * far have ended and the main looper has nothing left to do.
     */
    @SuppressWarnings("unchecked")
    AndroidHost settle() throws Exception {
        // Twenty seconds in all, so work that keeps restarting fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Intent next;
            // Each start Robolectric recorded is removed from its queue and run here.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The component names the class to build, for example AudioCacheLoader for the
                // intent that loadBranches starts.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                // create runs onCreate and startCommand runs onStartCommand. An IntentService then
                // handles the intent on its own thread and stops itself once its queue is empty.
                workers.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            }
            FutureTask<Void> asyncTasksDone = new FutureTask<>(() -> null);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker completes only
            // after every AsyncTask queued before it has finished its background step. Its
            // onPostExecute still waits for the idle below.
            AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
            asyncTasksDone.get(10, TimeUnit.SECONDS);
            // Runs the posted main-thread work: broadcast deliveries, onPostExecute callbacks and
            // whatever they post in turn.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (ServiceController<? extends Service> worker : new ArrayList<>(workers)) {
                // Only workers that stopped themselves are destroyed. A destroy counts as
                // activity, because onDestroy may start more work, so the loop goes round again.
                if (shadowOf(worker.get()).isStoppedBySelf()) {
                    worker.destroy();
                    workers.remove(worker);
                    busy = true;
                }
            }
            // Still busy while any worker runs, a start is waiting in the queue or the looper has
            // pending messages.
            busy |= !workers.isEmpty() || shadowOf(app).peekNextStartedService() != null
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            if (!busy) {
                return this;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the started work did not end");
            }
            // Gives worker threads time to progress before polling again.
            Thread.sleep(5);
        }
    }
}
