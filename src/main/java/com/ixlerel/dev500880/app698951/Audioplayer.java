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
    boolean infoLoaded;
    /**
     * The message of the last -1 or -3 error of TrackDetailsLoader, set by TrackDetailsCallback.
     */
    String errorMessage;

    private TextView statusText;
    private ListView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                showTracks(PlaylistManager.getCurrentPlaylist());
            } else if (PlaylistManager.BROADCAST_ERROR.equals(action)) {
                statusText.setText(getString(R.string.playlist_error, intent.getStringExtra(PlaylistManager.EXTRA_STATUS)));
            }
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_main);
        statusText = (TextView) findViewById(R.id.status);
        trackList = (ListView) findViewById(R.id.tracks);
        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, getString(R.string.playlist_file_name)));
    }

    @Override
    protected void onDestroy () {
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
        PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, getString(R.string.playlist_file_name));
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks (Playlist playlist) {
        final List<AudioItem> tracks = playlist.tracks;
        List<Map<String, String>> rows = new ArrayList<>();
        for (AudioItem item : tracks) {
            Map<String, String> row = new HashMap<>();
            row.put("title", item.title);
            row.put("description", item.description);
            rows.add(row);
        }
        statusText.setText(playlist.name);
        trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = tracks.get(position);
                showDialog(3);
                new TrackDetailsLoader(item.filePath, new TrackDetailsCallback(Audioplayer.this, item)).start();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        if (id == 2) {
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
        if (TextUtils.isEmpty(value)) return;
        if (text.length() > 0) text.append('\n');
        text.append(getString(format, value));
    }

    /**
     * Clears the fields of the last track shown.
     */
    static void resetTrackState (Audioplayer audioplayer) {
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
        audioplayer.statusText.setText(audioplayer.trackName);
    }

    /**
     * Called on the loader's thread: null details show the unavailable toast, a file with an ID3v2
     * tag shows its info and a file without one shows only its title and file.
     */
    static void applyTrackDetails (final Audioplayer audioplayer, final AudioItem item, TrackDetails details) {
        if (details == null) {
            audioplayer.runOnUiThread(new ShowUnavailableTask(audioplayer));
            return;
        }
        final TrackInfo info = readTag(details.data);
        if (info == null) {
            audioplayer.runOnUiThread(new ShowTrackInfoTask(audioplayer, item));
        } else {
            audioplayer.runOnUiThread(new Runnable() {
                @Override
                public void run () {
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
        if (tag.length < 10 || tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3') return null;
        boolean v4 = tag[3] == 4;
        TrackInfo info = new TrackInfo();
        int pos = 10;
        // An extended header is skipped: its size counts itself in v2.4 but not in v2.3.
        if ((tag[5] & 0x40) != 0) pos += v4 ? TrackDetailsLoader.synchsafe(tag, 10) : 4 + bigEndian(tag, 10);
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = v4 ? TrackDetailsLoader.synchsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            if (size < 1 || pos + size > tag.length) break;
            if ("TPE1".equals(id)) info.artist = text(tag, pos, size);
            else if ("TALB".equals(id)) info.album = text(tag, pos, size);
            else if ("TCON".equals(id)) info.genre = text(tag, pos, size);
            pos += size;
        }
        return info;
    }

    private static int bigEndian (byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * A text frame's first string: the first byte names its encoding (0 ISO-8859-1, 1 UTF-16 with
     * a byte order mark, 2 UTF-16BE, 3 UTF-8).
     */
    private static String text (byte[] frame, int offset, int size) {
        Charset charset = frame[offset] == 1 ? StandardCharsets.UTF_16 : frame[offset] == 2 ? StandardCharsets.UTF_16BE
                : frame[offset] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String text = new String(frame, offset + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return end < 0 ? text : text.substring(0, end);
    }
}
