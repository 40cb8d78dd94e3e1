/*
 * An IntentService that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist to a file, handling one queued intent at a time on
 * its worker thread. Each outcome goes out as a local broadcast carrying a filename, playlist id
 * or status name. The static currentPlaylist holds the last playlist loaded, expanded or set by a
 * caller, and is shared by the load, expand and save steps. Every status change is also written to
 * private SharedPreferences, so static helpers such as isLoading can read progress from other
 * components. Cancel intents are acted on in onStartCommand on the main thread, so they can flag
 * work that is already running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587759202_0cec430c9a_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME_PREFIX = "com.ixlerel.dev500880.app698951";
	
	/**
	 * getActionPrefix returns this prefix plus a dot, and each ACTION_ constant below starts with
	 * that string, so callers can recognise this service's actions by prefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.action.CANCEL";
	
	// Generic extras
	private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.FILENAME";
	/**
	 * Holds a PlaylistStatus name; receivers can turn it back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.PLAYLIST_ID";

	// Load extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Expand extras
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The four expand extras are resource ids of string arrays that are read and passed together
	 * to the expander; a missing extra reads as 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app698951.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    	
	/**
	 * Used as the load age limit when a load intent has no max-age extra: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 86400000;
	/**
	 * setStatus writes status under this file name and readStatus reads from it, so writer and
	 * readers must keep the same name.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME_PREFIX + ".Audioplayer_1587759202_0cec430c9a.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load was not cancelled but produced no playlist (stale, not found or read
     * error); the status extra tells which.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app698951.Audioplayer_1587759202_0cec430c9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Static, so the playlist outlives this service instance and is visible through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving; each call replaces it with a new PlaylistFile, and
	 * onDestroy checks whichever one is current.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1587759202_0cec430c9a_PlaylistManager() {
		super("Audioplayer_1587759202_0cec430c9a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs before the intent is queued. A cancel therefore marks the running loader or expander at
	 * once, and the flag stays true for this instance, so later load and expand intents it handles
	 * report cancellation.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled = true;
            	if (loader != null) {
            		loader.state = PlaylistFile.PlaylistFileState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

			Playlist playlist = null;
			// An empty or missing filename sets ERROR_LOADING without touching any file.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);				
			} else {
				playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation is checked before the null result, so a load that was cancelled
				// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after a successful load.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			if (currentPlaylist != null) {
				Playlist playlist = null;			
				String playlistId = currentPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. If the flag is true, the save is
				// attempted, savePlaylist rejects the null, and an ERROR_SAVING broadcast is sent.
				boolean saveAfterExpand = !("".equals(savedFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);				
					return;
				} else if (currentPlaylist != null) {				
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name, and its
						// metadata is copied so the built playlist keeps the description, artwork,
						// author and category.
						expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] urls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.artwork = currentPlaylist.artwork;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							playlist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
						}					
					}
				} 
				// The expander's cancel state is checked before its result, so a cancelled
				// expansion reports CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcast);
					// The save runs after the EXPANDED broadcast, so receivers see that first and
					// then a SAVED or error broadcast.
					if (saveAfterExpand) {
						savePlaylist(playlist, savedFilename);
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
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do, the cancelled flag has already been set
		}
	}
	
    /**
     * Loads from the file only when the file's timestamp is recent enough. Example: with maxAge
     * 86,400,000 and a file written two days ago, age is 172,800,000, which is greater than
     * maxAge, so the status becomes STALE and null is returned. A maxAge of 0 or less skips the
     * check, and a negative age (a timestamp later than currentTime) counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    	Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
            	long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING;
                // onHandleIntent detects the cancel through loader.isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                	long playlistAge = currentTime - loader.timestamp;
                	if (maxAgeInMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillisecs)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
	                	playlist = loader.readPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
                	}
                } else if (loader.hasFailed()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
   
    /**
     * Every path that does not return after a successful save falls through to ERROR_SAVING and an
     * error broadcast, including a null playlist, a null or empty filename, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) { 
	    	// SAVING tells onDestroy to leave this loader running rather than cancel it.
	    	setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
	           loader.save(this, filename);
	           setStatus(PlaylistStatus.SAVED);
	           broadcastPlaylistSaved(filename);
	           return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step; onHandleIntent and broadcastError read
     * the field.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously on the worker thread, so a readStatus call made
	        	// after this returns sees the new value.
	        	editor.commit();
	        }
    	}		
	}

    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	this.broadcastManager.sendBroadcast(broadcast);		
    }
    
    /**
     * The broadcast carries the current status name, so receivers can tell a cancel from an error.
     * Null arguments are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {    	
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);		
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
    	}
    	this.broadcastManager.sendBroadcast(broadcast);		
	}

    @Override
    public void onDestroy() {
    	
    	// A save in progress is not cancelled; a loader or expander that is still pending or
    	// running otherwise is.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistFile.PlaylistFileState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();

    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * This also returns true while a playlist is being expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This also returns true during EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
		
        return status;
	}

	/**
	 * The max age is set to 0, so loadPlaylist skips the staleness check for intents built here;
	 * the one-day default applies only when the extra is absent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587759202_0cec430c9a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
