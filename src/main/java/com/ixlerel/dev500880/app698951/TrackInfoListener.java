package com.ixlerel.dev500880.app698951;

/**
 * Is told the info read from a track's tag.
 */
public interface TrackInfoListener {

    /**
     * Any field of the info may be null when the tag lacks that frame.
     */
    void onTrackInfoLoaded (TrackInfo info);
}
