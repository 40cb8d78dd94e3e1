/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file and
 * rejecting it when it is older than a maximum age, expanding the current playlist with tracks
 * from four string-array resources, and saving the current playlist. Each job records its progress
 * through setStatus, which writes both the volatile field and a SharedPreferences entry, so the
 * static readStatus and is* helpers can report progress to other components without a service
 * reference. Results reach listeners as local broadcasts that carry a filename, a playlist id and,
 * on failure, the status name. The static currentPlaylist carries the result of LOAD or EXPAND
 * into later EXPAND and SAVE intents, even across service instances. Cancellation comes through
 * onStartCommand on the main thread, which sets flags that the worker checks after each long step.
 */
package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587761793_fe713b7334_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 3600000 is 86,400,000, which fits in an int before being widened to long; it applies
     * only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000; /* 24 hours */

    public static final String ACTION_EXPAND = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String PREFS_NAME = "com.ixlerel.dev500880.app698951.Audioplayer_1587761793_fe713b7334.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that the playlist outlives the service instance, which the platform may destroy
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These are written by onStartCommand and onDestroy on the main thread and read by the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1587761793_fe713b7334_PlaylistManager() {
        super("Audioplayer_1587761793_fe713b7334_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587761793_fe713b7334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 disables the staleness check in load, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist load(String fileName, long maxAgeMilliSecs) {
        Playlist p = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while open runs.
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is read before open, so time spent reading the file does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled while loading -> nothing to do; a file that isn't a playlist is an error
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long ageMilliSecs = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: with the 86,400,000 ms default, an age of 90,000,000 ms is stale
                    // and returns null, while 3,600,000 ms is fresh.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // register the loaded playlist with the audio service
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException catch, since FileNotFoundException is
                // a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on a stale, missing, failed or cancelled load; the status field then tells
        // onHandleIntent which case occurred.
        return p;
    }

    /**
     * Reads the status that another component persisted, and returns UNKNOWN when nothing was
     * stored. Renaming a PlaylistStatus constant would make an older stored name throw from
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWraper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWraper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @SuppressWarnings("SameReturnValue")
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist, such as an ACTION_SAVE sent before any load, or a null or empty
        // filename ends in ERROR_SAVING plus an error broadcast.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    // The SAVED status and broadcast follow only if save returns without an
                    // IOException.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the preference never disagree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @SuppressWarnings("SameParameterValue")
    private void putStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast includes the current status field, so callers must call setStatus before
     * calling this.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistID) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWraper) {
        return readStatus(contextWraper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWraper) {
        PlaylistStatus status = readStatus(contextWraper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWraper) {
        PlaylistStatus status = readStatus(contextWraper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService runs onCreate before any intent is delivered, so localBroadcastManager is set
     * before any broadcast method can use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that an in-progress write is not marked
        // cancelled; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so isLoadingOrExpanding
                // already reports true during validation.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // load sets the final status for each outcome except cancellation, which is
                // checked next.
                Playlist playlist = load(filename, maxAgeMilliSecs);
                // double-check for cancellation after loading
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before sending, so receivers that call
                    // getCurrentPlaylist see the newly loaded one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; a
                    // failed load arrives here, not as BROADCAST_ERROR.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that the error broadcasts name the source playlist.
                final String playlistID = playlist.id;
                // Each of the four array extras defaults to 0, which is not a valid resource id,
                // so callers must supply all four.
                final int fileIdArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleIdArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionIdArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeIdArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the extra set to true and a filename that is not empty; a null
                // filename still passes this test, and save then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // get a hold of data to expand into a new playlist
                    Resources res;
                    if (null != playlist && null != (res = getResources())) {
                        // The new expander gets the source playlist's id and name; the four lines
                        // below copy its remaining metadata.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (null != expander) {
                            String[] fileArray = res.getStringArray(fileIdArrayID);
                            String[] titleArray = res.getStringArray(titleIdArrayID);
                            String[] descriptionArray = res.getStringArray(descriptionIdArrayID);
                            String[] typeArray = res.getStringArray(trackTypeIdArrayID);
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expanded = expander.addTracks(fileArray, titleArray, descriptionArray, typeArray).build();
                        }
                    }
                }
                // double-check for cancellation after expanding
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    // go ahead
                    if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // manage playlist in AudioService
                        AudioService.onPlaylistExpanded(expanded);
                        // prepare broadcast
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with LOAD, the expanded playlist becomes current before the broadcast
                        // is sent.
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        // optionally persist the expanded playlist under the given filename
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers learn of the
                            // expansion first; save then sends its own saved or error broadcast
                            // and moves the status to SAVED or ERROR_SAVING.
                            save(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this point, loaded or expanded.
                save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // no need to check other intent fields -> onStartCommand() already did the job...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier intent is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stops the service, after which onDestroy cancels any pending or running loader
                // and expander.
                stopSelf();
            }
        }
        // The superclass call queues every intent, including ACTION_CANCEL, for onHandleIntent,
        // where a cancel intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
