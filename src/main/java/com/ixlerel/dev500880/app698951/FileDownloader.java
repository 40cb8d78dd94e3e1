/*
 * Fetches one URL per request into a local file on the IntentService worker thread, and reports
 * each step through LocalBroadcastManager with the request's own extras copied into every reply.
 * Cancel intents are stored in cancelTimes on the main thread as they arrive, and the worker reads
 * that map before connecting and between reads, so a cancel does not wait its turn in the queue. A
 * download that stops before the end deletes its partial file.
 */
package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time on the worker thread. Every broadcast carries
 * back the extras of the intent it answers. A cancel sent as an ordinary intent would wait behind
 * the download it is meant to stop, so CANCEL is handled in onStartCommand, as PlaylistManager does:
 * it stops the downloads of that URL started up to the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev500880.app698951.FileDownloader.";
    /**
     * Extra keys are this prefix plus FROM_URI, TO_PATH, TIMESTAMP, ACCEPT_HEADER or
     * UNACCEPTABLE_MIME_TYPES on requests, and PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE added
     * to replies, so senders and receivers must build the same keys.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app698951.extra.";

    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * A request cancelled before it starts gets only CANCELLED; otherwise DOWNLOADING comes first,
     * PROGRESS may follow, and DOWNLOADED, CANCELLED or ERROR ends it.
     */
    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** URL to the time of its latest cancel; read on the worker thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, even while the worker is busy, so the
        // cancel time is seen at the worker's next check.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP stores Long.MAX_VALUE, which stops every download of
                // that URL, later requests too, since entries are never removed; a newer cancel
                // for the URL replaces the stored time.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        // A cancel stops downloads stamped at or before it: with a cancel at 1500, downloads
        // stamped 1000 or 1500 stop and one stamped 2000 goes on.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return; // cancelling is handled in onStartCommand
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped and the case is folded, so "Text/HTML; charset=UTF-8"
                // becomes "text/html"; only lower-case entries in the list can match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.unacceptable_content_type, mimeType));
                    return;
                }
            }

            long total = connection.getContentLength(); // getContentLengthLong needs API 24
            // Bytes between PROGRESS replies: a 5,000,000-byte body gives 50,000, about 100
            // replies; a 50-byte body gives 1, so every read reports; an unknown length (-1)
            // reports every 65,536 bytes.
            long step = total > 0 ? Math.max(total / 100, 1) : 64 * 1024;
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before its write, so a cancel takes effect
                    // within one buffer of at most 8192 bytes.
                    if (isCancelled(url, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= step) {
                        reported = bytes;
                        Intent progress = broadcastIntent(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                complete = !cancelled;
            } finally {
                out.close();
                in.close();
                // complete stays false both on cancel and when read or write throws, and the
                // streams are closed before the file is deleted.
                if (!complete) {
                    file.delete(); // a cancelled or broken download leaves no partial file
                }
            }
            broadcast(intent, cancelled ? BROADCAST_CANCELLED : BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String action) {
        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
        // must include CATEGORY_DEFAULT to get these replies.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which URL, path and timestamp a reply
        // belongs to.
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, action));
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = broadcastIntent(request, BROADCAST_ERROR);
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
