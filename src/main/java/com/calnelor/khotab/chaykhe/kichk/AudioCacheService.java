/*
 * Keeps a store that maps remote audio URIs to downloaded local files, starts downloads into it,
 * and reports results to the rest of the app as local broadcasts. A call to download() marks the
 * item QUEUED, gives it a path, starts FileDownloader and holds a foreground notification whose
 * count is kept in activeDownloads. FileDownloaderReceiver turns the downloader's reports into
 * item statuses, and finishDownload saves the map and drops the foreground state once the count
 * reaches zero. Loading and saving run in the AudioCacheLoader and AudioCacheSaver services, and
 * their reports come back through receivers that accept only the name held in loadingFileName or
 * savingFileName. Status changes stamp lastChangeTime, which is compared with lastSaveTime to
 * decide whether a save is still needed. All receivers are registered in onCreate and unregistered
 * in onDestroy.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the StatusListener for a bound client, whose one callback receives each item
 * status change after the change has been broadcast.
 */
public class AudioCacheService extends Service implements StatusListener {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * exposed through getCapacity.
     */
    private final static int CAPACITY = 1024;

    /**
     * Static registry of cache maps keyed by cache file name, shared by all instances. It stays
     * null until the first registerCacheMap call creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose load is in flight, or empty. loadCache drops a repeat request
     * for this name, and the loader receiver ignores reports for any other name.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaver drops a repeat save for
     * this name, and the saver receiver ignores reports for any other name.
     */
    private String savingFileName;
    /**
     * A load held back until the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadFileName = "";
    /**
     * Wall-clock start time of the last save that reported SAVED; it is compared with
     * lastChangeTime.
     */
    private long lastSaveTime;
    // When the running save started; SAVED stamps lastSaveTime with it.
    private long saveStartTime;
    /**
     * Wall-clock time of the latest status change, load or merge. It is set by cacheStatusListener
     * and by the loader receiver.
     */
    private long lastChangeTime;

    /**
     * Number of foreground starts not yet matched by finishDownload, clamped so it never drops
     * below zero.
     */
    private int activeDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs whose downloads were started or reported as running. It is created lazily and set back
     * to null once it empties, so null means no tracked downloads.
     */
    private Set<String> pendingUris;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the active cache file. It is empty until switchCache runs, and each download is
     * tagged with it so later reports can be matched to the active cache.
     */
    String currentFileName = "";

    LocalBroadcastManager broadcastManager;

    /**
     * The active map. The constructor creates it, switchCache and mergeAndDelete replace it, and
     * onDestroy sets it to null, which is why every public accessor checks for null.
     */
    AudioCacheMap cacheMap;

    private StatusListener.StatusCallback statusListener;

    /**
     * Registered for system connectivity broadcasts in onCreate; download and deleteFile consult
     * the static ConnectivityChecker.isConnected.
     */
    private ConnectivityChecker connectivityChecker;

    /**
     * Field initializers run before the constructor body, so evictionListener is already set here
     * even though it is declared further down. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(CAPACITY, this.evictionListener);
    }

    @Override
    public void setStatusListener(StatusListener.StatusCallback statusListener) {
        this.statusListener = statusListener;
    }

    static int getCapacity() {
        return CAPACITY;
    }

    /**
     * Each call counts one download. The notification id never changes, so a second call replaces
     * the shown notification rather than adding another.
     */
    private void startForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Balances startForegroundNotification. With two downloads running, two calls take the count
     * from 2 to 1 and then to 0. Only the last call saves a changed map and removes the
     * notification through stopForeground(true).
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Merges a separately loaded cache into the current one, then deletes its file.
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Merging the active file into itself would go on to delete its stored file and unregister
        // its map.
        if (fileName.equals(this.currentFileName)) {
            return false;
        }
        // Only a map already registered under fileName can be merged; otherwise nothing changes
        // and false is returned.
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            return false;
        }
        // The adopted map reports evictions and status changes through this service from now on.
        cache.evictionListener = this.evictionListener;
        cache.statusListener = this.cacheStatusListener;
        // The loaded map takes in the entries of the current map, then becomes the active map and
        // is registered under the active name.
        if (cache != this.cacheMap) {
            if (this.cacheMap != null) {
                cache.merge(this.cacheMap);
            }
        }
        this.cacheMap = cache;
        registerCacheMap(this.currentFileName, this.cacheMap);

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();

        if (file.exists()) {
            // The delete result is ignored; a missing file or a failed delete does not change the
            // return value.
            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                }
            });
            deleter.execute(path);
        }

        // Records the merged name under the preference key "notfound_" plus the name, then removes
        // that name from the registry.
        markNotFound(this, fileName);
        registerCacheMap(fileName, null);

        return true;
    }

    /**
     * Adds or replaces the entry for a non-empty name, or removes it when cacheMap is null.
     * ConcurrentHashMap rejects null values, so removal needs its own branch.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The preference file is named after the class's simple name. apply() writes in the
        // background and does not report failure.
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for fileName. The intent carries only the name, so the map is
     * registered under that name first.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        // A second save for the same name is dropped while the first runs. The saver receiver
        // clears savingFileName when it gets SAVED, CANCELLED or ERROR.
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        // The start time is taken here rather than at completion, so the saver receiver can tell
        // which changes this save covered.
        this.saveStartTime = System.currentTimeMillis();
        // On Android 8 and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Saves under currentFileName only. With no name set, startSaver returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (!hasPendingChanges()) {
            return;
        }
        startSaver(this.currentFileName, this.cacheMap);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    // True when the cache changed after it was last saved.
    private boolean hasPendingChanges() {
        // Both values are wall-clock milliseconds. Equal stamps count as saved: a change and the
        // start of a save that then reports SAVED, both at 1000, give no pending change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, on the "audio_cache" channel created in onCreate. Each call keeps the
     * earlier setters, so a progress bar set by a PROGRESS report stays while download() only
     * resets the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the active map under any given name, not only under currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Like the other item setters, this does nothing while no map is active.
     */
    public final void setItemPriority(String fromUri, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setPriority(fromUri, value);
        }
    }

    public final void setItemPriorityAndStatus(String fromUri, int priority, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH", toPath);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * With no map registered under fileName, starts a fresh empty map, registers it and loads the
     * file in the background. When the loader's LOADED report for the active name arrives, the
     * receiver calls this again with merge true. The else branch then adopts whatever map is
     * registered under the name and merges the current map into it, unless both are the same
     * object.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            this.cacheMap = new AudioCacheMap(CAPACITY, this.evictionListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            registerCacheMap(fileName, this.cacheMap);
            loadCache(fileName);
        }
        else {
            cache.evictionListener = this.evictionListener;
            cache.statusListener = this.cacheStatusListener;
            if (merge && this.cacheMap != null) {
                if (cache != this.cacheMap) {
                    cache.merge(this.cacheMap);
                }
            }
            this.cacheMap = cache;
        }
        // Set in both branches, so downloads started from now on are tagged with the new name.
        this.currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already downloading, is already cached with its file present,
     * or a download was started. It returns false when there is no map, the URI is empty or the
     * device is offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in pendingUris reports success without starting a second download.
        if (isPending(fromUri)) {
            return true;
        }

        if (this.cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, a cached entry whose file still exists is marked READY and announced
        // as ALREADY_IN_CACHE. If the file is gone, the method falls through and downloads it
        // again.
        if (!overwrite) {
            if (this.cacheMap.isCached(fromUri)) {
                String toPath = this.cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        // When offline it returns false before any status or path changes.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        File directory = new File(this.cacheMap.getDirectory());
        directory.mkdirs();

        // The path is stored before the download starts, so getCachedPath answers for the URI
        // while it is still downloading.
        String toPath = this.cacheMap.createPath(fromUri);

        this.cacheMap.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI", fromUri);
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH", this.cacheMap.getPath(fromUri));
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY", autoplay);
        // Tags the download with the active cache name. FileDownloaderReceiver compares this tag
        // with currentFileName to see whether the report still belongs to the active cache after a
        // switch.
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT", pendingIntent);
        }

        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.OVERWRITE", false);

        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.calnelor.khotab.chaykhe.kichk.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The foreground count goes up before the downloader starts, and the URI is tracked after
        // it starts, so each start is matched by one finishDownload.
        startForegroundNotification(notification);
        startService(intent);
        trackDownload(fromUri);

        return true;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless a load for that name is already in
     * flight. The loaded map is not adopted here; the loader receiver does that on LOADED.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        startService(intent);
        // Clears a deferred load for the same name, so the saver receiver will not start it again.
        if (fileName.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH", path);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemDownloadedFlag(String fromUri, boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(fromUri, value);
        }
    }

    /**
     * Sends an empty FILE extra, unlike broadcastErrorMessage, which names the URI and adds a
     * message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILE", "");

        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String fromUri, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILE", fromUri);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets the set back to null once it empties, which keeps isPending and trackDownload agreeing
     * that null means no tracked downloads.
     */
    private void removePendingUri(String fromUri) {
        if (this.pendingUris == null) {
            return;
        }
        this.pendingUris.remove(fromUri);
        if (this.pendingUris.isEmpty()) {
            this.pendingUris = null;
        }
    }

    /**
     * Returns the part after the last separator. A forward slash is checked first and a backslash
     * only when there is none, so "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", a name with
     * no separator comes back whole and null gives "".
     */
    private static String getFileName(String fullName) {
        if (fullName == null) {
            return "";
        }
        int index = fullName.lastIndexOf('/');
        if (index < 0) {
            index = fullName.lastIndexOf('\\');
        }
        if (index >= 0) {
            return fullName.substring(index + 1);
        }
        return fullName;
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING report that follows download() adds nothing.
     */
    private void trackDownload(String fromUri) {
        if (this.pendingUris == null) {
            this.pendingUris = new ArraySet<>();
        }
        this.pendingUris.add(fromUri);
    }

    /**
     * Attached to every map this service creates or adopts. A successful file removal is broadcast
     * as DELETED; a failed one is broadcast as ERROR with a message that names the path.
     */
    private final AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvicted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
                return;
            }
            String error = getString(R.string.unable_to_delete_file, toPath);
            broadcastErrorMessage(fromUri, error);
        }
    };

    /**
     * Attached to the active map. Each change stamps lastChangeTime, so hasPendingChanges stays
     * true until a save that started at or after this time reports SAVED. It then broadcasts
     * STATUS_CHANGE with the status enum's name and forwards the change to the client callback, if
     * one is set.
     */
    private StatusListener.StatusCallback cacheStatusListener = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.STATUS", status.name());
            broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILE", fromUri);

            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    public final boolean downloadWithoutOverwrite(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the URI is in the cache, even if its stored path is empty and nothing
     * changes. An existing file is deleted in the background and the outcome arrives in the
     * callback. A missing file only has its flags reset, right away.
     */
    public final boolean deleteFile(final String fromUri) {
        if (this.cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (this.cacheMap.isCached(fromUri)) {
            final String path = this.cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            // After a successful delete the entry stays in the map with downloaded
                            // false and status READY; only the file is removed.
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                                return;
                            }
                            String error = getString(R.string.unable_to_delete_file, path);
                            broadcastErrorMessage(fromUri, error);
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    this.cacheMap.setDownloaded(fromUri, false);
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Delegates to the map's contains, while isCached delegates to the map's isCached; the two are
     * separate map queries.
     */
    public final boolean isDownloaded(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return this.pendingUris != null && fromUri != null && this.pendingUris.contains(fromUri);
    }

    /**
     * The path, file name and directory getters return "" while no map is active.
     */
    public final String getCachedPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getCachedFileName(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the FILENAME extra tells them apart only
     * by name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new binder on every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made in the constructor unless it is missing or is the EMPTY sentinel,
        // then attaches the status listener that the constructor left unset.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(CAPACITY, this.evictionListener);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;

        this.connectivityChecker = new ConnectivityChecker(this);
        // Connectivity is a system broadcast, so it is registered on the context rather than on
        // the local broadcast manager.
        registerReceiver(this.connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Each receiver is registered only when its field is null, and onDestroy sets the fields
        // back to null, so registration and unregistration stay paired.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.ACTION_PROGRESS);
            filter.addAction(FileDownloaderReceiver.ACTION_CANCELLED);
            filter.addAction(FileDownloaderReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED);
            filter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Starting with no save in flight lets the first startSaver call through.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheUpdaterReceiver.ACTION_SAVED);
            filter.addAction(AudioCacheUpdaterReceiver.ACTION_CANCELLED);
            filter.addAction(AudioCacheUpdaterReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the save, so no downloader or loader report can change the
        // map during teardown.
        unregisterReceiver(this.connectivityChecker);
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSaver returns at once for a null map.
        saveIfChanged();

        // Detaching the listeners keeps a map still held in the static registry from calling back
        // into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.evictionListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = intent.getAction();

        if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.START")) {
        }
        else if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
            // A save request without a file name falls back to the active cache name.
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // When ONLY_IF_CHANGED is set, the save runs only if there are pending changes. For
            // example, a last change at 5000 and a last save at 4000 leads to a save.
            if (!intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.ONLY_IF_CHANGED", false)) {
                saveCache(fileName);
            }
            else if (hasPendingChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
            }
            // Loads without switching. The loader receiver adopts the result only for the active
            // name or a merge request.
            loadCache(fileName);
        }
        else if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.calnelor.khotab.chaykhe.kichk.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after a kill unless new
        // start requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This handles the AudioCacheUpdater reports for downloads that finished for a cache other
     * than the active one. EXTRA_KEY holds the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        static final String ACTION_SAVED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheUpdater.broadcast.SAVED";
        static final String ACTION_CANCELLED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheUpdater.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.calnelor.khotab.chaykhe.kichk.AudioCacheUpdater.broadcast.ERROR";

        static final String EXTRA_KEY = "com.calnelor.khotab.chaykhe.kichk.extra.KEY";
        static final String EXTRA_PATH = "com.calnelor.khotab.chaykhe.kichk.extra.PATH";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheUpdaterReceiver.ACTION_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(FileDownloaderReceiver.EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        // A cancelled PendingIntent is ignored, and the result is still broadcast.
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(fromUri)) {
                    removePendingUri(fromUri);
                    broadcastDownloaded(fromUri, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if (AudioCacheUpdaterReceiver.ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    removePendingUri(fromUri);
                    finishDownload();
                }
            } else if (AudioCacheUpdaterReceiver.ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheUpdaterReceiver.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isPending(fromUri)) {
                    removePendingUri(fromUri);
                    finishDownload();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String ACTION_DOWNLOADED = "com.calnelor.khotab.chaykhe.kichk.FileDownloader.broadcast.DOWNLOADED";
        static final String ACTION_DOWNLOADING = "com.calnelor.khotab.chaykhe.kichk.FileDownloader.broadcast.DOWNLOADING";
        static final String ACTION_PROGRESS = "com.calnelor.khotab.chaykhe.kichk.FileDownloader.broadcast.PROGRESS";
        static final String ACTION_CANCELLED = "com.calnelor.khotab.chaykhe.kichk.FileDownloader.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.calnelor.khotab.chaykhe.kichk.FileDownloader.broadcast.ERROR";

        static final String EXTRA_AUDIOCACHE_FILENAME = "com.calnelor.khotab.chaykhe.kichk.extra.AUDIO_CACHE_FILENAME";
        static final String EXTRA_FROM_URI = "com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI";
        static final String EXTRA_TO_PATH = "com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH";
        static final String EXTRA_PROGRESS_BYTES = "com.calnelor.khotab.chaykhe.kichk.extra.PROGRESS_BYTES";
        static final String EXTRA_TOTAL_BYTES = "com.calnelor.khotab.chaykhe.kichk.extra.TOTAL_BYTES";
        static final String EXTRA_AUTOPLAY = "com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY";
        static final String EXTRA_ERROR_MESSAGE = "com.calnelor.khotab.chaykhe.kichk.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(FileDownloaderReceiver.EXTRA_AUDIOCACHE_FILENAME);
            final boolean current = (fileName != null && fileName.equals(currentFileName));

            if (FileDownloaderReceiver.ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloaderReceiver.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The DOWNLOADING status is set and the URI tracked, then the report is
                // re-broadcast under this service's own action.
                if (current || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(FileDownloaderReceiver.EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if (FileDownloaderReceiver.ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloaderReceiver.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Marks the item downloaded before firing autoplay and broadcasting DOWNLOADED.
                if (current || cacheMap.contains(fromUri)) {
                    String toPath = intent.getStringExtra(FileDownloaderReceiver.EXTRA_TO_PATH);
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(FileDownloaderReceiver.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.calnelor.khotab.chaykhe.kichk.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removePendingUri, which would otherwise clear the answer.
                    // finishDownload runs only for the active cache or a tracked URI, so one
                    // report never decrements the count twice.
                    boolean pending = (current || isPending(fromUri));
                    removePendingUri(fromUri);
                    broadcastDownloaded(fromUri, toPath);

                    if (pending) {
                        finishDownload();
                    }
                }
                // A result for another cache is handed to AudioCacheUpdater with all of the
                // downloader's extras plus the key and path, so that cache's stored file is
                // updated while its map is inactive. All three values must be non-empty. This can
                // run as well as the block above when the active map also holds the URI.
                if (!current) {
                    String toPath = intent.getStringExtra(FileDownloaderReceiver.EXTRA_TO_PATH);
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.calnelor.khotab.chaykhe.kichk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra(FileDownloaderReceiver.EXTRA_AUDIOCACHE_FILENAME, fileName);
                        updaterIntent.putExtra(AudioCacheUpdaterReceiver.EXTRA_KEY, fromUri);
                        updaterIntent.putExtra(AudioCacheUpdaterReceiver.EXTRA_PATH, toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if (FileDownloaderReceiver.ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloaderReceiver.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(fromUri)) {
                    long progressBytes = intent.getLongExtra(FileDownloaderReceiver.EXTRA_PROGRESS_BYTES, 0);
                    // Both byte counts default to 0 when missing and are cast to int for the
                    // notification.
                    long totalBytes = intent.getLongExtra(FileDownloaderReceiver.EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(FileDownloaderReceiver.EXTRA_TO_PATH);

                    String fileNameOnly = "";
                    if (toPath != null) {
                        fileNameOnly = getFileName(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                        .setContentText(fileNameOnly)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Uses the foreground notification's id, so the bar updates in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if (FileDownloaderReceiver.ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloaderReceiver.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The status is recorded only when this report concerns the active cache or the
                // active map holds the URI.
                if (current || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (current || isPending(fromUri)) {
                        removePendingUri(fromUri);
                        finishDownload();
                    }
                }
                // A download for a cache switched away from still ends here.
                else if (isPending(fromUri)) {
                    removePendingUri(fromUri);
                    finishDownload();
                }
            }
            if (FileDownloaderReceiver.ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(FileDownloaderReceiver.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (current || cacheMap.contains(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(FileDownloaderReceiver.EXTRA_ERROR_MESSAGE);
                    // A report without a message falls back to broadcastError, whose FILE extra is
                    // empty.
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                    if (current || isPending(fromUri)) {
                        removePendingUri(fromUri);
                        finishDownload();
                    }
                }
                // A download for a cache switched away from still ends here.
                else if (isPending(fromUri)) {
                    removePendingUri(fromUri);
                    finishDownload();
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String ACTION_LOADED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheLoader.broadcast.LOADED";
        static final String ACTION_FILE_NOT_FOUND = "com.calnelor.khotab.chaykhe.kichk.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String ACTION_CANCELLED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheLoader.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.calnelor.khotab.chaykhe.kichk.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheLoaderReceiver.ACTION_LOADED.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean deleteFlag = intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.MERGE_AND_DELETE", false);
                // A successful merge stamps lastChangeTime, so the next saveIfChanged stores the
                // merged map under the active name.
                if (deleteFlag) {
                    if (mergeAndDelete(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(currentFileName)) {
                    switchCache(fileName, true);
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }
            else if (AudioCacheLoaderReceiver.ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            else if (AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                boolean deleteFlag = intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded in preferences; no error is broadcast.
                if (deleteFlag) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if (AudioCacheLoaderReceiver.ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                boolean deleteFlag = intent.getBooleanExtra("com.calnelor.khotab.chaykhe.kichk.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped without a broadcast.
                if (!deleteFlag) {
                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        static final String ACTION_SAVED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheSaver.broadcast.SAVED";
        static final String ACTION_CANCELLED = "com.calnelor.khotab.chaykhe.kichk.AudioCacheSaver.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.calnelor.khotab.chaykhe.kichk.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheSaverReceiver.ACTION_SAVED.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                // Ignores reports for any save other than the one in flight.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Uses the save's start time rather than the current time, so changes made while
                // the save ran stay pending. For example, a save starting at 1000, a change at
                // 1500 and SAVED at 2000 leave lastSaveTime at 1000, which is below 1500, so
                // another save is still needed.
                lastSaveTime = saveStartTime;
                Intent broadcast = new Intent();
                broadcast.setAction("com.calnelor.khotab.chaykhe.kichk.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcast);
                savingFileName = "";

                // A deferred load runs once the save has ended, whatever the outcome.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if (AudioCacheSaverReceiver.ACTION_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // lastSaveTime is left unchanged, so the changes stay pending for the next
                // saveIfChanged.
                broadcastCancelled(fileName);
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            else if (AudioCacheSaverReceiver.ACTION_ERROR.equals(action)) {
                String fileName = intent.getStringExtra("com.calnelor.khotab.chaykhe.kichk.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // As with a cancel, lastSaveTime stays unchanged and the unsaved changes remain
                // pending.
                broadcastError();
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

}
