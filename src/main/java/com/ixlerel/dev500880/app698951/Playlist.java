/*
 * Holds an audio playlist and moves it between memory and a JSON file in the app's private
 * storage. PlaylistFile reads with open and then readPlaylist, or writes with save, stamping each
 * file with the time it was written; PlaylistExpander builds a playlist from parallel string
 * arrays. Both keep a volatile state that goes from PENDING to RUNNING and then to DONE or FAILED,
 * and another thread may set CANCELLED at any time to stop a read or an expansion between chunks
 * or tracks.
 */
package com.ixlerel.dev500880.app698951;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist: its details and its tracks.
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /**
     * Filled by readPlaylist and build; the list reference itself never changes, only its
     * contents.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * A playlist stored as JSON text in the app's private files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a read in progress.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set only by the PlaylistFile(Playlist) constructor; save reads it, so a PlaylistFile
         * made with no arguments is for reading.
         */
        private Playlist playlist;
        /**
         * Parsed by open and needed by readPlaylist; null until an open succeeds and again after
         * an open fails.
         */
        private JSONObject json;

        public PlaylistFile () {
        }

        public PlaylistFile (Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException, a file that isn't a
         * playlist leaves the state FAILED.
         */
        public void open (Context context, String filename) throws IOException {
            // A cancel set before open keeps the state CANCELLED and leaves json and timestamp as
            // they were.
            if (isCancelled()) return;
            state = PlaylistFileState.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws here, after the state was set to RUNNING, so it stays RUNNING.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Cancel is checked once per chunk of up to 4096 characters; returning here
                    // leaves json as it was before this call.
                    if (isCancelled()) return;
                    text.append(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(text.toString());
                // A file that is not JSON, or has no numeric timestamp, throws here and ends
                // FAILED.
                timestamp = json.getLong("timestamp");
                // A cancel that arrives during parsing keeps CANCELLED, though json is already set
                // and readPlaylist can still use it.
                if (!isCancelled()) state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                json = null;
                state = PlaylistFileState.FAILED;
            }
        }

        /**
         * Returns the playlist of the file that open read.
         */
        public Playlist readPlaylist (Context context) throws IOException {
            if (json == null) throw new IOException("No playlist file has been read");
            try {
                Playlist read = new Playlist();
                // save drops keys whose value is null, as JSONObject.put removes the mapping, and
                // the null fallback here restores them, so an unset name reads back as null rather
                // than as text.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                // A file without a tracks array passes open but fails here, wrapped as an
                // IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("filePath", null), track.optString("trackType", null)));
                }
                return read;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the named file with the current time.
         */
        public void save (Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // The same time goes into the file, so a later open reads back exactly this
                // timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("filePath", item.filePath).put("trackType", item.trackType));
                }
                out.put("tracks", tracks);
                writer.write(out.toString());
                // DONE is set before the writer closes; an error while closing is caught below and
                // turns the state to FAILED.
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        public boolean isPending () {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning () {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled () {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed () {
            return state == PlaylistFileState.FAILED;
        }
    }

    /**
     * Makes a playlist from string arrays: one track for each entry of the files array.
     */
    public static class PlaylistExpander {

        /**
         * id and name are fixed here; the other details are public, and build copies them as they
         * are at that moment.
         */
        private final String id;
        private final String name;
        public String description;
        public String artwork;
        public String author;
        public String category;
        /**
         * Grows across addTracks calls.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.PENDING;

        public PlaylistExpander (String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and track type of the same
         * index, or "" where an array is shorter.
         */
        public PlaylistExpander addTracks (String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing and stays CANCELLED.
            if (isCancelled()) return this;
            state = PlaylistFile.PlaylistFileState.RUNNING;
            // A cancel during the loop keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // With files {a, b, c}, titles {x} and null descriptions, the titles are x, "", ""
                // and every description is "".
                tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], entry(trackTypes, i)));
            }
            return this;
        }

        private static String entry (String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build () {
            Playlist built = new Playlist();
            built.id = id;
            built.name = name;
            built.description = description;
            built.artwork = artwork;
            built.author = author;
            built.category = category;
            // The list is copied, so later addTracks calls do not change a playlist already built;
            // a cancelled expander still returns what it has.
            built.tracks.addAll(tracks);
            if (!isCancelled()) state = PlaylistFile.PlaylistFileState.DONE;
            return built;
        }

        /**
         * No method moves the state back, so a cancelled expander stays cancelled.
         */
        public void cancel () {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public boolean isPending () {
            return state == PlaylistFile.PlaylistFileState.PENDING;
        }

        public boolean isRunning () {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        public boolean isCancelled () {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }
    }
}
