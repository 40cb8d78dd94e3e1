/*
 * Runs playlist jobs for an audio player on the IntentService worker thread, one intent at a time:
 * it loads a playlist from a file, expands the current playlist with tracks from string array
 * resources, and saves it to a file. The result is kept in a static field that every instance
 * shares. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, and the static getStatus helpers read it from there. Outcomes are reported as local
 * broadcasts. ACTION_EXPAND and ACTION_SAVE work on whatever playlist the last load, expand or
 * setCurrentPlaylist left in place. Cancellation arrives through onStartCommand on the main thread
 * and sets flags that onHandleIntent checks once the work returns.
 */
package com.ixlerel.dev500880.app698951;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev500880.app698951.Playlist.PlaylistExpander;
import com.ixlerel.dev500880.app698951.Playlist.PlaylistFile;
import com.ixlerel.dev500880.app698951.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, while extra keys use the separate
     * EXTRA_PREFIX; getPrefix returns it to other classes.
     */
    private static final String PREFIX = "com." +
            "ixlerel.dev500880.app" +
            "698951." +
            "Audioplayer_1587760451_" +
            "69f355b807" +
            ".PlaylistManager."
            ;

    /**
     * Name of the shared preferences file that holds the manager's status.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev500880.app698951.Audioplayer_1587760451_69f355b807.PlaylistManager";

    /**
     * Prefix of the keys used for Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app698951.PlaylistManager.";

    /**
     * Loads the playlist stored in the file named by {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = PREFIX +
            "action.LOAD"
            ;
    /**
     * Expands the current playlist with the string array resources named by the *_RES_ID extras.
     */
    private static final String ACTION_EXPAND = PREFIX +
            "action.EXPAND"
            ;
    /**
     * Saves the current playlist to the file named by {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = PREFIX +
            "action.SAVE"
            ;
    /**
     * Cancels the running load or expansion and stops the service.
     */
    private static final String ACTION_CANCEL = PREFIX +
            "action.CANCEL"
            ;
    /**
     * The filename of a saved playlist.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "extra.FILENAME"
            ;
    /**
     * For {@link #ACTION_LOAD}: the age in milliseconds after which a saved playlist is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS"
            ;
    /**
     * The identifier of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "extra.PLAYLIST_ID"
            ;
    /**
     * For {@link #ACTION_EXPAND}: the id of the string array resource holding the track files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "extra.FILES_RES_ID"
            ;
    /**
     * For {@link #ACTION_EXPAND}: the id of the string array resource holding the track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "extra.TITLES_RES_ID"
            ;
    /**
     * For {@link #ACTION_EXPAND}: the id of the string array resource holding the track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "extra.DESCRIPTIONS_RES_ID"
            ;
    /**
     * For {@link #ACTION_EXPAND}: the id of the string array resource holding the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "extra.TRACK_TYPES_RES_ID"
            ;
    /**
     * For {@link #ACTION_EXPAND}: if true and a filename is given, the expanded playlist is saved to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING"
            ;
    /**
     * The name of the manager's {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX +
            "extra.STATUS"
            ;

    /**
     * The shared preferences key under which the status is stored.
     */
    private static final String STATUS_KEY =
            "STATUS"
            ;

    /**
     * Sent when a playlist has been loaded; extras: {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
            "broadcast.PLAYLIST_LOADED"
            ;
    /**
     * Sent when no playlist could be loaded; extras: {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED"
            ;
    /**
     * Sent when a playlist has been expanded; extras: {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
            "broadcast.PLAYLIST_EXPANDED"
            ;
    /**
     * Sent when a playlist has been saved; extras: {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
            "broadcast.PLAYLIST_SAVED"
            ;
    /**
     * Sent when loading, expanding or saving failed or was cancelled; extras: {@link #EXTRA_STATUS} and,
     * when known, {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ERROR = PREFIX +
            "broadcast.ERROR"
            ;

    /**
     * Shared by all instances and by setCurrentPlaylist/getCurrentPlaylist; the worker thread
     * replaces it only after a successful load or expansion, and reads it at the start of an
     * expand or save.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread; every
     * broadcast copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file operation most recently started by a load or save, kept so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The expander from the most recent expand; later load and expand jobs in the same instance
     * also check whether it was cancelled.
     */
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and not reset afterwards, so it affects every later load or expand that
     * this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Returns the status of the PlaylistManager.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored string names no PlaylistStatus constant.
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file that saveStatus writes, so this reflects the latest setStatus call
        // even from another component.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY))
                foundStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return foundStatus;
    }
    /**
     * Returns true if the PlaylistManager is expanding an audio playlist.
     */
    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if the PlaylistManager is loading or expanding an audio playlist.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns true if the PlaylistManager is saving or expanding an audio playlist.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist (Playlist newPlaylist) {
        // Lets callers supply the source for ACTION_EXPAND or ACTION_SAVE without loading it from
        // a file first.
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Creates an intent that can be sent to start a PlaylistManager to load an audio playlist.
     */
    static Intent createLoadIntent (Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is read; an intent without the extra gets a one-day limit instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager () {
        // Names the worker thread that runs onHandleIntent.
        super("Audioplayer_1587760451_69f355b807_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled, and an unfinished expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = PlaylistFileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running job; the cancel intent is still passed to
        // super and later ignored by onHandleIntent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = PlaylistFileState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when the intent
                // has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    final Playlist loadingPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a playlist that was read before the
                    // cancel arrived is discarded; the expander check can match an expansion
                    // cancelled earlier in this instance.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadingPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here, on success; a stale, missing
                        // or failed load leaves the previous one in place.
                        currentPlaylist = loadingPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadingPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // the source.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandingPlaylist = null;

                    String playlistId = sourcePlaylist.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not the empty string; a null
                    // filename still passes, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the expansion starts returns without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel from the main thread can reach it;
                            // the id, name and metadata are copied from the source so the expanded
                            // playlist keeps them.
                            expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                // The four arrays are handed to addTracks together as separate
                                // lists of files, titles, descriptions and types.
                                expandingPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation wins even if a playlist was built, so a cancelled expansion
                    // never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandingPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and before listeners are told.
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandingPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // listeners receive EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandingPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
                // playlist or no filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field serves this instance's broadcasts; the preferences copy serves the static getters
     * used by other components.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns a playlist only when the file opens without failing or being cancelled and is not
     * stale; otherwise it returns null and the status says why. Example with maxAgeMillis
     * 86,400,000: a file written two days ago has age 172,800,000, which is more than the limit,
     * so the status is STALE. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist loadingPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadingPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadingPlaylist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadingPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING. Otherwise the
     * result is either SAVED with BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING with BROADCAST_ERROR
     * if an IOException occurs.
     */
    private void savePlaylist (Playlist savingPlaylist, String filename) {
        if (savingPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any load's PlaylistFile, so a later cancel or onDestroy acts on this
            // save object instead.
            playlistFile = new PlaylistFile(savingPlaylist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus (String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // or a broadcast goes out; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so it reflects the setStatus call just
        // before.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getPrefix () {
        return PREFIX;
    }
}
