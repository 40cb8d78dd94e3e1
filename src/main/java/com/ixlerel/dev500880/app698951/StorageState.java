package com.ixlerel.dev500880.app698951;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache.
 */
public final class StorageState {

    private StorageState() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isWritable() {
        // Read-only, removed or any state other than MEDIA_MOUNTED gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
