/*
 * Handles one download Intent at a time on IntentService's worker thread. It announces
 * DOWNLOADING, opens an HTTP connection with the requested Accept header, and rejects error codes
 * and unwanted content types. It then streams the body to the target file in 64 KiB chunks with
 * throttled PROGRESS reports. Every outcome is a local broadcast built by report, so receivers can
 * match it to its request by source URI, target path and cache file name; an error or a
 * cancellation deletes the partial file.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.IntentService;
import android.app.PendingIntent;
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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED to AudioCacheService.FileDownloaderReceiver.
 */
public class FileDownloader extends IntentService {

    /**
     * Set when the service is stopped, so a running download ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Once set, the flag stays set for this instance. It is volatile because onDestroy runs on
        // the main thread while the copy loop checks it on the worker thread.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_TO_PATH));
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.calnelor.khotab.chaykhe.kichk.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so receivers hear of the request even when the connection fails.
        broadcastManager.sendBroadcast(report(AudioCacheService.FileDownloaderReceiver.ACTION_DOWNLOADING, intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and above become an IOException carrying the code and message, e.g.
            // "HTTP 404 Not Found".
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". A missing type or a missing list skips the check.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and receivers get that value as the
            // total.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk is always reported, since now minus 0 is far
            // above 250.
            long reportTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                // read returns -1 at the end of the stream. The cancel check comes first, so
                // nothing more is read once the service is stopped.
                while (!this.cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most four progress reports a second.
                    long now = System.currentTimeMillis();
                    if (now - reportTime >= 250) {
                        reportTime = now;
                        broadcastManager.sendBroadcast(report(AudioCacheService.FileDownloaderReceiver.ACTION_PROGRESS, intent)
                            .putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_PROGRESS_BYTES, progressBytes)
                            .putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_TOTAL_BYTES, totalBytes));
                    }
                }
            }
            if (this.cancelled) {
                // Deletes the partial file. The return still runs the finally block, which
                // disconnects.
                file.delete();
                broadcastManager.sendBroadcast(report(AudioCacheService.FileDownloaderReceiver.ACTION_CANCELLED, intent));
                return;
            }
            // Only a successful download passes the autoplay flag and the PendingIntent on.
            broadcastManager.sendBroadcast(report(AudioCacheService.FileDownloaderReceiver.ACTION_DOWNLOADED, intent)
                .putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_AUTOPLAY, false))
                .putExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // The file may be partial or may never have been created; delete covers both cases.
            file.delete();
            broadcastManager.sendBroadcast(report(AudioCacheService.FileDownloaderReceiver.ACTION_ERROR, intent)
                .putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the three identifying extras from the request. An extra the request lacks is copied
     * as null.
     */
    private static Intent report(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_AUDIOCACHE_FILENAME, request.getStringExtra(AudioCacheService.FileDownloaderReceiver.EXTRA_AUDIOCACHE_FILENAME));
        return broadcast;
    }
}
