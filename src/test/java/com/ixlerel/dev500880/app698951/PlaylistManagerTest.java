/*
 * Checks under Robolectric that each playlist manager service saves, loads and expands playlists
 * and reports every outcome as a local broadcast. Each manager is described by an M that holds its
 * service class, action prefix and static accessors, so the same assertions run over every entry
 * of ALL. start registers a receiver that turns each broadcast into one comma-separated line in
 * got. run calls onHandleIntent directly on the created service, then idles the main looper so
 * queued broadcasts arrive before the lines are returned. The current playlist is static state in
 * each manager, so tests set it or null it between steps to force a real read from the saved file.
 */
package com.ixlerel.dev500880.app698951;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev500880.app698951.Playlist.PlaylistFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this one prefix for every manager, while the action prefixes differ per
     * manager; intents and broadcast readers below rely on that split.
     */
    private static final String EXTRA = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.";

    /** One of the five managers: its class, its action prefix and its own static getters. */
    private static final class M {
        final Class<? extends IntentService> type;
        final String prefix;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Calls onHandleIntent synchronously on the test thread, skipping the IntentService worker
         * so results can be asserted right after.
         */
        final BiConsumer<IntentService, Intent> handle;

        M(Class<? extends IntentService> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
          Supplier<Playlist> current, Consumer<Playlist> setCurrent, BiConsumer<IntentService, Intent> handle) {
            this.type = type; this.prefix = prefix; this.status = status;
            this.current = current; this.setCurrent = setCurrent; this.handle = handle;
        }
    }

    /**
     * PM is also used alone by the tests that check one manager's error and cancel paths.
     */
    private static final M PM = new M(PlaylistManager.class, PlaylistManager.getPrefix(),
            PlaylistManager::getStatus, PlaylistManager::getCurrentPlaylist, PlaylistManager::setCurrentPlaylist,
            (s, i) -> ((PlaylistManager) s).onHandleIntent(i));
    /**
     * The assertions in the loops identify a failing manager by its simple class name.
     */
    private static final M[] ALL = {PM,
            new M(Audioplayer_1587758439_2525c626f2_PlaylistManager.class, Audioplayer_1587758439_2525c626f2_PlaylistManager.getActionPrefix(),
                    Audioplayer_1587758439_2525c626f2_PlaylistManager::readStatus, Audioplayer_1587758439_2525c626f2_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1587758439_2525c626f2_PlaylistManager::setLoadedPlaylist, (s, i) -> ((Audioplayer_1587758439_2525c626f2_PlaylistManager) s).onHandleIntent(i)),
            new M(Audioplayer_1587759202_0cec430c9a_PlaylistManager.class, Audioplayer_1587759202_0cec430c9a_PlaylistManager.getActionPrefix(),
                    Audioplayer_1587759202_0cec430c9a_PlaylistManager::readStatus, Audioplayer_1587759202_0cec430c9a_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1587759202_0cec430c9a_PlaylistManager::setCurrentPlaylist, (s, i) -> ((Audioplayer_1587759202_0cec430c9a_PlaylistManager) s).onHandleIntent(i)),
            new M(Audioplayer_1587760981_97e01d3677_PlaylistManager.class, Audioplayer_1587760981_97e01d3677_PlaylistManager.getActionPrefix(),
                    Audioplayer_1587760981_97e01d3677_PlaylistManager::getStatus, Audioplayer_1587760981_97e01d3677_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1587760981_97e01d3677_PlaylistManager::setCurrentPlaylist, (s, i) -> ((Audioplayer_1587760981_97e01d3677_PlaylistManager) s).onHandleIntent(i)),
            new M(Audioplayer_1587761793_fe713b7334_PlaylistManager.class, Audioplayer_1587761793_fe713b7334_PlaylistManager.getActionPrefix(),
                    Audioplayer_1587761793_fe713b7334_PlaylistManager::readStatus, Audioplayer_1587761793_fe713b7334_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1587761793_fe713b7334_PlaylistManager::setCurrentPlaylist, (s, i) -> ((Audioplayer_1587761793_fe713b7334_PlaylistManager) s).onHandleIntent(i)),
    };

    // The expansion reads string arrays of the framework: files has 8 entries, the others 4, 4 and 3.
    private static final int FILES = android.R.array.imProtocols, TITLES = android.R.array.emailAddressTypes,
            DESCRIPTIONS = android.R.array.postalAddressTypes, TYPES = android.R.array.organizationTypes;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that start registers and emptied by run before each handled intent.
     */
    private final List<String> got = new ArrayList<>();

    /** Creates the service and records its broadcasts as "NAME,status,filename,playlist id". */
    private ServiceController<? extends IntentService> start(M m) {
        // Listens for every broadcast kind the managers send, all under this manager's own action
        // prefix.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is registered on each call and never unregistered, but it only matches
        // this manager's prefix, so receivers for other managers in the same loop do not record
        // each other's broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Strips the prefix and "broadcast." from the action, so
                // "<prefix>broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; a missing extra
                // shows as "null" through string concatenation.
                got.add(i.getAction().substring(m.prefix.length() + "broadcast.".length()) + "," + i.getStringExtra(EXTRA + "STATUS")
                        + "," + i.getStringExtra(EXTRA + "FILENAME") + "," + i.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
        // create() runs onCreate, so the service is ready to take intents through run.
        return Robolectric.buildService(m.type).create();
    }

    private static Intent intent(M m, String action, String filename) {
        // Every action carries the file name extra, even when the expected broadcast later reports
        // it as null.
        return new Intent(m.prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(M m, String filename) {
        // Asks for a save after expanding, which is why a successful expand yields both an
        // expanded and a saved broadcast.
        return intent(m, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles the intent as the service's worker does and returns the broadcasts it sent. */
    private List<String> run(M m, ServiceController<? extends IntentService> service, Intent intent) {
        // Clearing first keeps broadcasts from earlier steps out of this step's result.
        got.clear();
        m.handle.accept(service.get(), intent);
        // Broadcasts sent through LocalBroadcastManager are delivered on the main looper, so
        // without idling got would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy so the next run's clear does not change a list a caller still holds.
        return new ArrayList<>(got);
    }

    private static Playlist sample(String id) {
        Playlist p = new Playlist();
        p.id = id; p.name = "Morning"; p.description = "Quiet songs"; p.artwork = "art.png"; p.author = "Ann"; p.category = "Jazz";
        p.tracks.add(new AudioItem("One", "First", "https://example.com/1.mp3", "stream"));
        // The null description and empty track type check that both survive a save and load round
        // trip.
        p.tracks.add(new AudioItem("Two", null, "/music/2.mp3", ""));
        return p;
    }

    private static String dump(Playlist p) {
        StringBuilder b = new StringBuilder(p.id + "|" + p.name + "|" + p.description + "|" + p.artwork + "|" + p.author + "|" + p.category);
        // Null fields print as "null", so a null that comes back as "" (or the reverse) makes the
        // dumps differ.
        for (AudioItem t : p.tracks) b.append('\n').append(t.title).append('|').append(t.description).append('|').append(t.filePath).append('|').append(t.trackType);
        return b.toString();
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    @Test
    public void everyManagerSavesLoadsAndExpandsRealFiles() {
        String[] files = app.getResources().getStringArray(FILES);
        for (M m : ALL) {
            String id = m.type.getSimpleName();
            ServiceController<? extends IntentService> service = start(m);
            Playlist saved = sample(id);
            // The manager saves whatever playlist is current, so it is set before SAVE.
            m.setCurrent.accept(saved);
            assertEquals(id, list("PLAYLIST_SAVED,null,a.json,null"), run(m, service, intent(m, "SAVE", "a.json")));
            // Nulling the current playlist proves that the later LOAD rebuilds it from a.json
            // rather than keeping the object in memory.
            m.setCurrent.accept(null);
            // A save broadcast carries no playlist id, while a load broadcast carries the id of
            // the playlist it read.
            assertEquals(id, list("PLAYLIST_LOADED,null,a.json," + id), run(m, service, intent(m, "LOAD", "a.json")));
            assertEquals(id, dump(saved), dump(m.current.get()));
            // Loading also makes the playlist the player's current one, as the same object and not
            // a copy.
            assertSame(id, m.current.get(), AudioService.currentPlaylist);
            assertEquals(id, PlaylistStatus.FRESH, m.status.apply(app));

            // With SAVE_AFTER_EXPANDING the expand broadcast comes first and the save to b.json
            // second; the expanded broadcast has no file name.
            assertEquals(id, list("PLAYLIST_EXPANDED,null,null," + id, "PLAYLIST_SAVED,null,b.json,null"), run(m, service, expand(m, "b.json")));
            assertEquals(id, PlaylistStatus.SAVED, m.status.apply(app));
            assertSame(id, m.current.get(), AudioService.currentPlaylist);
            String[] expanded = dump(m.current.get()).split("\n");
            // The playlist's details are kept; one track per file, "" where another array is shorter.
            assertEquals(id, dump(saved).split("\n")[0], expanded[0]);
            // One header line plus one line per entry of the files array.
            assertEquals(id, files.length + 1, expanded.length);
            assertEquals(id, app.getResources().getStringArray(TITLES)[0] + "|" + app.getResources().getStringArray(DESCRIPTIONS)[0]
                    + "|" + files[0] + "|" + app.getResources().getStringArray(TYPES)[0], expanded[1]);
            // The last file has no matching title, description or type, so those three fields are
            // "".
            assertEquals(id, "||" + files[files.length - 1] + "|", expanded[files.length]);
            // Reloading b.json from scratch shows that the expanded tracks were what got saved.
            m.setCurrent.accept(null);
            run(m, service, intent(m, "LOAD", "b.json"));
            assertEquals(id, String.join("\n", expanded), dump(m.current.get()));
        }
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws InterruptedException {
        ServiceController<? extends IntentService> service = start(PM);
        // A file that was never written gives NOT_FOUND, and the status getter reports the same
        // value afterwards.
        assertEquals(list("PLAYLIST_NOT_LOADED,NOT_FOUND,none.json,null"), run(PM, service, intent(PM, "LOAD", "none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(app));

        PlaylistManager.setCurrentPlaylist(sample("old"));
        run(PM, service, intent(PM, "SAVE", "old.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed to the load
        // below, so it is reported STALE instead of loaded.
        Thread.sleep(5);
        assertEquals(list("PLAYLIST_NOT_LOADED,STALE,old.json,null"),
                run(PM, service, intent(PM, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
    }

    @Test
    public void everyManagerReportsAFileThatIsNotAPlaylistAsALoadError() throws IOException {
        // Writes into the app's private files directory, where LOAD looks for "bad.json".
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        for (M m : ALL) {
            String id = m.type.getSimpleName();
            // Content that cannot be parsed as a playlist gives ERROR_LOADING for each manager,
            // not NOT_FOUND.
            assertEquals(id, list("PLAYLIST_NOT_LOADED,ERROR_LOADING,bad.json,null"), run(m, start(m), intent(m, "LOAD", "bad.json")));
            assertEquals(id, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void expandingOrSavingNeedsACurrentPlaylistAndAFilename() {
        ServiceController<? extends IntentService> service = start(PM);
        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND fails with an ERROR broadcast whose file name is null
        // even though the intent named x.json.
        assertEquals(list("ERROR,ERROR_EXPANDING,null,null"), run(PM, service, expand(PM, "x.json")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.getStatus(app));
        // The save failure, by contrast, reports the file name it was given.
        assertEquals(list("ERROR,ERROR_SAVING,x.json,null"), run(PM, service, intent(PM, "SAVE", "x.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(app));

        PlaylistManager.setCurrentPlaylist(sample("p"));
        // An empty file name expands without saving, so only the expanded broadcast is sent and
        // the status stays EXPANDED rather than SAVED.
        assertEquals(list("PLAYLIST_EXPANDED,null,null,p"), run(PM, service, expand(PM, "")));
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelThroughOnStartCommandEndsALoad() throws Exception {
        ServiceController<? extends IntentService> service = start(PM);
        PlaylistManager.setCurrentPlaylist(sample("kept"));
        run(PM, service, intent(PM, "SAVE", "kept.json"));
        // CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before the
        // next queued load is handled.
        service.withIntent(new Intent(PM.prefix + "action.CANCEL")).startCommand(0, 1);
        PlaylistManager.setCurrentPlaylist(null);
        // The cancelled load reports CANCELLED_LOADING and leaves the current playlist null.
        assertEquals(list("ERROR,CANCELLED_LOADING,kept.json,null"), run(PM, service, intent(PM, "LOAD", "kept.json")));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));

        // A file cancelled before its read starts (as onDestroy does to a pending one) stays unread.
        PlaylistFile pending = new PlaylistFile();
        pending.state = PlaylistFile.PlaylistFileState.CANCELLED;
        // open on an already cancelled file is expected to leave it cancelled.
        pending.open(app, "kept.json");
        assertTrue(pending.isCancelled());
    }
}
