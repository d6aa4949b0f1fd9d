/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. The server serves two
 * small audio files and an HTML page, and answers 404 for anything else. Each test starts a fresh
 * service through start() and drives its queued work with TestServices, then checks files on disk
 * and the broadcasts recorded in received. TestServices.actions reduces recorded intents to short
 * names such as "DOWNLOADED", which count compares against. The tests cover downloads, failures,
 * offline mode, delete, index save and reload, merging another index, and eviction.
 */
package com.calnelor.khotab.chaykhe.kichk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Full action and extra names are built from TestServices.PREFIX, so CACHE +
     * "broadcast.DOWNLOADED" is what the service sends.
     */
    private static final String CACHE = TestServices.PREFIX + "AudioCache.";
    private static final String FROM_URI = TestServices.PREFIX + "extra.FROM_URI";
    private static final String FILENAME = TestServices.PREFIX + "extra.FILENAME";
    /**
     * A is 16 bytes and B is longer, so the progress value can tell which file finished first.
     */
    private static final byte[] A = "first audio file".getBytes();
    private static final byte[] B = "second audio file, a little longer".getBytes();

    private HttpServer server;
    private Application application;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        TestServices.reset();
        application = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port. url() reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /a.mp3 and /b.mp3 return audio, /page returns HTML, and any other path gets a 404.
            byte[] body = path.equals("/a.mp3") ? A : path.equals("/b.mp3") ? B : path.equals("/page") ? "<html></html>".getBytes() : null;
            if (body == null) {
                // A length of -1 sends the 404 with no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // /page is labelled text/html. The tests expect the service to mark it ERROR and
                // keep no file for it.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Only these seven actions are recorded. received fills in the order the broadcasts
        // arrive.
        received = TestServices.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR",
            CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static AudioCacheService start() {
        // Creates and starts the service with a START intent and startId 1, and returns the live
        // instance.
        return Robolectric.buildService(AudioCacheService.class, new Intent(CACHE + "action.START")).create().startCommand(0, 1).get();
    }

    private int count(String action) {
        // Counts recorded broadcasts by short name, for example "DOWNLOADED".
        return Collections.frequency(TestServices.actions(received), action);
    }

    @Test
    public void downloadsFilesIntoTheCache() throws Exception {
        AudioCacheService service = start();
        NotificationManager notifications = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service is expected to create the audio_cache notification channel.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        final List<String> statuses = new ArrayList<>();
        final String a = url("/a.mp3");
        // Keeps only status changes for a, so b's changes never reach statuses.
        service.setStatusListener(new StatusListener.StatusCallback() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                if (fromUri.equals(a)) {
                    statuses.add(status.name());
                }
            }
        });
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Requests a directly, with an autoplay PendingIntent. The last assertion expects that
        // PendingIntent's test.AUTOPLAY broadcast to be the first one the application sees.
        assertTrue(service.download(a, false, true, autoplay));
        // b goes through an intent instead, with startId 2, so two downloads are queued.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(FROM_URI, url("/b.mp3")), 0, 2);

        // After one queued item runs, the progress notification shows A.length, 16, so a was
        // downloaded first.
        TestServices.runNextStartedService();
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(A.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Foreground is still held while b is pending. It is released once everything queued has
        // run.
        assertFalse(shadowOf(service).isForegroundStopped());
        TestServices.runStartedServices();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertArrayEquals(A, Files.readAllBytes(new File(service.getCachedPath(a)).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getCachedPath(url("/b.mp3"))).toPath()));
        assertEquals(new File(service.getCacheDirectory(), service.getCachedFileName(a)).getPath(), service.getCachedPath(a));
        assertTrue(service.isCached(url("/b.mp3")));
        assertEquals(2, count("DOWNLOADED"));
        // Six status broadcasts, which matches three per file as traced for a.
        assertEquals(6, count("STATUS_CHANGE"));
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void repeatedFailedAndOfflineDownloads() throws Exception {
        AudioCacheService service = start();
        // The first download of a runs to completion, so the next call finds it already cached.
        service.downloadWithoutOverwrite(url("/a.mp3"));
        TestServices.runStartedServices();

        assertTrue(service.downloadWithoutOverwrite(url("/a.mp3")));
        // A cached file starts no service. The ALREADY_IN_CACHE broadcast is posted through the
        // main looper, so the looper must go idle before counting.
        assertNull(shadowOf(application).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);

        // A 404 and an HTML response both end in ERROR, and neither leaves a file on disk.
        service.downloadWithoutOverwrite(url("/missing.mp3"));
        service.downloadWithoutOverwrite(url("/page"));
        TestServices.runStartedServices();
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page")).status);
        assertFalse(new File(service.getCachedPath(url("/page"))).exists());
        assertEquals(2, count("ERROR"));
        // With nothing left queued, foreground is stopped and the download notification is
        // removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification));

        // Clearing the active network and sending CONNECTIVITY_ACTION puts the service in offline
        // mode. download then returns false and starts nothing.
        shadowOf((ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.download(url("/b.mp3"), true, false, null));
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        AudioCacheService service = start();
        final String a = url("/a.mp3");
        service.downloadWithoutOverwrite(a);
        TestServices.runStartedServices();
        String path = service.getCachedPath(a);
        assertTrue(new File(path).exists());

        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(FROM_URI, a), 0, 2);
        // Delete completes off the test thread, so the test polls until one DELETED broadcast
        // arrives.
        TestServices.waitFor(() -> count("DELETED") == 1);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(a));
        // The item is kept after delete, reset to READY rather than removed.
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        AudioCacheService service = start();
        // Switching to an index file that does not exist yet produces exactly one ERROR broadcast.
        service.switchCache("index", false);
        TestServices.runStartedServices();
        assertEquals(Arrays.asList("ERROR"), TestServices.actions(received));

        String a = url("/a.mp3");
        service.downloadWithoutOverwrite(a);
        service.setItemPriority(a, 7);
        // Runs only the next queued work and leaves the rest for the later run.
        TestServices.runNextStartedService();
        Thread.sleep(5);
        // A change made while the save runs stays pending.
        service.setItemStatus("queued-uri", CacheItem.Status.QUEUED);
        Thread.sleep(5);
        TestServices.runStartedServices();
        assertEquals(1, count("SAVED"));
        // ONLY_IF_CHANGED saves only when something changed. The pending QUEUED change is what
        // makes this second save happen.
        Intent onlyIfChanged = new Intent(CACHE + "action.SAVE_CACHE").putExtra(TestServices.PREFIX + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        TestServices.runStartedServices();
        assertEquals(2, count("SAVED"));
        File index = application.getFileStreamPath("index");
        assertTrue(index.delete());

        // With no change since the last save, ONLY_IF_CHANGED starts no service, even though the
        // file was just deleted.
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNull(shadowOf(application).getNextStartedService());
        // Naming the file explicitly forces a save, which recreates the deleted index.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(FILENAME, "index"), 0, 4);
        TestServices.runStartedServices();
        assertEquals(3, count("SAVED"));
        assertTrue(index.exists());

        // A reset and a new service instance make the second half read the index back from disk.
        TestServices.reset();
        received = TestServices.record(CACHE + "broadcast.LOADED");
        AudioCacheService next = start();
        next.switchCache("index", false);
        TestServices.runStartedServices();
        assertEquals(1, count("LOADED"));
        CacheItem item = next.getItem(a);
        // Status, path, priority 7 and the downloaded flag all survive the save and reload.
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(service.getCachedPath(a), item.path);
        assertEquals(7, item.priority);
        assertTrue(item.downloaded);
    }

    @Test
    public void loaderMergesAnotherIndexAndDeletesIt() throws Exception {
        // Writes a separate index file holding one DOWNLOADED item with priority 3.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPriorityAndStatus("other-uri", 3, CacheItem.Status.DOWNLOADED);
        other.write(application.getFileStreamPath("other"));
        AudioCacheService service = start();
        service.switchCache("index", false);
        TestServices.runStartedServices();
        service.setItemStatus("own-uri", CacheItem.Status.QUEUED);

        // AudioCacheLoader is started directly with MERGE_AND_DELETE, to fold "other" into the
        // active "index" cache.
        application.startService(new Intent(application, AudioCacheLoader.class)
            .putExtra(FILENAME, "other").putExtra(TestServices.PREFIX + "extra.MERGE_AND_DELETE", true));
        TestServices.runStartedServices();
        assertEquals(1, count("LOADED"));
        assertEquals(3, service.getItem("other-uri").priority);
        // The merged item joins the cache without replacing the status of own-uri.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("own-uri").status);
        // The merged map is still the one registered under "index", and no map exists under
        // "other".
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("index"));
        assertNull(AudioCacheService.getCacheMap("other"));
        // The file is deleted asynchronously, so the test polls until it is gone.
        TestServices.waitFor(() -> !application.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForASwitchedAwayCacheGoesThroughTheUpdater() throws Exception {
        AudioCacheService service = start();
        String a = url("/a.mp3");
        // The downloads are queued for "first" and then the cache switches to "second" before they
        // run.
        service.switchCache("first", false);
        service.downloadWithoutOverwrite(a);
        service.downloadWithoutOverwrite(url("/missing.mp3"));
        service.switchCache("second", false);
        TestServices.runStartedServices();

        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(application.getFileStreamPath("first"));
        // The result is written to first's index file, not to the active cache.
        assertTrue(first.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(a).status);
        assertFalse(service.isCached(a));
        assertEquals(1, count("DOWNLOADED"));
        // The 404 download is no longer pending after its failure.
        assertFalse(service.isPending(url("/missing.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictsTheLowestPriorityLeastRecentlyUsedEntry() throws Exception {
        AudioCacheService service = start();
        // u1 points at a real temp file so the test can confirm eviction deletes it. u0 points at
        // a non-empty directory, which delete cannot remove.
        File evicted = File.createTempFile("evicted", ".mp3");
        File folder = Files.createTempDirectory("undeletable").toFile();
        assertTrue(new File(folder, "child").createNewFile());
        service.setItemPriority("u0", 0);
        service.setItemPriority("u1", 0);
        service.cacheMap.setPath("u1", evicted.getPath());
        service.cacheMap.setPath("u0", folder.getPath());
        // Fills the cache to capacity: u0 and u1 at priority 0, every other entry at 1.
        for (int i = 2; i < AudioCacheService.getCapacity(); i++) {
            service.setItemPriority("u" + i, 1);
        }
        // Touching u0 leaves u1 as the least recently used priority-0 entry, so adding "new"
        // evicts u1.
        service.getItem("u0");
        service.setItemPriority("new", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isDownloaded("u1"));
        assertTrue(service.isDownloaded("u0"));
        assertFalse(evicted.exists());
        assertEquals("u1", received.get(0).getStringExtra(FROM_URI));

        // The next insertion evicts u0. Its directory cannot be deleted, so only an ERROR carrying
        // unable_to_delete_file follows the earlier DELETED.
        service.setItemPriority("newer", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isDownloaded("u0"));
        assertEquals(Arrays.asList("DELETED", "ERROR"), TestServices.actions(received));
        assertEquals(application.getString(R.string.unable_to_delete_file, folder.getPath()),
            received.get(1).getStringExtra(TestServices.PREFIX + "extra.ERROR_MESSAGE"));
    }
}
