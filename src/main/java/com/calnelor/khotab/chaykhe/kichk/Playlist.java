/*
 * A Playlist never changes after construction: its fields are final and its track list is wrapped
 * unmodifiable. Loader parses and writes the JSON file through the Context's files dir, and
 * Expander appends tracks from parallel arrays. Both keep a volatile state that another thread can
 * set to CANCELLED to stop their loops between tracks. A Playlist comes from a Loader through the
 * public constructor, or from an Expander through build.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play settings. Loader reads and writes it as JSON in the app's files
 * dir, and Expander builds a new one with more tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final List<Track> tracks;
    public final boolean shuffle;
    public final boolean repeat;
    public final int currentIndex;

    /**
     * Needs a Loader that holds a playlist: either one whose load got past parsing, or one created
     * from a playlist. Otherwise loader.playlist is null and this throws.
     */
    public Playlist(Loader loader, Context context) {
        this(loader.playlist.id, loader.playlist.title, loader.playlist.tracks, loader.playlist.shuffle,
            loader.playlist.repeat, loader.playlist.currentIndex);
    }

    private Playlist(String id, String title, List<Track> tracks, boolean shuffle, boolean repeat, int currentIndex) {
        this.id = id;
        this.title = title;
        // Wraps the list without copying it. Both callers pass a list that nothing else keeps, so
        // the playlist cannot change afterwards.
        this.tracks = Collections.unmodifiableList(tracks);
        this.shuffle = shuffle;
        this.repeat = repeat;
        this.currentIndex = currentIndex;
    }

    public static class Loader {

        public enum LoaderState {
            PENDING, RUNNING, LOADED, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the load loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in wall-clock milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Content that is not a playlist leaves the state FAILED instead of throwing.
         */
        public void load(Context context, String filename) throws IOException {
            // An I/O failure below propagates and leaves the state RUNNING.
            this.state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            byte[] data = new byte[(int)file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                // "tracks", "id", "timestamp" and each track's "file" are required. The other keys
                // fall back to "", false or 0.
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                // Cancelling stops this loop early, but the playlist is still built below from the
                // tracks read so far, and the state stays CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
                }
                this.timestamp = json.getLong("timestamp");
                this.playlist = new Playlist(json.getString("id"), json.optString("title"), tracks,
                    json.optBoolean("shuffle"), json.optBoolean("repeat"), json.optInt("currentIndex"));
                if (!isCancelled()) {
                    this.state = LoaderState.LOADED;
                }
            } catch (JSONException e) {
                // Parse errors end as FAILED rather than an exception, unlike the read errors
                // above.
                this.state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Set before writing, so the timestamp changes even when the write fails.
            this.timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, either from load or from the constructor.
                for (Track track : this.playlist.tracks) {
                    // org.json's put drops a key whose value is null, so a null field such as an
                    // unset title is left out. load then reads that field back as "".
                    tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                    .put("id", this.playlist.id)
                    .put("title", this.playlist.title)
                    .put("tracks", tracks)
                    .put("shuffle", this.playlist.shuffle)
                    .put("repeat", this.playlist.repeat)
                    .put("currentIndex", this.playlist.currentIndex)
                    .put("timestamp", this.timestamp);
                // openFileOutput writes the same file that getFileStreamPath finds in load, and
                // MODE_PRIVATE replaces any earlier contents.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the given tracks followed by the tracks of expand().
     */
    public static class Expander {

        public enum ExpanderState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * title, shuffle, repeat and currentIndex are set directly by callers before build; title
         * stays null when unset.
         */
        String title;
        boolean shuffle;
        boolean repeat;
        int currentIndex;
        private final String id;
        private final List<Track> tracks;

        public Expander(String id, List<Track> tracks) {
            this.id = id;
            // Copies the given tracks so the caller's list is never changed.
            this.tracks = new ArrayList<>(tracks);
        }

        /**
         * Adds a track for each index of the arrays, until cancel() is called.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.state = ExpanderState.RUNNING;
            // Each array needs at least files.length elements; extra elements are ignored.
            // Example: with three files and cancel() called after the first track, one new track
            // is added and the state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                this.state = ExpanderState.EXPANDED;
            }
            return this;
        }

        public Playlist build() {
            // Copies the tracks again, so a later expand does not change a playlist already built.
            return new Playlist(this.id, this.title, new ArrayList<>(this.tracks), this.shuffle, this.repeat, this.currentIndex);
        }

        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
