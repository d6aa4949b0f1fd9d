/*
 * Helpers shared by the Robolectric tests. reset clears static state. runNextStartedService and
 * runStartedServices pop Robolectric's queue of started services and run each IntentService on the
 * test thread. waitFor polls a condition. record and actions capture local broadcasts and reduce
 * them to their action suffixes. reset must come before record, because it discards the broadcast
 * manager that receivers registered earlier belong to.
 */
package com.calnelor.khotab.chaykhe.kichk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the services that the app starts, as Android would, and records its local broadcasts.
 */
final class TestServices {

    /**
     * The package name with a trailing dot, used to build action and extra keys.
     */
    static final String PREFIX = "com.calnelor.khotab.chaykhe.kichk.";

    /** Clears the statics that outlive a test. */
    static void reset() {
        // With the instance null, the next getInstance builds a new manager with no receivers from
        // earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the next started IntentService on this thread; false when none is left. */
    @SuppressWarnings("unchecked")
    static boolean runNextStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // The cast is unchecked. A component that is not a Service would only fail later, when it
        // is used as one.
        Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        if (!IntentService.class.isAssignableFrom(type)) {
            // Robolectric lists bound services here too; the test owns those.
            return true;
        }
        // onHandleIntent is protected in IntentService, so it is called by reflection with Intent
        // as the parameter type. It runs here on the test thread, not on a worker thread.
        Service service = Robolectric.buildService(type, intent).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Idling delivers the broadcasts the service posted before the next service runs.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Services started by the services being run join the same queue, so they run too, until the
     * queue is empty.
     */
    static void runStartedServices() throws Exception {
        while (runNextStartedService()) {
        }
    }

    /**
     * Polls every 10 ms, idling the main looper between checks, and fails with "timed out" once
     * 5000 ms have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Local broadcasts with any of these actions, in the order they arrive. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only intents whose categories it all lists, so adding DEFAULT also lets
        // intents that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers run on the main looper, so the list grows only while a test idles it.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "…broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
