package com.ixlerel.dev500880.app698951;

/**
 * The state of a playlist manager's last job, kept in its shared preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming or reordering constants can change how statuses already kept in preferences read
     * back.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
