/*
 * Marks one URL as downloaded in a saved cache map and writes that map back to its file. The map
 * is the one AudioCacheService still holds under the file name. Without one it is read from the
 * file, and without a file it is a new empty map. The broadcast passes KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT back unchanged, so the receiver can start playback of the saved file.
 */
package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map saved under AUDIO_CACHE_FILENAME (the one
 * AudioCacheService still holds for that name, else the one in the file), saves that file and
 * broadcasts SAVED, or ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev500880.app698951.AudioCacheUpdater.";
    private static final String EXTRA = "com.ixlerel.dev500880.app698951.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Called on the main thread for each start, before the intent is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.comeToForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped, with no broadcast.
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String action;
        try {
            File file = getFileStreamPath(fileName);
            // The in-memory map comes first, so its changes that are not yet saved go into the
            // file along with this one.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the last path segment is kept. For example, ".../audio/song.mp3" is stored as
            // "song.mp3", and getFilePath later joins it back onto the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setState runs last, so a status listener on a registered map sees the file name and
            // downloaded flag already set.
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            // The whole map is rewritten, not just this entry.
            map.writeTo(file);
            action = PREFIX + "broadcast.SAVED";
        } catch (IOException e) {
            action = PREFIX + "broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the value from the generic
        // getParcelableExtra.
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
