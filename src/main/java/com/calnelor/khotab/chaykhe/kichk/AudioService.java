/*
 * Holds one static reference to the loaded playlist until the expansion of that same instance is
 * reported.
 */
package com.calnelor.khotab.chaykhe.kichk;

/**
 * What the playlist manager tells the player about playlists. Playback itself is not part of this
 * code: this keeps the playlist that was loaded until it has been expanded.
 */
public class AudioService {

    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // This is a reference comparison, so a different expanded playlist leaves the stored one
        // in place.
        if (playlist == expanded) {
            playlist = null;
        }
    }
}
