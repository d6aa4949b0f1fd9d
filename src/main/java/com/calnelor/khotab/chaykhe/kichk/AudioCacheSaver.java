/*
 * Runs on IntentService's worker thread inside a foreground notification. It looks up the map
 * AudioCacheService has registered under the given name and writes it to that file. It then
 * broadcasts SAVED or ERROR locally with the file name before leaving the foreground.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache index registered under FILENAME to that file in the app's files dir and
 * reports SAVED or ERROR. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, because a service started with startForegroundService must call
        // startForeground soon after it starts or the system stops the app.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
        String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = AudioCacheService.AudioCacheSaverReceiver.ACTION_SAVED;
        try {
            // An unregistered name becomes an IOException, so it reports ERROR through the same
            // path as a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache registered under " + fileName);
            }
            cacheMap.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            action = AudioCacheService.AudioCacheSaverReceiver.ACTION_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification.
        stopForeground(true);
    }
}
