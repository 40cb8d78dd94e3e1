/*
 * Loads a saved cache map from the file named by FILENAME and makes it available to
 * AudioCacheService. The map is read into a new map without listeners and registered under that
 * file name, and the outcome is broadcast through LocalBroadcastManager. The broadcast echoes
 * FILENAME and MERGE_AND_DELETE unchanged, so whoever started the load knows which file the result
 * is for and whether it asked for a merge.
 */
package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app's file FILENAME into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix of the three result actions: PREFIX + "broadcast.LOADED", "broadcast.FILE_NOT_FOUND"
     * and "broadcast.ERROR".
     */
    private static final String PREFIX = "com.ixlerel.dev500880.app698951.AudioCacheLoader.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app698951.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev500880.app698951.extra.MERGE_AND_DELETE";

    /**
     * IntentService uses this name for its worker thread.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so two loads never read files
     * at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first
            // to be reached; a missing file reports FILE_NOT_FOUND and any other read failure
            // reports ERROR.
            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(fileName), AudioCacheService.defaultCacheSize());
            AudioCacheService.registerCache(fileName, map);
            action = PREFIX + "broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = PREFIX + "broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = PREFIX + "broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is only passed back, with false when the request did not carry it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
