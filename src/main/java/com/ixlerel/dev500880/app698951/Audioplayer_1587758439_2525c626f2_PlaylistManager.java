/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file.
 * Expand requests build a larger playlist from four string-array resources, starting from the
 * playlist held in memory. Save requests write that in-memory playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can ask readStatus and the is* helpers what the latest operation is doing. Results go
 * out as local broadcasts. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running loader and expander before the worker thread sees the request.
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

/**
 * Background intent service that loads, expands and saves playlists.
 * The status of the latest operation is persisted in shared preferences
 * and results are reported through local broadcasts.
 */
public class Audioplayer_1587758439_2525c626f2_PlaylistManager
  extends IntentService
{

  /**
   * Request actions and broadcast actions both start with this prefix, and getActionPrefix returns
   * it to other classes.
   */
  private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app698951.Audioplayer_1587758439_2525c626f2.PlaylistManager.";

  private static final String STATUS_KEY = "STATUS";
  /**
   * Names the private preferences file, in which saveStatus writes only under STATUS_KEY.
   */
  private static final String PREFERENCES_KEY = "com.ixlerel.dev500880.app698951.Audioplayer_1587758439_2525c626f2.PlaylistManager";

  private static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX =
    ACTION_PREFIX + "broadcast.";
  /**
   * Each broadcast sent by this service uses one of these actions and adds CATEGORY_DEFAULT, so
   * receivers filter on them.
   */
  public static class BroadcastActions {
    public static final String ERROR =
      BROADCAST_PREFIX + "ERROR";
    public static final String PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  }
  /**
   * The broadcast code builds keys as EXTRA_PREFIX plus a suffix, which gives the same strings as
   * the constants below.
   */
  private static final String EXTRA_PREFIX =
    "com.ixlerel.dev500880.app698951.PlaylistManager.extra.";
  /**
   * Request intents carry FILENAME, MAX_AGE_MILLISECS, the resource ids and SAVE_AFTER_EXPANDING.
   * Broadcasts carry STATUS, FILENAME and PLAYLIST_ID.
   */
  public static class Extras {
    public static final String STATUS =
      EXTRA_PREFIX + "STATUS";
    public static final String FILENAME =
      EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  }
  /**
   * Playlist recently loaded from filesystem is stored here
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Playlist loader.
   */
  private volatile PlaylistFile loader;
  /**
   * Playlist expander.
   */
  private volatile PlaylistExpander expander;

  /**
   * {@code true} if manager run was cancelled
   */
  private volatile boolean cancelled;

  /**
   * Local broadcast
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The playlist status enables to retrieve status of operation after bouncing from/to background
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  public Audioplayer_1587758439_2525c626f2_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1587758439_2525c626f2_PlaylistManager");
  }

  /**
   * Utility method to construct intent to load a playlist file
   *
   * @param filename the filename to load
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Names this class explicitly, so the intent is delivered to this service.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587758439_2525c626f2_PlaylistManager.class);
    intent.putExtra(Extras.FILENAME, filename);
    // A max age of 0 turns the staleness check off, because loadPlaylist checks age only when
    // maxAge > 0. Without this extra, onHandleIntent would use a one-day default.
    intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    //
    // setup loader
    //
    loader = new PlaylistFile();
    if (loader == null) {
      return null;
    }
    try {
      //
      // read the playlist file
      //
      long now = System.currentTimeMillis();
      // now is taken before the file is opened, so reading time does not add to the measured age.
      loader.open(this, filename);
      //
      // line parsing aborted ?
      //
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled loader returns null without setting a status. The caller's cancellation
        // check then reports it.
        return null;
      }
      //
      // creation date too stale ?
      //
      long age = now - loader.timestamp;
      // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge and the
      // result is STALE. A negative age means the timestamp lies in the future, which is also
      // treated as stale.
      if (maxAge > 0 && (age < 0 || age > maxAge)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      //
      // parse lines and return playlist
      //
      Playlist p = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist before the caller stores it in loadedPlaylist and
      // broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(p);
      return p;
    } catch (FileNotFoundException ex) {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first. This
      // lets a missing file report NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Utility method that reads the persisted status of the latest operation
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = null;
    SharedPreferences p = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (p != null) {
      if (p.contains(STATUS_KEY)) {
        // The stored string comes from name() in saveStatus, so valueOf maps it back. The default
        // argument is never used here because contains was checked first.
        status = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    // When there are no preferences or no key, the result is UNKNOWN, so callers never receive
    // null.
    if (status == null) {
      status = PlaylistStatus.UNKNOWN;
    }
    return status;
  }

  /**
   * Get action intent extra prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Set the loaded playlist instance to memory.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // Replaces the shared static playlist that ACTION_EXPAND and ACTION_SAVE read.
    Audioplayer_1587758439_2525c626f2_PlaylistManager.loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    //
    // nothing to save ?
    //
    if (playlist == null || filename == null || "".equals(filename)) {
      // Sends an error broadcast whose filename may be null or empty, so receivers cannot rely on
      // that extra.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The writer is kept in the loader field so cancellation can reach it. onDestroy leaves it
    // alone while the status is SAVING.
    loader = new PlaylistFile(playlist);
    if (loader == null) {
      return;
    }
    try {
      //
      // write the playlist file
      //
      loader.save(this, filename);

      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set the current operation status and persist it for later recall.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set before persisting because broadcastError and the PLAYLIST_NOT_LOADED
    // broadcast read it.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BroadcastActions.PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This key equals Extras.FILENAME.
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Save a status in local preferences to the specified {@code key}.
   */
  private void saveStatus(String key, PlaylistStatus status) {

    SharedPreferences p = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        e.commit();
      }
    }
  }

  /**
   * Broadcast error to dedicated receiver as file or playlist is unusable
   *
   * @param filename
   * @param playlistId
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BroadcastActions.ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status field, so each caller sets the error status before calling this.
    intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns the playlist kept in memory, or null if none.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Utility method that checks the status of the latest operation
   */
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  /**
   * Utility method that checks the status of the latest operation
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // Expanding also counts as loading.
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  /**
   * Utility method that checks the status of the latest operation
   */
  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // Expanding counts as busy saving because an expand may finish with a save.
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing a file is not marked cancelled. The expander is cancelled whatever
    // the status is.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isPending() || this.loader.isRunning()) {
          this.loader.state = PlaylistFileState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    //
    // load playlist instance
    //
    if (ACTION_LOAD.equals(action)) {

      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(Extras.FILENAME);
      // When the extra is missing, the default is 24 × 3600 × 1000 = 86,400,000 ms.
      long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 3600 * 1000);

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

      // Cancellation is checked before the null result. A cancelled load therefore sends ERROR
      // with CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
      if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist == null) {
        Intent intent1 = new Intent();
        intent1.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell these cases apart.
        intent1.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent1);
        return;
      }
      Intent intent1 = new Intent();
      intent1.setAction(BroadcastActions.PLAYLIST_LOADED);
      intent1.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the broadcast, so receivers that call getLoadedPlaylist see
      // it.
      loadedPlaylist = playlist;
      intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
      intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(intent1);
      return;
    }
    //
    // classic expansion intent
    //
    if (ACTION_EXPAND.equals(action)) {

      setStatus(PlaylistStatus.EXPANDING);

      // Expansion needs a playlist placed in memory earlier by a load or by setLoadedPlaylist.
      Playlist origin = loadedPlaylist;
      if (origin == null) {
        //
        // origin not available
        //
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is captured here so later error broadcasts carry it.
      String playlistId = origin.id;

      // Each resource id defaults to 0 when its extra is absent.
      int playlistExpanderFilesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
      int playlistExpanderTitlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
      int playlistExpanderDescriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
      int playlistExpanderTrackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);

      String thisFilename = intent.getStringExtra(Extras.FILENAME);
      //
      // should the expanded playlist be saved afterwards ?
      //
      boolean additionalSave = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
      // An empty filename turns the save off. A null filename does not, and savePlaylist then
      // reports ERROR_SAVING.
      if ("".equals(thisFilename)) {
        additionalSave = false;
      }
      //
      // maybe cancelled ?
      //
      Playlist playlist = null;
      // This flag is set by an earlier cancel request handled in onStartCommand.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, origin.id);
        return;
      } else {
        Resources r = getResources();
        if (r != null) {
          // The expander is stored in the field before work starts, so a cancel from
          // onStartCommand or onDestroy can reach it.
          this.expander = new PlaylistExpander(origin.id, origin.name);
          if (this.expander != null) {
            //
            // load the metadata string array resources
            //
            String[] playlistExpanderFiles = r.getStringArray(playlistExpanderFilesResId);
            String[] playlistExpanderTitles = r.getStringArray(playlistExpanderTitlesResId);
            String[] playlistExpanderDescriptions = r.getStringArray(playlistExpanderDescriptionsResId);
            String[] playlistExpanderTrackTypes = r.getStringArray(playlistExpanderTrackTypesResId);
            // The expanded playlist takes the origin's metadata. The four arrays are passed in the
            // same order they were read.
            expander.description = origin.description;
            expander.artwork = origin.artwork;
            expander.author = origin.author;
            expander.category = origin.category;
            playlist = expander.addTracks(playlistExpanderFiles, playlistExpanderTitles, playlistExpanderDescriptions, playlistExpanderTrackTypes).build();
          }
        }
      }
      //
      // playlist expansion cancelled ?
      //
      boolean expanderCancelled = this.expander != null &&
                     (this.expander.isCancelled());
      // If the expander was cancelled during the build, the result is reported as
      // CANCELLED_EXPANDING even when build returned a playlist.
      if (expanderCancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      //
      // get origin playlist expansion and further persist to disk
      //
      if (playlist != null) {
        // The order is: persist EXPANDED, notify AudioService, replace loadedPlaylist, broadcast
        // PLAYLIST_EXPANDED, then optionally save.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent intent1 = new Intent();
        intent1.setAction(BroadcastActions.PLAYLIST_EXPANDED);
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent1);
        if (additionalSave && playlist != null) {
          // The save then overwrites the persisted EXPANDED status with SAVING, and then SAVED or
          // ERROR_SAVING.
          savePlaylist(playlist, thisFilename);
          return;
        }
        return;
      }
      // This point is reached when no playlist was built, for example when getResources returned
      // null.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    //
    // save playlist instance
    //
    if (ACTION_SAVE.equals(action)) {

      // savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING when the
      // playlist or filename is missing.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra(Extras.FILENAME));
      return;
    }
    //
    // cancel request
    //
    if (ACTION_CANCEL.equals(action)) {
      //
      // NB: cancellation is handled in < onStartCommand >
      //
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      //
      // received directly
      //
      if (ACTION_CANCEL.equals(action)) {
        //
        // cancel: halt currently ongoing loading/expanding/saving by setting cancellation to {@code true}
        //
        cancelled = true;
        if (loader != null) {
          //
          // abort line parsing
          //
          loader.state = PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
          //
          // abort expansion
          //
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancellation. The cancelled flag stays
        // true for this service instance, so its later load and expand requests report
        // cancellation.
        stopSelf();
      }
    }
    // The superclass still queues every intent, including the cancel, which onHandleIntent does
    // nothing with.
    return super.onStartCommand(intent, flags, startId);
  }

}
