package com.ixlerel.dev500880.app698951;

/**
 * What a track's ID3v2 tag tells: its artist (TPE1), album (TALB) and genre (TCON); null where the
 * tag has no such frame.
 */
public class TrackInfo {

    /**
     * Public and mutable; each field stays null until its frame is found.
     */
    public String artist;
    public String album;
    public String genre;
}
