package com.ixlerel.dev500880.app698951;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a URL to its CacheItem. It holds at most {@code size} entries: past that the eldest entry
 * goes, its file is deleted and deleteListener is told. statusListener is told of every state
 * change. The methods are synchronized because the saver, loader and updater services use a map
 * on their worker threads while AudioCacheService uses it on the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    /** Placeholder for "no map"; AudioCacheService never attaches its listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.ixlerel.dev500880.app698951/cache/audio";

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Entries stay in insertion order. Reads never refresh an entry, and putting an existing key
     * keeps its place, so the eldest entry is the one added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after each put: with maxSize 2, adding a third URL evicts the first.
            if (size() <= maxSize) {
                return false;
            }
            final String url = eldest.getKey();
            final String path = pathOf(eldest.getValue());
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        // The listener is read when the deletion reports, so a listener set after
                        // the eviction is still told.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(url, path, deleted);
                        }
                    }
                }).execute(new String[] {path});
            }
            return true;
        }
    };

    /**
     * size is the most entries kept. With 0 every put is undone at once, since the new entry is
     * then the eldest.
     */
    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    /** The app's audio cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    private String pathOf(CacheItem item) {
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /** The entry under the URL, else the entry whose file is at that path; null if none. */
    private CacheItem find(String url_or_path) {
        CacheItem item = items.get(url_or_path);
        // The separator stops a sibling such as ".../audio2/x.mp3" from passing as a file under
        // ".../audio".
        String directory = getDirectory() + File.separator;
        if (item == null && url_or_path != null && url_or_path.startsWith(directory)) {
            String fileName = url_or_path.substring(directory.length());
            for (CacheItem other : items.values()) {
                // An empty name is skipped, so the bare directory path matches no entry that lacks
                // a file.
                if (other.fileName.length() > 0 && other.fileName.equals(fileName)) {
                    return other;
                }
            }
        }
        return item;
    }

    private CacheItem findOrAdd(String url_or_path) {
        CacheItem item = find(url_or_path);
        if (item == null) {
            item = new CacheItem();
            items.put(url_or_path, item);
        }
        return item;
    }

    /** Takes in the other map's entries; an entry of the other map replaces one under the same URL. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under the other map's lock and then written under this one's;
        // never holding both locks keeps two maps merging each other from deadlocking.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                // Fresh items keep the two maps from sharing a CacheItem, and no status listener
                // is told of merged states.
                CacheItem item = new CacheItem();
                item.fileName = from.fileName;
                item.state = from.state;
                item.progress = from.progress;
                item.downloaded = from.downloaded;
                items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized void setProgress(String url_or_path, int percent) {
        findOrAdd(url_or_path).progress = percent;
    }

    /**
     * These are two separately locked steps, so another thread can act between them.
     */
    public void setProgressAndState(String url_or_path, int percent, CacheItem.CacheItemState state) {
        setProgress(url_or_path, percent);
        setState(url_or_path, state);
    }

    public void setState(String url_or_path, CacheItem.CacheItemState state) {
        AudioCacheApi.StatusListener listener;
        synchronized (this) {
            CacheItem item = findOrAdd(url_or_path);
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        // The listener is called outside the lock, so it can call back into this map.
        if (listener != null) {
            listener.onStatusChanged(url_or_path, state);
        }
    }

    public synchronized CacheItem.CacheItemState getState(String url_or_path) {
        return getItem(url_or_path).state;
    }

    public synchronized void setDownloaded(String url_or_path, boolean downloaded) {
        findOrAdd(url_or_path).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String url_or_path) {
        return getItem(url_or_path).downloaded;
    }

    public synchronized boolean hasFile(String url) {
        return getItem(url).fileName.length() > 0;
    }

    /** The cache directory plus the item's file name, or "" when the item has no file. */
    public synchronized String getFilePath(String url) {
        return pathOf(find(url));
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    public synchronized void setFileName(String url, String fileName) {
        findOrAdd(url).fileName = fileName;
    }

    /**
     * A file name made from the URL's last path segment that no other entry uses: "song.mp3",
     * then "song_1.mp3", "song_2.mp3" and so on.
     */
    public synchronized String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The segment comes decoded, so "my%20song.mp3" becomes "my song.mp3" and then
        // "my_song.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension: ".mp3" is all base and
        // grows to ".mp3_1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The URL's own entry does not count, so asking again for a URL returns its current name;
        // names clash ignoring case.
        for (int n = 1; isUsedByOther(url, candidate); n++) {
            candidate = base + "_" + n + extension;
        }
        return candidate;
    }

    private boolean isUsedByOther(String url, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && entry.getValue().fileName.equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** The item, or an empty one (no file, READY) when the map has none. */
    public synchronized CacheItem getItem(String url_or_path) {
        CacheItem item = find(url_or_path);
        return item != null ? item : CacheItem.empty();
    }

    /** Writes every entry, eldest first, to the file. */
    synchronized void writeTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // The layout is the entry count, then for each entry the URL, file name, state name,
            // progress and downloaded flag; readFrom reads them in the same order. writeUTF fails
            // on a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                // The state is stored by enum name, so renaming a state makes valueOf throw
                // IllegalArgumentException on old files.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a file written by writeTo into a new map without listeners. */
    static AudioCacheMap readFrom(File file, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                // Each put can evict: six stored entries read with size 4 keep the last four and
                // delete the first two entries' files, with no listener told.
                map.items.put(url, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
