/*
 * Records a finished download in an index file, on IntentService's worker thread inside a
 * foreground notification. It prefers the map registered under that file name. Otherwise it builds
 * a throwaway map from the file, or an empty one when no file exists yet. It then sets the key's
 * path, downloaded flag and DOWNLOADED status, writes the whole map back, and reports by local
 * broadcast.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as done in the index of the cache it was started for, when that cache is no
 * longer the active one, and writes that index. It reports SAVED with the Intent's extras, or
 * ERROR. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
        String fileName = intent.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_AUDIOCACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.AudioCacheUpdaterReceiver.EXTRA_KEY);
        // Starts as SAVED; the catch switches the same Intent's action to ERROR.
        Intent broadcast = new Intent(AudioCacheService.AudioCacheUpdaterReceiver.ACTION_SAVED);
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A map built here is not registered and has no status listener, so it exists only
                // to be written back.
                cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                if (file.exists()) {
                    cacheMap.read(file);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.AudioCacheUpdaterReceiver.EXTRA_PATH));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.write(file);
            // On success the broadcast carries every extra of the request, so receivers get the
            // key, path and file name unchanged.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            broadcast.setAction(AudioCacheService.AudioCacheUpdaterReceiver.ACTION_ERROR);
            // On failure only the key is passed on.
            broadcast.putExtra(AudioCacheService.AudioCacheUpdaterReceiver.EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
