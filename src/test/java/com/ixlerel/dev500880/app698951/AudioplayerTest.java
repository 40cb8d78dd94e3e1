/*
 * Runs the Audioplayer activity under Robolectric, checks the rows of its track list and clicks
 * tracks to check either the info dialog or the toast shown when a track cannot be read. Tracks
 * point at a local HttpServer serving ID3v2.3 and v2.4 tags that tag, frame and size build by
 * hand, at a local file without a tag, at a closed port, at a socket that answers with a line that
 * is not HTTP, and at a missing path. choose idles the main looper in short sleeps until a new
 * dialog or toast appears, because the track is read while the test waits. stopServers closes both
 * servers after each test.
 */
package com.ixlerel.dev500880.app698951;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The loopback address text, so the track URLs use the same address the servers are bound to.
     */
    private final String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
    /**
     * Maps a request path to its body; the handler in serve answers 404 for any path without an
     * entry.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    /**
     * Answers every connection with a line that is not an HTTP status; closing it in stopServers
     * makes accept throw, which ends its thread.
     */
    private ServerSocket garbage;

    @After
    public void stopServers () throws Exception {
        if (server != null) server.stop(0);
        if (garbage != null) garbage.close();
    }

    @Test
    public void withoutSavedFileListsShippedTracksAndSavesThem () throws Exception {
        Audioplayer player = start();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) expected.add(titles[i] + " / " + descriptions[i]);
        // Without a saved playlist file, the rows are the shipped titles and descriptions in
        // order, and the activity writes the playlist file.
        assertEquals(expected, rows(player));
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.playlist_file_name)).exists());
    }

    @Test
    public void menuItemOpensTheWebPageScreen () throws Exception {
        Audioplayer player = start();
        assertEquals(app.getString(R.string.Website_1587762309_855f06ead1_activity_title),
                shadowOf(player).getOptionsMenu().findItem(R.id.website).getTitle().toString());
        assertTrue(shadowOf(player).clickMenuItem(R.id.website));
        assertEquals(Website_1587762309_855f06ead1.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsSavedTracksAndShowsTheInfoOfTheirFiles () throws Exception {
        // 200 characters make TIT2 201 bytes long, more than one 7-bit byte holds, so its size
        // bytes differ between v2.4 (0,0,1,73) and v2.3 (0,0,0,201); reading them the wrong way
        // misplaces every frame after it.
        String longTitle = new String(new char[200]).replace('\0', 't');
        // Covers all four text encodings: TPE1 is UTF-16 with its BOM written out and a trailing
        // terminator, TALB is Latin-1 and TCON is UTF-8 (encoding 3).
        served.put("/v4.mp3", tag(4, frame(4, "TIT2", 0, longTitle, StandardCharsets.ISO_8859_1),
                frame(4, "TPE1", 1, "\uFEFFÄrtist\0", StandardCharsets.UTF_16LE),
                frame(4, "TALB", 0, "Albüm", StandardCharsets.ISO_8859_1),
                frame(4, "TCON", 3, "Électro", StandardCharsets.UTF_8)));
        // The v2.3 tag has no TALB frame, so its expected message has no Album line.
        served.put("/v3.mp3", tag(3, frame(3, "TIT2", 0, longTitle, StandardCharsets.ISO_8859_1),
                frame(3, "TPE1", 2, "Artist 3", StandardCharsets.UTF_16BE),
                frame(3, "TCON", 0, "Rock", StandardCharsets.ISO_8859_1)));
        // A local path whose first bytes are not an ID3 tag, so its dialog is expected to show
        // only the File line.
        File plain = new File(app.getFilesDir(), "plain.mp3");
        try (OutputStream out = new FileOutputStream(plain)) {
            out.write("no tag, just sound".getBytes(StandardCharsets.US_ASCII));
        }
        String url = serve();
        save(track("Four", url + "/v4.mp3"), track("Three", url + "/v3.mp3"), track("Plain", plain.getPath()));
        Audioplayer player = start();
        assertEquals(Arrays.asList("Four / about Four", "Three / about Three", "Plain / about Plain"), rows(player));

        // The dialog title is the playlist title, not TIT2, and the message lists only the frames
        // present, followed by the file.
        assertInfo(choose(player, 0), "Four", "Artist: Ärtist\nAlbum: Albüm\nGenre: Électro\nFile: " + url + "/v4.mp3");
        assertInfo(choose(player, 1), "Three", "Artist: Artist 3\nGenre: Rock\nFile: " + url + "/v3.mp3");
        assertInfo(choose(player, 2), "Plain", "File: " + plain.getPath());
    }

    @Test
    public void unreachableTracksToastAndKeepTheMessage () throws Exception {
        // Binds a port and closes it again, so connecting to it is refused and the error names
        // ConnectException.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        garbage = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Reads a single request per connection and answers with garbage, so the client gets no
        // valid status line; the loop ends when the test closes the socket.
        new Thread(() -> {
            try {
                while (true) try (Socket socket = garbage.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("garbage\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
            } catch (Exception closedByTest) {
            }
        }).start();
        String url = serve();
        save(track("Refused", host + closed.getLocalPort() + "/a.mp3"), track("Garbage", host + garbage.getLocalPort() + "/b.mp3"),
                track("Missing", url + "/missing.mp3"));
        Audioplayer player = start();
        String unavailable = app.getString(R.string.unable_to_get_track_info);

        choose(player, 0);
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertTrue(player.errorMessage, player.errorMessage.contains("ConnectException"));
        choose(player, 1);
        assertTrue(player.errorMessage, player.errorMessage.startsWith("No valid HTTP response"));
        String kept = player.errorMessage;
        // A 404 is told with its own code, which the callback does not keep.
        choose(player, 2);
        // One toast for each of the three clicks.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        assertEquals(kept, player.errorMessage);
    }

    private Audioplayer start () throws Exception {
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class).setup().get();
        StartApp.runStartedServices();
        return player;
    }

    /**
     * Joins each row's two text views with " / "; a list without an adapter yields no rows.
     */
    private static List<String> rows (Audioplayer player) {
        ListView list = (ListView) player.findViewById(R.id.tracks);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " / "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /**
     * Chooses the track and waits for dialog 2 or a toast (Robolectric's removeDialog forgets dialog
     * 3 without dismissing it); returns the latest dialog.
     */
    private static Dialog choose (Audioplayer player, int position) throws Exception {
        // Counted before the click, so the wait below can end on a new toast.
        int toasts = ShadowToast.shownToastCount();
        ((ListView) player.findViewById(R.id.tracks)).performItemClick(null, position, position);
        // The latest dialog right after the click is taken as the loading one; waiting stops when
        // another dialog replaces it, a toast appears, or after 1000 rounds of 10 ms. On a
        // time-out the loading dialog is returned and assertInfo fails.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == loading && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static void assertInfo (Dialog dialog, String title, String message) {
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals(message, shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    private String serve () throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Length -1 sends no body with the 404; any other path gets 200 with its bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return host + server.getAddress().getPort();
    }

    private static AudioItem track (String title, String file) {
        // The description is "about " plus the title, which gives the expected rows such as "Four
        // / about Four".
        return new AudioItem(title, "about " + title, file, "audio");
    }

    private void save (AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.tracks.addAll(Arrays.asList(tracks));
        // Written under the same file name the first test finds created at start, so the activity
        // lists these tracks.
        new Playlist.PlaylistFile(playlist).save(app, app.getString(R.string.playlist_file_name));
    }

    /** An ID3v2 tag of the given version (3 or 4) with the frames, followed by some sound. */
    private static byte[] tag (int version, byte[]... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) body.write(frame);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "ID3", the major version, revision 0 and no flags; the tag size is synchsafe whatever
        // the version, which is how TrackDetailsLoader.synchsafe reads bytes 6 to 9.
        out.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
        // The size counts only the frames, so a reader taking 10 plus this size stops before the
        // five bytes after the tag.
        out.write(size(4, body.size()));
        body.writeTo(out);
        out.write(new byte[] {(byte) 0xff, (byte) 0xfb, 1, 2, 3});
        return out.toByteArray();
    }

    private static byte[] frame (int version, String id, int encoding, String text, Charset charset) throws Exception {
        byte[] bytes = text.getBytes(charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        // The frame size counts the encoding byte plus the text, but not the 10-byte frame header.
        out.write(size(version, bytes.length + 1));
        out.write(new byte[] {0, 0, (byte) encoding});
        out.write(bytes);
        return out.toByteArray();
    }

    /** Synchsafe (7 bits a byte) for version 4 and tag headers, plain big-endian for version 3 frames. */
    private static byte[] size (int version, int size) {
        int bits = version == 4 ? 7 : 8;
        byte[] out = new byte[4];
        // Each byte keeps bits bits, masked with 127 or 255: size(4, 201) gives 0,0,1,73 and
        // size(3, 201) gives 0,0,0,201.
        for (int i = 0; i < 4; i++) out[i] = (byte) (size >> (bits * (3 - i)) & (1 << bits) - 1);
        return out;
    }
}
