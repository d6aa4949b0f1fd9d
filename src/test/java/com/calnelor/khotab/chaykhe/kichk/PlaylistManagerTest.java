/*
 * Tests PlaylistManager's SAVE, LOAD, EXPAND and CANCEL handling by calling onHandleIntent
 * directly on a created service, then idling the main looper so its local broadcasts arrive. The
 * recorded broadcasts are compared by action suffix and by the STATUS extra. The tests share three
 * kinds of state: the static current playlist, files in app storage, and a status kept in shared
 * preferences.
 */
package com.calnelor.khotab.chaykhe.kichk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are MANAGER + "action." + name and broadcasts MANAGER + "broadcast." + name. Without
     * its trailing dot, MANAGER is also the shared preferences name. The extra keys below use
     * another prefix, so they are spelled out in full.
     */
    private static final String MANAGER = TestServices.PREFIX + "Audioplayer_1587232149_6bc779ef96.PlaylistManager.";
    private static final String FILENAME = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.FILENAME";
    private static final String STATUS = "com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.STATUS";

    private Application application;
    private List<Intent> received;

    @Before
    public void setUp() {
        TestServices.reset();
        application = RuntimeEnvironment.getApplication();
        // ERROR is recorded with the success actions so failures show up in the same ordered list.
        received = TestServices.record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
            MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
    }

    /**
     * Each call uses a new service instance. The cancel test instead keeps one instance so that an
     * earlier CANCEL still applies.
     */
    private PlaylistManager handle(Intent intent) {
        PlaylistManager manager =
            Robolectric.buildService(PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        // Broadcasts reach the receivers only once the main looper runs, so assertions must come
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent intent(String action, String filename) {
        return new Intent(MANAGER + "action." + action).putExtra(FILENAME, filename);
    }

    /**
     * Throws if nothing has been received yet.
     */
    private Intent last() {
        return received.get(received.size() - 1);
    }

    /**
     * Settings that are not defaults (shuffle, repeat, index 1) make a round trip that drops a
     * field fail. The four arrays are parallel, so track i takes entry i of each.
     */
    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("pl", new ArrayList<Playlist.Track>());
        expander.title = "Walks";
        expander.shuffle = true;
        expander.repeat = true;
        expander.currentIndex = 1;
        return expander.expand(new String[] {"http://h/1.mp3", "http://h/2.mp3"}, new String[] {"One", "Two"},
            new String[] {"first", "second"}, new String[] {"music", "talk"}).build();
    }

    /**
     * Only the settings are compared. Tracks are checked by each test.
     */
    private static void assertSameSettings(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.shuffle, actual.shuffle);
        assertEquals(expected.repeat, actual.repeat);
        assertEquals(expected.currentIndex, actual.currentIndex);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = playlist();
        PlaylistManager.setCurrentPlaylist(saved);
        handle(intent("SAVE", "walks.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), TestServices.actions(received));

        // The current playlist is cleared so that whatever loads can only come from walks.json.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(application, "walks.json"));
        assertEquals("PLAYLIST_LOADED", TestServices.actions(received).get(1));
        // PLAYLIST_LOADED carries the id of the playlist it loaded.
        assertEquals("pl", last().getStringExtra("com.calnelor.khotab.chaykhe.kichk.PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSameSettings(saved, loaded);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(1);
        // Each field of the second track must survive the save and load unchanged.
        assertEquals(Arrays.asList("http://h/2.mp3", "Two", "second", "talk"),
            Arrays.asList(track.file, track.title, track.description, track.type));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(application));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // Three failures are reported three ways. A missing file gives PLAYLIST_NOT_LOADED with
        // NOT_FOUND. Unparseable content gives PLAYLIST_NOT_LOADED with LOADING. An empty name
        // gives ERROR with ERROR_LOADING. None of them sets a current playlist.
        handle(PlaylistManager.createLoadIntent(application, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", TestServices.actions(received).get(0));
        assertEquals("NOT_FOUND", last().getStringExtra(STATUS));

        try (FileOutputStream out = application.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(PlaylistManager.createLoadIntent(application, "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", TestServices.actions(received).get(1));
        assertEquals("LOADING", last().getStringExtra(STATUS));

        handle(PlaylistManager.createLoadIntent(application, ""));
        assertEquals("ERROR", TestServices.actions(received).get(2));
        assertEquals("ERROR_LOADING", last().getStringExtra(STATUS));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() {
        Playlist before = playlist();
        PlaylistManager.setCurrentPlaylist(before);
        // Expanding appends the array tracks to the current playlist and then saves it to
        // expanded.json, broadcasting EXPANDED then SAVED.
        handle(PlaylistManager.createExpandIntent(application, R.array.playlist_files,
            R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "expanded.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), TestServices.actions(received));
        Playlist after = PlaylistManager.getCurrentPlaylist();
        assertSameSettings(before, after);
        String[] files = application.getResources().getStringArray(R.array.playlist_files);
        // With two tracks already present, array entry 0 lands at index 2, and the earlier tracks
        // keep their places.
        assertEquals(2 + files.length, after.tracks.size());
        assertEquals("http://h/1.mp3", after.tracks.get(0).file);
        assertEquals(files[0], after.tracks.get(2).file);
        assertEquals(application.getResources().getStringArray(R.array.playlist_titles)[0], after.tracks.get(2).title);
        assertTrue(application.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        // Without a current playlist, expanding fails with ERROR_EXPANDING.
        handle(PlaylistManager.createExpandIntent(application, R.array.playlist_files,
            R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, null));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(STATUS));

        // SAVE with no playlist fails and writes no file.
        handle(intent("SAVE", "none.json"));
        assertEquals("ERROR_SAVING", last().getStringExtra(STATUS));
        assertFalse(application.getFileStreamPath("none.json").exists());

        // Even with a playlist, an empty file name fails the save. All three failures arrive as
        // ERROR broadcasts.
        PlaylistManager.setCurrentPlaylist(playlist());
        handle(intent("SAVE", ""));
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), TestServices.actions(received));
        assertEquals("ERROR_SAVING", last().getStringExtra(STATUS));
    }

    @Test
    public void cancelEndsQueuedLoadAndExpansion() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist());
        // Saving first gives the later load a real file, so the only reason it can fail is the
        // cancel.
        handle(intent("SAVE", "walks.json"));
        PlaylistManager manager =
            Robolectric.buildService(PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand on the same instance that then handles the load and
        // the expansion. Both report CANCELLED_* as ERROR broadcasts after the earlier
        // PLAYLIST_SAVED.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        manager.onHandleIntent(PlaylistManager.createLoadIntent(application, "walks.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", last().getStringExtra(STATUS));

        manager.onHandleIntent(PlaylistManager.createExpandIntent(application, R.array.playlist_files,
            R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(STATUS));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), TestServices.actions(received));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With nothing stored the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(application));
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // One row per stored status; the columns are isLoading, isExpanding and isSaving. For
        // example, EXPANDING makes all three true, LOADING only isLoading, SAVING only isSaving,
        // and SAVED none.
        boolean[][] expected = {{true, true, true}, {true, false, false}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++) {
            // commit writes the value before it returns, so the checks that follow read the new
            // status under the key STATUS.
            application.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit()
                .putString("STATUS", stored[i]).commit();
            // The stored status is the assertion message, so a failure names the row.
            assertEquals(stored[i], expected[i][0], PlaylistManager.isLoading(application));
            assertEquals(stored[i], expected[i][1], PlaylistManager.isExpanding(application));
            assertEquals(stored[i], expected[i][2], PlaylistManager.isSaving(application));
        }
    }
}
