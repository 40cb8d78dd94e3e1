package com.ixlerel.dev500880.app698951;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the start of a track's file, an http(s) URL or a local path, on its own thread. A failure
 * is told as onDetailsError(message, code), with the HTTP status, -1 when the server gave no valid
 * HTTP response or -3 when the file could not be reached or read (a time-out too), and is followed
 * by onDetailsLoaded(null).
 */
public class TrackDetailsLoader
    extends Thread {

    public interface DetailsListener {

        void onDetailsLoaded (TrackDetails details);

        void onDetailsError (String message, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final String filePath;
    private final DetailsListener listener;

    public TrackDetailsLoader (String filePath, DetailsListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    public void run () {
        TrackDetails details = null;
        try {
            InputStream in;
            // Only these lower-case prefixes go over HTTP; anything else is opened as a local file
            // path.
            if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(filePath).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Connects and waits for the status line; it gives -1 when the reply is not valid
                // HTTP, while a refusal or time-out throws and is reported as -3.
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    connection.disconnect();
                    listener.onDetailsError(code == -1 ? "No valid HTTP response from " + filePath
                            : "HTTP " + code + " for " + filePath, code);
                    // Every error is followed by onDetailsLoaded(null), so a listener can end its
                    // wait in one place.
                    listener.onDetailsLoaded(null);
                    return;
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(filePath);
            }
            try {
                details = new TrackDetails(readTag(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            listener.onDetailsError(e.toString(), -3);
        }
        // Reached after an IOException too, with details still null.
        listener.onDetailsLoaded(details);
    }

    /**
     * Reads the 10-byte header and, when it starts an ID3v2 tag, the rest of the tag.
     */
    private static byte[] readTag (InputStream in) throws IOException {
        byte[] data = new byte[10];
        int count = fill(in, data, 0);
        if (count == 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // Bytes 6 to 9 hold the tag size, which leaves out this 10-byte header; e.g. 00 00 02
            // 01 gives 257, so the buffer grows to 267.
            data = Arrays.copyOf(data, 10 + synchsafe(data, 6));
            // A file that ends inside the tag gives fewer bytes, and the copy below trims the
            // buffer to them.
            count += fill(in, data, 10);
        }
        return Arrays.copyOf(data, count);
    }

    private static int fill (InputStream in, byte[] buffer, int offset) throws IOException {
        int count = 0;
        int read;
        // Stops when the buffer is full or at end of stream; one read may return fewer bytes than
        // asked.
        while (offset + count < buffer.length && (read = in.read(buffer, offset + count, buffer.length - offset - count)) != -1)
            count += read;
        return count;
    }

    /**
     * The four bytes at the offset as an ID3v2 synchsafe integer: 7 bits of each byte.
     */
    static int synchsafe (byte[] data, int offset) {
        // Only the low 7 bits of each byte count, so the largest value is 2^28 - 1; e.g. 00 00 01
        // 7F gives 128 + 127 = 255.
        return (data[offset] & 0x7f) << 21 | (data[offset + 1] & 0x7f) << 14 | (data[offset + 2] & 0x7f) << 7 | data[offset + 3] & 0x7f;
    }
}
