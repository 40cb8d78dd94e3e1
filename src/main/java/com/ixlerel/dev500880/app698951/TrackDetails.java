package com.ixlerel.dev500880.app698951;

/**
 * What TrackDetailsLoader read from the start of a track's file: its whole ID3v2 tag when the file
 * begins with one, else at most the 10 bytes a tag header would take.
 */
public class TrackDetails {

    /**
     * As long as what was read, so a short or truncated file gives fewer bytes.
     */
    public final byte[] data;

    public TrackDetails (byte[] data) {
        this.data = data;
    }
}
