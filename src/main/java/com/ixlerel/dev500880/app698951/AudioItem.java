package com.ixlerel.dev500880.app698951;

/**
 * One track of a playlist.
 */
public class AudioItem {

    /**
     * Title and description are what the player's track list rows show.
     */
    public final String title;
    public final String description;
    /**
     * Where the track's file is: an http(s) URL or a local path.
     */
    public final String filePath;
    public final String trackType;

    public AudioItem (String title, String description, String filePath, String trackType) {
        this.title = title;
        this.description = description;
        this.filePath = filePath;
        this.trackType = trackType;
    }
}
