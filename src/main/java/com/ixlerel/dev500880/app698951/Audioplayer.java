/*
 * Shows the playlist's tracks and, when one is tapped, that track's tag info. onCreate listens for
 * PlaylistManager's local broadcasts and starts a load of the saved playlist. On NOT_LOADED it
 * builds a playlist from resources and starts an expand, and either result fills the list. A tap
 * shows the loading dialog and starts a TrackDetailsLoader thread, whose callback parses the
 * returned bytes with readTag and then moves to the main thread. There a task or info callback
 * fills the shared track fields, rebuilds the info dialog and shows it, or else shows a toast.
 */
package com.ixlerel.dev500880.app698951;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen: lists the playlist's tracks and shows a track's info. Dialog 3 is shown while
 * a track's info loads, dialog 2 shows it.
 */
public class Audioplayer
    extends Activity {

    // The track of the info dialog, set by TrackInfoCallback and ShowTrackInfoTask.
    String trackName = "";
    String artistName = "";
    String albumName = "";
    String genreName = "";
    String duration = "";
    String filePath = "";
    /**
     * Set true once the fields hold a track's info; resetTrackState sets it back to false.
     */
    boolean infoLoaded;
    /**
     * The message of the last -1 or -3 error of TrackDetailsLoader, set by TrackDetailsCallback.
     */
    String errorMessage;

    /**
     * Shows the playlist name, a playlist error or the chosen track's title, whichever was written
     * last.
     */
    private TextView statusText;
    private ListView trackList;

    /**
     * LocalBroadcastManager delivers on the main thread, so the receiver can touch views directly.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The tracks come from PlaylistManager.getCurrentPlaylist(), not from the intent.
                showTracks(PlaylistManager.getCurrentPlaylist());
            } else if (PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only the status line changes; the list keeps whatever it showed before.
                statusText.setText(getString(R.string.playlist_error, intent.getStringExtra(PlaylistManager.EXTRA_STATUS)));
            }
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_main);
        statusText = findViewById(R.id.status);
        trackList = findViewById(R.id.tracks);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        // Broadcasts that carry CATEGORY_DEFAULT only match a filter that lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts, so a quick result is not sent while nothing
        // is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The same string resource is passed as EXTRA_FILENAME in expandPlaylist.
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file_name)));
    }

    @Override
    protected void onDestroy () {
        // Unregistered before super, so the manager no longer holds this activity once it is
        // destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.player_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.website) {
            startActivity(new Intent(this, Website_1587762309_855f06ead1.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * No saved playlist: makes one from the app's resources and has it expanded with the app's
     * tracks and saved.
     */
    private void expandPlaylist () {
        Playlist playlist = new Playlist();
        playlist.id = getString(R.string.playlist_id);
        playlist.name = getString(R.string.playlist_name);
        playlist.description = getString(R.string.playlist_description);
        playlist.artwork = getString(R.string.playlist_artwork);
        playlist.author = getString(R.string.playlist_author);
        playlist.category = getString(R.string.playlist_category);
        // Made current before the service starts.
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        // The intent carries the ids of the string array resources, not the arrays themselves.
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file_name));
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks (Playlist playlist) {
        // Final so the click listener can use it; it is the same list the rows were built from.
        final List<AudioItem> tracks = playlist.tracks;
        List<Map<String, String>> rows = new ArrayList<>();
        // One row per track, in list order, so list position i is tracks.get(i).
        for (AudioItem item : tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        statusText.setText(playlist.name);
        // simple_list_item_2 shows each row's "title" in text1 and its "description" in text2.
        trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = tracks.get(position);
                // The loading dialog is shown before the thread starts, so it is up before any
                // callback removes it.
                showDialog(3);
                // Each tap starts its own thread. With several in flight, each result rewrites the
                // same fields, and the last to reach the main thread is what shows.
                new TrackDetailsLoader(item.filePath, new TrackDetailsCallback(Audioplayer.this, item)).start();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Dialogs are built once per id and reused until removeDialog drops them.
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        if (id == 2) {
            // The text is taken from the fields as they are when the dialog is built.
            StringBuilder text = new StringBuilder();
            appendLine(text, R.string.track_artist, artistName);
            appendLine(text, R.string.track_album, albumName);
            appendLine(text, R.string.track_genre, genreName);
            appendLine(text, R.string.track_file, filePath);
            return new AlertDialog.Builder(this).setTitle(trackName).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private void appendLine (StringBuilder text, int format, String value) {
        // TextUtils.isEmpty is true for both null and "", so a frame missing from the tag leaves
        // no line.
        if (TextUtils.isEmpty(value)) return;
        // The newline only goes between lines. For example, an empty artist and an album "X" give
        // just the album line, with no leading blank.
        if (text.length() > 0) text.append('\n');
        text.append(getString(format, value));
    }

    /**
     * Clears the fields of the last track shown.
     */
    static void resetTrackState (Audioplayer audioplayer) {
        // errorMessage is not cleared here.
        audioplayer.trackName = "";
        audioplayer.artistName = "";
        audioplayer.albumName = "";
        audioplayer.genreName = "";
        audioplayer.duration = "";
        audioplayer.filePath = "";
        audioplayer.infoLoaded = false;
    }

    /**
     * Drops dialog 2, so the next showDialog(2) builds it from the fields as they are then.
     */
    static void prepareTrackDialog (Audioplayer audioplayer) {
        audioplayer.removeDialog(2);
    }

    /**
     * Shows the chosen track's name on the screen.
     */
    static void refreshTrackDisplay (Audioplayer audioplayer) {
        // This replaces the playlist name or error text shown there.
        audioplayer.statusText.setText(audioplayer.trackName);
    }

    /**
     * Called on the loader's thread: null details show the unavailable toast, a file with an ID3v2
     * tag shows its info and a file without one shows only its title and file.
     */
    static void applyTrackDetails (final Audioplayer audioplayer, final AudioItem item, TrackDetails details) {
        // Null details show no info dialog: only the toast, after the loading dialog closes.
        if (details == null) {
            audioplayer.runOnUiThread(new ShowUnavailableTask(audioplayer));
            return;
        }
        // The parse runs on the loader's thread; only the result is moved to the main thread.
        final TrackInfo info = readTag(details.data);
        // Null here means the data has no ID3 header, so only the title and file are shown.
        if (info == null) {
            audioplayer.runOnUiThread(new ShowTrackInfoTask(audioplayer, item));
        } else {
            audioplayer.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    // Wrapped in a Runnable because the callback changes dialogs and views, which
                    // must happen on the main thread.
                    new TrackInfoCallback(audioplayer, item).onTrackInfoLoaded(info);
                }
            });
        }
    }

    /**
     * Reads the TPE1, TALB and TCON text frames of an ID3v2.3 or ID3v2.4 tag; null when the data
     * does not start with a tag.
     */
    private static TrackInfo readTag (byte[] tag) {
        // The first 10 bytes are the tag header: "ID3", two version bytes, a flags byte and the
        // tag size.
        if (tag.length < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3') return null;
        // Any major version other than 4 is read with v2.3 rules.
        boolean v4 = tag[3] == 4;
        TrackInfo info = new TrackInfo();
        int pos = 10;
        // An extended header is skipped: its size counts itself in v2.4 but not in v2.3.
        if ((tag[5] & 0x40) != 0) pos += v4 ? TrackDetailsLoader.synchsafe(tag, 10) : 4 + bigEndian(tag, 10);
        // Stops at a zero byte, where padding begins, or when fewer than 10 bytes remain for a
        // frame header.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // The frame size counts only the frame's content, not its 10-byte header.
            int size = v4 ? TrackDetailsLoader.synchsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            // Ends the scan rather than reading past the array, and an empty frame also ends it.
            // For example, a "TPE1" frame at pos 10 with size 6 has its content at bytes 20 to 25,
            // and the next frame starts at 26.
            if (size < 1 || pos + size > tag.length) break;
            // Frames with other ids are stepped over, and a repeated id overwrites the earlier
            // value.
            if ("TPE1".equals(id)) info.artist = text(tag, pos, size);
            else if ("TALB".equals(id)) info.album = text(tag, pos, size);
            else if ("TCON".equals(id)) info.genre = text(tag, pos, size);
            pos += size;
        }
        // A field whose frame was not found keeps the value new TrackInfo() gave it.
        return info;
    }

    private static int bigEndian (byte[] data, int offset) {
        // & 0xff stops sign extension, since byte 0x80 alone would be -128. For example, bytes 00
        // 00 01 02 give 258.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * A text frame's first string: the first byte names its encoding (0 ISO-8859-1, 1 UTF-16 with
     * a byte order mark, 2 UTF-16BE, 3 UTF-8).
     */
    private static String text (byte[] frame, int offset, int size) {
        // Any encoding byte other than 1, 2 or 3 is read as ISO-8859-1.
        Charset charset = frame[offset] == 1 ? StandardCharsets.UTF_16 : frame[offset] == 2 ? StandardCharsets.UTF_16BE
                : frame[offset] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        // Skips the encoding byte; readTag only passes sizes of at least 1, so the length is never
        // negative.
        String text = new String(frame, offset + 1, size - 1, charset);
        // Cuts at the first NUL. For example, bytes 03 'a' 'b' 00 with size 4 decode as UTF-8 to
        // "ab\0" and give "ab".
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }

    /**
     * Receives the track details of an audio item.
     */
    static final class Audioplayer_1587759202_0cec430c9a_TrackDetailsCallback implements TrackDetailsLoader.DetailsListener {
        final Audioplayer player;
        final AudioItem audioItem;

        Audioplayer_1587759202_0cec430c9a_TrackDetailsCallback(Audioplayer player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails details) {
            // Called on the loader's thread; applyTrackDetails moves all UI work to the main
            // thread.
            Audioplayer.applyTrackDetails(player, audioItem, details);
        }

        @Override
        public final void onDetailsError(String error, int responseCode) {
            // Only stores the message; nothing else changes here.
            if (responseCode == -3 || responseCode == -1)
                player.errorMessage = error;
        }
    }

    /**
     * Shows the details dialog once the track info has arrived.
     */
    static final class Audioplayer_1587759202_0cec430c9a_TrackInfoCallback implements TrackInfoListener {
        final Audioplayer player;
        final AudioItem audioItem;

        Audioplayer_1587759202_0cec430c9a_TrackInfoCallback(Audioplayer player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        /**
         * Runs on the main thread, through the Runnable in applyTrackDetails.
         */
        @Override
        public final void onTrackInfoLoaded(TrackInfo details) {
            // 3: loading dialog
            player.removeDialog(3);
            // Clears the fields first, so a field not set below is empty rather than left over
            // from the previous track.
            Audioplayer.resetTrackState(player);

            player.trackName = audioItem.title;
            // A null details object still opens the dialog, with artist, album and genre left empty.
            if (details != null) {
                player.artistName = details.artist;
                player.albumName = details.album;
                player.genreName = details.genre;
            } else {
                player.artistName = "";
                player.albumName = "";
                player.genreName = "";
            }
            player.duration = "";
            // The dialog's file line shows the item's description here.
            player.filePath = audioItem.description;

            // Must come before showDialog(2); otherwise the cached dialog of the previous track
            // would be shown again.
            Audioplayer.prepareTrackDialog(player);
            player.infoLoaded = true;

            // The screen shows the chosen track before showDialog(2).
            Audioplayer.refreshTrackDisplay(player);
            // 2: details dialog
            player.showDialog(2);
        }
    }

    /**
     * Main-thread task for a file with no ID3 tag: it does what TrackInfoCallback does with null
     * info, leaving artist, album and genre empty.
     */
    static final class Audioplayer_1587759202_0cec430c9a_ShowTrackInfoTask implements Runnable {
        final Audioplayer player;
        final AudioItem audioItem;

        Audioplayer_1587759202_0cec430c9a_ShowTrackInfoTask(Audioplayer player, AudioItem audioItem) {
            this.player = player;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            // 3: loading dialog
            player.removeDialog(3);
            Audioplayer.resetTrackState(player);

            player.trackName = audioItem.title;

            player.artistName = "";
            player.albumName = "";
            player.genreName = "";
            player.duration = "";
            // The file line shows the item's description.
            player.filePath = audioItem.description;

            // Drops the cached dialog 2 so showDialog(2) builds it from the fields just set.
            Audioplayer.prepareTrackDialog(player);
            player.infoLoaded = true;
            Audioplayer.refreshTrackDisplay(player);

            // 2: details dialog
            player.showDialog(2);
        }
    }

    /**
     * Main-thread task for null details: it closes the loading dialog and shows a toast, leaving
     * the track fields and any dialog 2 as they were.
     */
    static final class Audioplayer_1587759202_0cec430c9a_ShowUnavailableTask implements Runnable {
        final Audioplayer player;

        Audioplayer_1587759202_0cec430c9a_ShowUnavailableTask(Audioplayer player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // 3: loading dialog
            player.removeDialog(3);
            // Toast.LENGTH_LONG is used for this message.
            Toast.makeText(player, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as the first TrackDetailsCallback, holding the activity as outer.
     */
    static final class Audioplayer_1587760451_69f355b807_TrackDetailsCallback implements TrackDetailsLoader.DetailsListener {

        final Audioplayer outer;
        final AudioItem item;

        Audioplayer_1587760451_69f355b807_TrackDetailsCallback(Audioplayer audioplayer, AudioItem item) {
            this.outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails trackDetails) {
            // Called on the loader's thread, like the other details callbacks.
            Audioplayer.applyTrackDetails(this.outer, this.item, trackDetails);
        }

        @Override
        public final void onDetailsError(String message, int requestError) {
            // Any other error code is dropped, and errorMessage keeps its earlier value.
            if (requestError == -3 || requestError == -1) {
                this.outer.errorMessage = message;
            }
        }
    }

    /**
     * Same steps as the first TrackInfoCallback, except for what the file line shows.
     */
    static final class Audioplayer_1587760451_69f355b807_TrackInfoCallback implements TrackInfoListener {

        final Audioplayer outer;
        final AudioItem item;

        Audioplayer_1587760451_69f355b807_TrackInfoCallback(Audioplayer audioplayer, AudioItem item) {
            this.outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            Audioplayer.resetTrackState(this.outer);
            this.outer.trackName = this.item.title;
            // A null trackInfo leaves artist, album and genre empty, so no stale values from a previous
            // track remain.
            if (trackInfo != null) {
                this.outer.artistName = trackInfo.artist;
                this.outer.albumName = trackInfo.album;
                this.outer.genreName = trackInfo.genre;
            } else {
                this.outer.artistName = "";
                this.outer.albumName = "";
                this.outer.genreName = "";
            }
            this.outer.duration = "";
            // Uses item.filePath, so the file line shows the track's URL or local path rather than
            // its description.
            this.outer.filePath = this.item.filePath;
            // Done before showDialog(2), so the dialog is built from the new fields.
            Audioplayer.prepareTrackDialog(this.outer);
            this.outer.infoLoaded = true;
            Audioplayer.refreshTrackDisplay(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the title and file of the item, leaving every other info field empty.
     */
    static final class Audioplayer_1587760451_69f355b807_ShowTrackInfoTask implements Runnable {

        final Audioplayer outer;
        final AudioItem item;

        Audioplayer_1587760451_69f355b807_ShowTrackInfoTask(Audioplayer audioplayer, AudioItem item) {
            this.outer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audioplayer.resetTrackState(this.outer);
            this.outer.trackName = this.item.title;
            this.outer.artistName = "";
            this.outer.albumName = "";
            this.outer.genreName = "";
            this.outer.duration = "";
            // The file line shows the item's filePath.
            this.outer.filePath = this.item.filePath;
            Audioplayer.prepareTrackDialog(this.outer);
            this.outer.infoLoaded = true;
            Audioplayer.refreshTrackDisplay(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Same as the first ShowUnavailableTask: it closes the loading dialog and shows the toast.
     */
    static final class Audioplayer_1587760451_69f355b807_ShowUnavailableTask implements Runnable {

        final Audioplayer outer;

        Audioplayer_1587760451_69f355b807_ShowUnavailableTask(Audioplayer audioplayer) {
            this.outer = audioplayer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as the other details callbacks: results go to applyTrackDetails, and only errors
     * -3 and -1 are stored.
     */
    static final class Audioplayer_1587761793_fe713b7334_TrackDetailsCallback implements TrackDetailsLoader.DetailsListener {
        final Audioplayer outer;

        final AudioItem item;

        Audioplayer_1587761793_fe713b7334_TrackDetailsCallback(Audioplayer activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onDetailsLoaded(TrackDetails details) {

            Audioplayer.applyTrackDetails(this.outer, this.item, details);

        }

        @Override
        public final void onDetailsError(String message, int responseCode) {

            // For any other code, errorMessage keeps its earlier value.
            if ((responseCode == -3) || (responseCode == -1))
                this.outer.errorMessage = message;

        }
    }

    /**
     * Same steps as the first TrackInfoCallback.
     */
    static final class Audioplayer_1587761793_fe713b7334_TrackInfoCallback implements TrackInfoListener {
        final Audioplayer outer;

        final AudioItem item;

        Audioplayer_1587761793_fe713b7334_TrackInfoCallback(Audioplayer activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {

            outer.removeDialog(3);
            Audioplayer.resetTrackState(this.outer);
            outer.trackName = item.title;
            if (info != null) {
                outer.artistName = info.artist;
                this.outer.albumName = info.album;
                this.outer.genreName = info.genre;
            } else {
                outer.artistName = "";
                this.outer.albumName = "";
                this.outer.genreName = "";
            }

            outer.duration = "";
            // The file line shows the item's description, as in the first set.
            outer.filePath = item.description;
            // Done before showDialog(2), so the dialog is built from the new fields.
            Audioplayer.prepareTrackDialog(this.outer);
            outer.infoLoaded = true;
            Audioplayer.refreshTrackDisplay(this.outer);
            outer.showDialog(2);

        }
    }

    /**
     * Main-thread task for a file with no tag, showing just the title and file.
     */
    static final class Audioplayer_1587761793_fe713b7334_ShowTrackInfoTask implements Runnable {
        final Audioplayer outer;

        final AudioItem item;

        Audioplayer_1587761793_fe713b7334_ShowTrackInfoTask(Audioplayer activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {

            this.outer.removeDialog(3);
            Audioplayer.resetTrackState(this.outer);
            this.outer.trackName = item.title;
            this.outer.artistName = "";
            this.outer.albumName = "";
            this.outer.genreName = "";
            this.outer.duration = "";
            // The file line shows the item's description.
            this.outer.filePath = item.description;
            Audioplayer.prepareTrackDialog(this.outer);
            this.outer.infoLoaded = true;
            Audioplayer.refreshTrackDisplay(this.outer);
            this.outer.showDialog(2);

        }
    }

    /**
     * Main-thread task for null details.
     */
    static final class Audioplayer_1587761793_fe713b7334_ShowUnavailableTask implements Runnable {
        final Audioplayer outer;

        Audioplayer_1587761793_fe713b7334_ShowUnavailableTask(Audioplayer activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // The track fields and dialog 2 are left as they were.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
