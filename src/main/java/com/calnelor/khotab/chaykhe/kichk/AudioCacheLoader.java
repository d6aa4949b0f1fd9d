/*
 * Runs on IntentService's worker thread, one request at a time. It parses the named index file
 * into a new map sized by AudioCacheService's capacity, and registers that map only when parsing
 * succeeds. It then broadcasts the outcome locally, echoing back the file name and the
 * MERGE_AND_DELETE flag so the receiver can act on them.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache index named by FILENAME from the app's files dir, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
        // Stays LOADED unless one of the catches below replaces it.
        String action = AudioCacheService.AudioCacheLoaderReceiver.ACTION_LOADED;
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            cacheMap.read(getFileStreamPath(fileName));
            AudioCacheService.registerCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            action = AudioCacheService.AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = AudioCacheService.AudioCacheLoaderReceiver.ACTION_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
