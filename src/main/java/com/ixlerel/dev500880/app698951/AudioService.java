package com.ixlerel.dev500880.app698951;

/**
 * The playlist managers tell the audio service of each playlist they load or expand. There is no
 * playback here: the service only keeps the last playlist it was given.
 */
public class AudioService {

    /**
     * The field is volatile so that a playlist set on one thread is seen by others without a lock.
     */
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded (Playlist playlist) {
        currentPlaylist = playlist;
    }
}
