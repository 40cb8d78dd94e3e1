/*
 * Keeps a map of downloaded audio items for one cache file at a time, starts and cancels
 * downloads, deletes cached files, and loads and saves the map through separate loader, saver and
 * updater services. Clients call the AudioCacheApi methods through the binder or send intents
 * handled by onStartCommand. The helper services answer with local broadcasts, which four inner
 * receivers turn into item state changes, pending-URL and download-count bookkeeping, and
 * AudioCache broadcasts of their own. The cacheMap field is the map for currentFileName, and a
 * static registry keyed by file path keeps maps alive across file switches. lastChangeTime against
 * lastSaveTime decides whether a save is due, and the service stays in the foreground while
 * activeDownloads is above zero.
 */
package com.ixlerel.dev500880.app698951;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the active cacheMap. Most
 * delegations check cacheMap for null because onDestroy clears it while bound clients may still
 * call in.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Path of the cache file whose map is active, empty until a file is selected. Downloads are
     * tagged with it so the downloader receiver can tell whether a reply belongs to the active
     * map.
     */
    private String currentFileName = "";
    /**
     * Wall-clock time of the last item change, compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Taken from saveStartTime when a matching SAVED reply arrives, not from the time the reply
     * arrives.
     */
    private long lastSaveTime;
    /**
     * Recorded just before the saver starts, so changes made while it runs count as later than the
     * save.
     */
    private long saveStartTime;
    /**
     * Path of the save in flight. While it is set, startSave ignores a second save of the same
     * path, and the saver receiver ignores replies for any other path. It is reset to empty in
     * onCreate and by each matching saver reply.
     */
    private String savingFileName;
	/**
	 * Path of the plain load in flight. loadCache skips a path equal to it, and the loader
	 * receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR replies only when their path matches
	 * it.
	 */
	private String loadingFileName;
	/**
	 * When nonempty, the saver receiver loads this path once the running save replies, and
	 * loadCache clears it when that path is loaded.
	 */
	private String queuedFileName = "";
    /**
     * Set in onCreate. Every outgoing event and every reply from the helper services passes
     * through this local broadcast manager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Registry of maps by cache file path, shared by all instances and created lazily by
	 * registerCache. ConcurrentHashMap rejects null keys and values, which is why registerCache
	 * checks the path and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * URLs whose download was started here or reported as DOWNLOADING. The set is null when empty,
	 * because each removal site drops it once the last URL goes, so every reader checks for null
	 * first.
	 */
	private Set<String> pendingUrls;

    /**
     * Receivers for replies from the saver, loader, downloader and updater services. Each is
     * registered in onCreate only if its field is null, then unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground state. Every decrement site clamps it back to 0,
     * so it never stays negative.
     */
    private int activeDownloads;

    /**
     * cacheStatusListener forwards every status change to this listener whenever it is not null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Handed to every map this service creates or adopts, so a deletion done inside a map comes
     * back as a DELETED broadcast or an ERROR broadcast. The error carries the URL in its FILE
     * extra and the path inside the message text.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the field is initialised, before onCreate runs. It has no status listener until
     * onCreate attaches cacheStatusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached as the statusListener of whichever map is active. It turns each item change into a
     * STATUS_CHANGE broadcast carrying the state name and the path reported by the map.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String path, CacheItem.CacheItemState status) {
            // Every item status change marks the cache dirty, so hasUnsavedChanges becomes true
            // until a save started after this value reports SAVED.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.STATUS", status.name());
            broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILE", path);
            broadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call passes the same notification id to startForeground, so repeated calls replace one
     * notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        // Called once for each download that is really queued, and every path that ends a counted
        // download lowers the count again. When the count reaches zero the service leaves the
        // foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

	/**
	 * A null or empty path does nothing. A null map unregisters the path: after registerCache("a",
	 * m) then registerCache("a", null), getCache("a") returns null.
	 */
	public static void registerCache(String path, AudioCacheMap map) {
		if (path != null && path.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(path, map);
				} else {
					cacheMaps.remove(path);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty path, before any map has been registered, or for a path
	 * that has no entry.
	 */
	public static AudioCacheMap getCache(String path) {
		if (path != null && path.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(path);
		} else {
			return null;
		}
	}

	/**
	 * Stores a notfound_<path> flag in the service's private preferences. requestLoad reads it and
	 * skips that path for as long as the flag stays set. apply writes the change asynchronously.
	 */
	private static void markNotFound(Context context, String path) {
		if (path != null && path.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + path, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing for an empty path, a null map, or a path already being saved. The map is
	 * registered under the path first, because the intent carries only the path and getCache finds
	 * a map by path. The saver is started through ContextCompat.startForegroundService.
	 */
	private void startSave(String path, AudioCacheMap map) {
		if (path != null && path.length() > 0 &&
				map != null && !path.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(path, map);
			intent.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
			savingFileName = path;
			// Captured before the saver starts. A change stamped after this moment keeps
			// hasUnsavedChanges true even after SAVED arrives.
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes path's map active. If no map is registered, a new empty one is made and registered,
	 * and loadCache starts reading the file. The loader's LOADED reply then calls selectFile
	 * again, which adopts whatever map is registered for the path at that time, merging the active
	 * entries into it if it is a different object.
	 */
	private void selectFile(String path, boolean merge) {
		AudioCacheMap otherCache = getCache(path);
		if (otherCache == null) {
			//no map registered for this file yet: start with an empty one and load it
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

			// Without this listener the new map's changes would neither be broadcast nor mark the
			// cache dirty.
			cacheMap.statusListener = cacheStatusListener;

			// Registering before loading means a later selectFile for the same path reuses this
			// map instead of building another one.
			registerCache(path, cacheMap);

			loadCache(path);
		} else {
			//reuse the registered map, optionally merging the current entries into it
			otherCache.deleteListener = deleteListener;

			// From here on, the adopted map reports status changes and deletions through this
			// service.
			otherCache.statusListener = cacheStatusListener;

			// Merging happens only when the caller asks for it and the two maps are distinct
			// objects, so a map is never merged into itself.
			if (merge && cacheMap != null && otherCache != cacheMap) {
				otherCache.merge(cacheMap);
			}

			cacheMap = otherCache;
		}
		// Set in both branches after the map is chosen. The loader's LOADED reply is applied only
		// when its path still equals this value.
		currentFileName = path;
	}

	/**
	 * Folds the active entries into the map registered for path, keeps the combined map active and
	 * registers it under currentFileName, then deletes path's file, flags it as not found and
	 * drops it from the registry. Example: with current "a" and path "b", b's map absorbs a's
	 * entries and becomes a's map, and "b" is removed. Returns false for an empty path, for the
	 * current file, or when no map is registered for path.
	 */
	private boolean mergeCache(String path) {
		if (path != null && path.length() > 0 && !path.equals(currentFileName)) {
			AudioCacheMap otherCache = getCache(path);
            if (otherCache != null) {
                // merge cacheMap into the new one and discard the old one
                otherCache.deleteListener = deleteListener;

                otherCache.statusListener = cacheStatusListener;

                if (otherCache != cacheMap && cacheMap != null) {
                    otherCache.merge(cacheMap);
                }

                cacheMap = otherCache;
                registerCache(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file lives.
                File file = getFileStreamPath(path);
                String toPath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored. The not-found flag and the registry removal
                    // below happen whether or not the delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                        }
                    }).execute(new String[]{toPath});
                }

                // Keeps requestLoad from asking the loader to merge this path again.
                markNotFound(AudioCacheService.this, path);

                // After this removal getCache("b") returns null, and the combined map is reachable
                // only under currentFileName.
                if (path != null && path.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(path);
                }
                return true;
            }
		}
		return false;
	}

	/**
	 * Saves the active map under currentFileName only when something changed after the last
	 * completed save started. startSave itself ignores an empty currentFileName.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// saved asynchronously
			startSave(currentFileName, cacheMap);
		}
	}

    /**
     * Sent instead of starting a download when the URL's recorded file still exists on disk.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", url);
        broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Example: a change at 1000 and a save started at 1200 set lastSaveTime to 1200 on SAVED, so
	 * 1000 > 1200 is false. A change at 1300 made during that save keeps the result true.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and then reused, so progress updates modify the same builder. The "audio_cache"
	 * channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                	.setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
		}

		return notificationBuilder;
	}

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'.
     * Examples: "/a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", "song" is returned
     * unchanged, "a/" gives an empty string, and null gives an empty string.
     */
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

	/**
	 * Always saves the active map, whatever path is given, so a SAVE_CACHE intent naming another
	 * file writes the active entries under that name.
	 */
	private void saveCache(String path) {
		startSave(path, cacheMap);
	}

	/**
	 * The set is created lazily, and adding a URL that is already present leaves it unchanged.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}

		if (pendingUrls != null) {
			pendingUrls.add(url);
		}
	}

	/**
	 * Starts the loader for path unless the path is empty or already loading. loadingFileName
	 * stays set until a matching reply clears it, so a repeat request in between is dropped.
	 * Unlike startSave, this uses plain startService.
	 */
	final void loadCache(String path) {
		if (path != null && path.length() > 0 && !path.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
			loadingFileName = path;
			startService(intent);
			// Clearing the queued name stops the saver receiver from loading this path a second
			// time.
			if (path.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	@Override
	public final void setItemProgress(String url_or_path, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(url_or_path, percent);
		}
	}

	@Override
	public final void setItemProgressState(String url_or_path, int percent, CacheItem.CacheItemState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(url_or_path, percent, status);
		}
	}

	@Override
	public final void setItemState(String url_or_path, CacheItem.CacheItemState status) {
		if (cacheMap != null) {
			cacheMap.setState(url_or_path, status);
		}
	}

	/**
	 * Used both when the downloader finishes a download for the active map and when the updater
	 * reports that it has recorded a download in another cache file.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", url);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}



	@Override
	public final void setItemFlag(String url_or_path, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(url_or_path, flag);
		}
	}

	@Override
	public final boolean startDownload(String url, boolean overwrite, boolean start_playing, PendingIntent onSuccessPendingIntent) {
		boolean result = false;
		// Checking pending first means a second request for the same URL neither starts another
		// download nor raises activeDownloads again.
		if (isPending(url)) {
			result = true;
		} else {
			if (cacheMap != null && url != null && url.length() > 0) {
				if (!overwrite && cacheMap.hasFile(url)) {
					//already there
					String cachedPath = cacheMap.getFilePath(url);
					// Only a file that really exists counts as cached. Example: the map records
					// "x.mp3" but the file was removed, so result stays false and the download
					// path below runs.
					if (new File(cachedPath).exists()) {
						cacheMap.setState(url, CacheItem.CacheItemState.READY);
						broadcastAlreadyInCache(url, cachedPath);
						result = true;
					}
				}
				// The foreground notification, and with it the increment, happens only when a
				// download is really queued. The reply that ends it brings the count back down.
				if (!result && StorageState.isWritable()) {
					showForegroundNotification(getNotificationBuilder()
							.setContentText("")
							.build());
					cacheMap.setState(url, CacheItem.CacheItemState.QUEUED);
					// The mkdirs result is ignored. An existing directory makes it return false,
					// but the download still goes ahead.
					new File(cacheMap.getDirectory()).mkdirs();

					// A freshly generated name replaces any recorded earlier, and the target path
					// is then read back from the map so it matches the stored entry.
					String fileName = cacheMap.generateFileName(url);
					cacheMap.setFileName(url, fileName);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", url);
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH", cacheMap.getFilePath(url));
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY", start_playing);
					// The tag tells FileDownloaderReceiver whether the reply belongs to the active
					// map or must go through the updater for another cache file.
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.ixlerel.dev500880.app698951.extra.TIMESTAMP", System.currentTimeMillis());
					if (onSuccessPendingIntent != null) {
						intent.putExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY_INTENT", onSuccessPendingIntent);
					}

					intent.putExtra("com.ixlerel.dev500880.app698951.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.ixlerel.dev500880.app698951.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(intent);

					// Added after the downloader is started. The receivers use membership here to
					// decide whether a reply lowers activeDownloads.
					addPendingUrl(url);

					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public final String getCacheDirectory() {
		String cacheDirectory = "";
		if (cacheMap != null) {
			cacheDirectory = cacheMap.getDirectory();
		}
		return cacheDirectory;
	}

	/**
	 * Also sent through deleteListener for deletions that happen inside a map.
	 */
	final void broadcastDeleted(String url, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", url);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries an empty FILE extra and no message. Callers that have a message use
	 * broadcastErrorMessage instead.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The path argument lands in the FILE extra. deleteListener and deleteCache pass a URL here,
	 * with the file path inside the message.
	 */
	final void broadcastErrorMessage(String path, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILE", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public final void requestLoad(String path) {
		if (path.length() > 0) {
			boolean fileNotFound = false;
			if (path.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sp != null) {
					fileNotFound = sp.getBoolean("notfound_" + path, false);
				}
			}
			if (!fileNotFound && !path.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
				intent.putExtra("com.ixlerel.dev500880.app698951.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Shared by saver and loader cancellations. The FILENAME extra names the file whose save or
	 * load was cancelled.
	 */
	final void broadcastCancelled(String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public final void setCurrentFile(String path) {
		if (path.length() > 0) {
			if (cacheMap != null) {
				if (path.equals(currentFileName)) {
					return; //already selected
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					registerCache(currentFileName, cacheMap);
					saveCache(currentFileName); //async
				} else {
					selectFile(path, true);
					return;
				}
			}
			selectFile(path, false);
		}
	}

	/**
	 * Returns false for a null URL or an empty set.
	 */
	final boolean isPending(String url) {
		if (pendingUrls != null) {
			if (url != null && pendingUrls.contains(url)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean downloadFile(String url) {
		return startDownload(url, false, false, null);
	}

	@Override
	public final void cancelDownload(String url) {
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.CacheItemState status = cacheMap.getState(url);
			if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev500880.app698951.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", url);
				intent.putExtra("com.ixlerel.dev500880.app698951.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev500880.app698951.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCache(final String url) {
		boolean result = false;
		if (cacheMap != null && url != null && url.length() > 0 && StorageState.isWritable()) {
			if (cacheMap.hasFile(url)) {
				final String toPath = cacheMap.getFilePath(url);
				if (toPath != null && toPath.length() > 0) {
					if (new File(toPath).exists()) {
						// The callback reads the cacheMap field when it runs, so it updates
						// whichever map is active at that moment.
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public final void onDeleteResult(boolean deleted) {
								if (deleted) {
									cacheMap.setDownloaded(url, false);
									cacheMap.setState(url, CacheItem.CacheItemState.READY);
									broadcastDeleted(url, toPath);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, toPath));
								}
							}
						}).execute(new String[] {toPath});
					} else {
						cacheMap.setDownloaded(url, false);
						cacheMap.setState(url, CacheItem.CacheItemState.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String url_or_path) {
		if (cacheMap != null) {
			return cacheMap.getItem(url_or_path);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean isDownloaded(String url_or_path) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isDownloaded(url_or_path);
		}
		return result;
	}

	@Override
	public final boolean hasFile(String url) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.hasFile(url);
		}
		return result;
	}

	@Override
	public final String getFilePath(String url) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFilePath(url);
		}
		return result;
	}

	@Override
	public final String getFileName(String url) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFileName(url);
		}
		return result;
	}

	/**
	 * Sent after a plain load is applied to the current file, and after a successful merge.
	 */
	final void broadcastLoaded(String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration. Its id must match the
        // one given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

		// A null map, or the shared EMPTY instance, is replaced with a fresh map so that status
		// changes reach cacheStatusListener.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			// Covers the full download lifecycle: started, progress, finished, cancelled and
			// failed.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			// Saver replies are matched against savingFileName by the receiver.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			// Loader replies may come from plain loads or from MERGE_AND_DELETE requests, which
			// the receiver tells apart by that extra.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

        if (updaterReceiver == null) {
            // Updater replies report on downloads recorded into a cache file other than the active
            // one.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is nulled, since saveIfChanged passes cacheMap to startSave.
		saveIfChanged();

		// Detaching the listeners stops a map still held in the static registry from calling back
		// into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.START")) {
			// nothing to do...
		} else if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.SAVE_CACHE")) {
			String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
			//if filename not given, then assume current file
			if ((path == null || path.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				path = currentFileName;
			}
			// Without ONLY_IF_CHANGED the save always runs, even when nothing changed.
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(path); //async
			}
		} else if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.LOAD_CACHE")) {
			String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
			//if filename not given, then assume current file
			if ((path == null || path.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				path = currentFileName;
			}
			loadCache(path);
		} else if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.SET_ITEM")) {
			// nothing to do...
		} else if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.OVERWRITE", false);
			boolean start_playing = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY", false);
			// Null when the extra is absent, in which case startDownload leaves AUTOPLAY_INTENT
			// off the downloader intent.
			PendingIntent onSuccessPendingIntent =
					intent.getParcelableExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, start_playing, onSuccessPendingIntent);
		} else if (action.equals("com.ixlerel.dev500880.app698951.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
			// The boolean result is not reported back to the sender.
			deleteCache(url);
		}
		return START_NOT_STICKY;
	}

    /**
     * Handles downloader replies. A reply is applied to the active map when it is tagged with
     * currentFileName, or when the active map already marks the URL as downloaded. Separately, a
     * DOWNLOADED reply for another cache file is handed to AudioCacheUpdater so that file's map
     * can be updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            final boolean currentFile = (audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName));

            if ("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean proceed = currentFile;
                    if (!proceed && cacheMap.isDownloaded(fromUri)) {
                        proceed = true;
                    }
                    if (proceed) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH");

                        // Marking the URL pending here as well means a later startDownload for it
                        // returns early, and the final reply treats it as counted.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                        addPendingUrl(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean proceed = currentFile;
                    if (!proceed && cacheMap.isDownloaded(fromUri)) {
                        proceed = true;
                    }
                    if (proceed) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH");

                        // The state change fires cacheStatusListener, which broadcasts
                        // STATUS_CHANGE and marks the cache as unsaved.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // The callback fires only when AUTOPLAY is true and a pending intent came
                        // with the reply. A cancelled pending intent is ignored.
                        boolean start_playing = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY", false);
                        if (start_playing) {
                            PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // too bad!
                                }
                            }
                        }

                        // Computed before the URL is removed below, because isPending would return
                        // false afterwards.
                        boolean countedDownload = currentFile || isPending(fromUri);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the cache is saved if it changed,
                        // and stopForeground(true) leaves the foreground and removes the
                        // notification.
                        if (countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every DOWNLOADED reply not tagged with the current file, even when
                    // the block above already applied it through the isDownloaded check. Example:
                    // a download started while "a" was current finishes after switching to "b", so
                    // the updater records it in "a".
                    if (!currentFile) {
                        //only for a file that is not the current one
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            //have to update that cache
                            //have to do this in another class
                            Intent svc = new Intent(
                                    "com.ixlerel.dev500880.app698951.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The lines below then set the updater's own
                                // keys.
                                svc.putExtras(intent.getExtras());
                            }
                            //but also have to add our stuff
                            svc.putExtra("com.ixlerel.dev500880.app698951.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            svc.putExtra("com.ixlerel.dev500880.app698951.extra.KEY", fromUri);
                            svc.putExtra("com.ixlerel.dev500880.app698951.extra.PATH", toPath);
                            // Started as a foreground service, like the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean proceed = currentFile;
                    if (!proceed && cacheMap.isDownloaded(fromUri)) {
                        proceed = true;
                    }
                    if (proceed) {
                        // Both values default to 0 when absent and are cast to int for the
                        // notification. Example: 3,000,000 of 6,000,000 bytes gives a half-full
                        // bar.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app698951.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app698951.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = getBaseName(toPath);
                        }
                        // Only the builder's text and progress change, and each update reuses the
                        // id that startForeground used.
                        Notification styleNotification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // we need to specify the same ID that we've posted before
                        notificationManager.notify(R.id.audio_download_notification, styleNotification);
                    }
                }
            }

            // A cancellation sets the item to CANCELLED. The counter is lowered only when the
            // reply is for the current file or the URL is pending, which mirrors the
            // countedDownload rule for finished downloads.
            if ("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean proceed = currentFile;
                    if (!proceed && cacheMap.isDownloaded(fromUri)) {
                        proceed = true;
                    }
                    if (proceed) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        if (currentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A failure sets the item to ERROR and broadcasts the downloader's message when one is
            // present, otherwise a bare error. The counter follows the same rule as cancellation.
            if ("com.ixlerel.dev500880.app698951.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean proceed = currentFile;
                    if (!proceed && cacheMap.isDownloaded(fromUri)) {
                        proceed = true;
                    }
                    if (proceed) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        if (currentFile || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only when their path equals savingFileName. Each of the three outcomes
     * clears savingFileName, which lets a new save of that path start, and then loads a queued
     * file if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // A change made while the save ran may be missing from the file, so it
                    // stays unsaved: the save counts from when it started.
                    lastSaveTime = saveStartTime;

                    // Tells listeners the save finished. Only this outcome advances lastSaveTime.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev500880.app698951.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.ixlerel.dev500880.app698951.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges keeps
                    // reporting the earlier changes.
                    broadcastCancelled(path);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // A failed save likewise leaves lastSaveTime unchanged.
                    broadcastError();

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies, which come either from plain loads started by loadCache or from
     * merge requests started by requestLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // Set only on loads started by requestLoad. Those are merged into the active
                    // map, and their source file is consumed.
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(path)) {
                            // Marks the merged entries as unsaved so the next save writes them
                            // under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    } else {
                        // A plain load is applied only if its path is still the current file. A
                        // load for a file already switched away from is not adopted.
                        if (path.equals(currentFileName)) {
                            // Merging is requested, but it happens only if the registered map
                            // differs from the active one.
                            selectFile(path, true);
                            if (path.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Treats the loaded map as changed, so a later saveIfChanged writes it
                            // back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);

                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                if (path != null && path.equals(loadingFileName)) {
                    broadcastCancelled(path);

                    loadingFileName = "";
                }
            }

            // For a merge, the missing file is flagged so requestLoad stops asking for it. For a
            // plain load of the pending path, an error is broadcast and the pending load is
            // cleared.
            if ("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String toPath = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, toPath);
                } else {
                    if (toPath != null && toPath.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            // Merge failures are dropped without setting the not-found flag, so requestLoad may
            // try that path again. Plain-load failures are handled the same way as a missing file.
            if ("com.ixlerel.dev500880.app698951.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // ignore it
                } else {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies about downloads recorded into another cache file. SAVED fires the
     * autoplay callback if one was passed along and broadcasts DOWNLOADED. CANCELLED and ERROR
     * only do the pending bookkeeping. In each case the counter is lowered only when the key is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.PATH");

                    boolean start_playing = intent.getBooleanExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY", false);
                    if (start_playing) {
                        PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev500880.app698951.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // too bad!
                            }
                        }
                    }

                    // A key not pending here was never counted, so only the DOWNLOADED broadcast
                    // is sent.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Nothing is broadcast for an updater cancellation. Only a pending key
                    // releases its share of activeDownloads.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixlerel.dev500880.app698951.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev500880.app698951.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Updater errors are handled the same way as cancellations, with no error
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
