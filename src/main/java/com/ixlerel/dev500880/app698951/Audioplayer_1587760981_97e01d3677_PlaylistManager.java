/*
 * Runs playlist loading, expansion from resource arrays, and saving on the IntentService worker
 * thread, one queued intent at a time. Each step persists its progress as a PlaylistStatus in
 * SharedPreferences and reports the outcome through local broadcasts. The static helpers let other
 * components read that status. onStartCommand intercepts CANCEL on the main thread, so it can stop
 * a loader or expander that the worker is still running. Processing shares the static
 * currentPlaylist: a successful LOAD sets it, EXPAND and SAVE read it, so EXPAND and SAVE need a
 * loaded or explicitly set playlist first.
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

public class Audioplayer_1587760981_97e01d3677_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app698951.Audioplayer_1587760981_97e01d3677.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFS_PREFIX = "com.ixlerel.dev500880.app698951.Audioplayer_1587760981_97e01d3677.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * One day, 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * In-memory copy of the last status written by setStatus. Broadcasts read it so receivers
     * learn which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loading and saving. It is volatile because onStartCommand and onDestroy touch
     * it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1587760981_97e01d3677_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age check entirely, so the one-day default is not used
        // for intents built here.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // accept a playlist of any age

        return i;

    }

    /**
     * Loads a new playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {

            try {

                long loadStartMillis = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age is measured against the time taken before open(). For example, with a
                    // max of 86,400,000 and a timestamp two hours earlier, the age is 7,200,000,
                    // so the playlist is FRESH. A timestamp in the future gives a negative age,
                    // which is STALE.
                    long playlistAge = loadStartMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        // The playlist is read only after the age check passes; a stale file is
                        // opened but never parsed, and null is returned.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (loader.hasFailed()) {
                    // A cancelled, non-failed loader sets no status here, leaving LOADING;
                    // onHandleIntent then detects the cancellation and reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Returns true if the last stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // Reads the persisted status, so it works from any component without a service instance.
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expansion may end by saving the result.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current playlist.
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist.
     * @param playlistToSave the playlist to be saved
     * @param filename the filename of the playlist to be saved
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {

            // SAVING tells onDestroy not to cancel the loader, so a save in progress is allowed to
            // complete.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader == null) {
                return;
            }

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error
                // broadcast.
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {

        // Assigns the field and persists the same value in one step, keeping the in-memory and
        // stored status identical.
        saveStatus(PREF_STATUS, this.status = status);

    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException if the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);

    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = this.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call elsewhere sees the new value
                // as soon as setStatus returns.
                editor.commit();

            }

        }

    }

    // Constructor

    public Audioplayer_1587760981_97e01d3677_PlaylistManager() {

        // The name is used for the IntentService worker thread.
        super("Audioplayer_1587760981_97e01d3677_PlaylistManager");

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast method depends on this; onCreate runs before any intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // cancel a running load or expansion, but let a save finish

        if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) ) {

            // Setting the state directly makes loader.isCancelled() true, which the LOAD branch
            // checks after loadPlaylist returns.
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        }

        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default one-day limit applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over a result: a playlist that was read
                    // successfully is still reported as CANCELLED_LOADING. The expander check also
                    // catches an expansion cancelled earlier in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is normally STALE, NOT_FOUND or ERROR_LOADING, as left
                        // by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist of a previous LOAD or setCurrentPlaylist;
                // without one, it ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;

                    // Missing ids default to 0, which is not a valid resource id, so callers must
                    // supply all four string-array ids.
                    int resourceFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resourceTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resourceDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resourceTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Saving requires both the flag and a non-empty filename. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    Playlist playlist;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion at once.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else if (sourcePlaylist != null) {

                        Resources res = getResources();
                        if (res != null) {

                            // The expander gets the source id and name; the remaining metadata is
                            // copied just below, so the expanded playlist keeps the source's
                            // identity.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {

                                String[] files = res.getStringArray(resourceFilesId);
                                String[] titles = res.getStringArray(resourceTitlesId);
                                String[] descriptions = res.getStringArray(resourceDescriptionsId);
                                String[] trackTypes = res.getStringArray(resourceTrackTypesId);

                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;

                                // The four arrays are passed together to addTracks, which builds
                                // the tracks from them.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                    // A cancel from onStartCommand or onDestroy during addTracks marks the
                    // expander cancelled, and the built playlist is discarded as
                    // CANCELLED_EXPANDING.
                    if ((expander == null) || (!expander.isCancelled())) {

                        if (playlist != null) {

                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // receivers are told.
                            AudioService.onPlaylistExpanded(playlist);

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);

                            if (saveAfterExpanding) {

                                // Runs after the EXPANDED broadcast; savePlaylist moves the status
                                // on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);

                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        }

                    } else {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no source playlist there is no filename or id to report, so both extras
                    // are omitted.
                    broadcastError(null, null);

                }

           } else if (ACTION_SAVE.equals(action)) {

               setStatus(PlaylistStatus.SAVING);
               // If no playlist is current, savePlaylist reports ERROR_SAVING.
               savePlaylist(Audioplayer_1587760981_97e01d3677_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // onStartCommand runs on the main thread, so the cancel takes effect immediately
            // instead of waiting behind the intent the worker is handling.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancellation for a loader or
                // expander still pending or running.
                stopSelf();

            }

        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);


    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure or cancellation produced this error.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);

    }

}
