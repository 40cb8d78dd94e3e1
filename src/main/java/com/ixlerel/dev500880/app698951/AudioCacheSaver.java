package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files,
 * then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev500880.app698951.AudioCacheSaver.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app698951.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService obliges the service to call startForeground soon or the system
        // stops the app, so this runs on every start, before the work is queued.
        comeToForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so each has
     * to come to the foreground.
     */
    static void comeToForeground(Service service) {
        // The saver and the updater share this notification id. On Android 8 and later, the
        // "audio_cache" channel must already exist.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The action stays ERROR when no map is registered under the name or when the write fails.
        String action = PREFIX + "broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(fileName));
                action = PREFIX + "broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
