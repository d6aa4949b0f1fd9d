/*
 * Keeps whether the active network is connected in one static flag. The flag is refreshed on every
 * broadcast and once on construction.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps isConnected() up to date from ConnectivityManager's active network. The cache service
 * registers it for CONNECTIVITY_ACTION while it runs.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * Static and volatile, so all instances share it and any thread reads the latest value.
     */
    private static volatile boolean connected;

    public ConnectivityChecker(Context context) {
        // Passes a null Intent to take the first reading at once; onReceive never looks at the
        // Intent.
        onReceive(context, null);
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }
}
