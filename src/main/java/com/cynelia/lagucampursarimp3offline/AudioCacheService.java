/*
 * Keeps a per-file map of cached audio downloads and coordinates separate helper services that
 * download files and save, load and update cache files, talking to them through in-process local
 * broadcasts. Commands arrive as start intents in onStartCommand or as direct calls through the
 * binder. Downloads go to FileDownloader, and its broadcasts change item states on the current
 * AudioCacheMap, which are rebroadcast as AudioCache broadcasts and passed to an external
 * listener. A static registry maps cache file names to in-memory maps so switching files can reuse
 * them. A counter of active downloads keeps the service in the foreground and, on reaching zero,
 * triggers a save of unsaved changes.
 */
package com.cynelia.lagucampursarimp3offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by action intents, and as a bound service whose
 * ServiceBinder exposes methods such as startDownload, setCurrent and prefetch to direct callers.
 */
public class AudioCacheService extends Service implements PlaybackTask {
	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update only changes
	 * the content text and progress bar of the same builder.
	 */
	private NotificationCompat.Builder m_notificationBuilder; // service notifications

	/**
	 * Empty until switchTo assigns a name; SAVE_CACHE and LOAD_CACHE fall back to it, and every
	 * download is tagged with it so replies can be matched to this cache.
	 */
	private String m_currentFileName = ""; // currently loaded audio cache file
	/**
	 * Stamped by the status callback on every item change and after a load; hasChanged compares it
	 * with m_lastSaveTime.
	 */
	private long m_lastChangeTime; // last time changes were made, in milliseconds
	/**
	 * Only updated when the saver reports SAVED for the file in m_savingFileName, so a cancelled
	 * or failed save leaves the cache counted as changed.
	 */
	private long m_lastSaveTime; // last time changes were saved, in milliseconds
	/**
	 * Empty when no save is in flight; startSaver refuses a second save of the same name while it
	 * is set, and saver replies for other names are ignored.
	 */
	private String m_savingFileName; // name of audio cache file being saved
	/**
	 * Empty when no load is in flight; loadCache refuses to restart a load of this name, and
	 * CANCELLED, FILE_NOT_FOUND and ERROR replies are only acted on for this name.
	 */
	private String m_loadingFileName; // name of audio cache file being loaded
	/**
	 * Name of a cache file whose load waits for the running save to end; the saver receiver loads
	 * it after SAVED, CANCELLED or ERROR and then clears it.
	 */
	private String m_pendingFileName = "";
	/**
	 * Static, so it is shared by every instance of the service in the process; register creates it
	 * lazily and it stays null until the first registration.
	 */
	private static Map<String, AudioCacheMap> m_cacheMaps; // all loaded audio cache files
	/**
	 * URLs whose completion must lower m_activeDownloads; created on first use and reset to null
	 * once it empties, which isDownloading treats as empty.
	 */
	private Set<String> m_downloadingSet; // set of downloading files
	/**
	 * Raised by each startDownload call that is not already in progress and lowered by
	 * finishDownload, which never lets it go below zero.
	 */
	private int m_activeDownloads; // number of downloads active at one time
	private FileDownloaderReceiver m_downloaderReceiver; // broadcast receiver
	private AudioCacheSaverReceiver m_saverReceiver; // broadcast receiver
	private AudioCacheLoaderReceiver m_loaderReceiver; // broadcast receiver
	private AudioCacheUpdaterReceiver m_updaterReceiver; // broadcast receiver
	LocalBroadcastManager m_localBroadcastManager;
	private NotificationManager m_notificationManager;
	private StatusListener m_externalListener; // external callback listener

	/**
	 * Writes the flag "notfound_" plus the file name into this service's private preferences;
	 * prefetch reads the same key and skips flagged files, so a merged or missing cache file is
	 * not requested again. Null or empty names are ignored, and apply writes the change in the
	 * background.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Given to every AudioCacheMap this service uses, so a deletion the map performs becomes a
	 * DELETED broadcast or, on failure, an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener m_deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			} else {
				String message = getString(R.string.unable_to_delete_file, filePath);
				broadcastError(key, message);
			}
		}
	};

	/**
	 * m_deleteCallback is declared above this field, so it is already set when this initializer
	 * runs; putting it below would hand the map a null listener.
	 */
	AudioCacheMap m_cacheMap = new AudioCacheMap(m_deleteCallback); // current audio cache file in use

	/**
	 * Attached as the status listener of whichever map is current, so every item state change both
	 * marks the cache dirty and is announced to broadcast receivers.
	 */
	private StatusListener m_statusCallback = new StatusListener() {
		@Override
		public void onStatusChange(String key, CacheItem.State status) {
			// This timestamp is what makes hasChanged true, so the next saveIfChanged writes the
			// cache file.
			m_lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.STATUS", status.name());
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILE", key);
			m_localBroadcastManager.sendBroadcast(intent);
			if (m_externalListener != null) {
				m_externalListener.onStatusChange(key, status);
			}
		}
	};

	/**
	 * Adds or replaces the map stored under key, and a null map removes the entry instead; a null
	 * or empty key is ignored, so register("a", null) only drops "a" if present.
	 */
	public static void register(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (m_cacheMaps == null) {
				m_cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (m_cacheMaps != null) {
				if (map != null) {
					m_cacheMaps.put(key, map);
				} else {
					m_cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, for an unregistered key, and before any call to
	 * register has created the registry.
	 */
	public static AudioCacheMap lookup(String key) {
		AudioCacheMap map = null;
		if (key != null && key.length() > 0) {
			if (m_cacheMaps != null) {
				map = m_cacheMaps.get(key);
			}
		}
		return map;
	}

@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance, through which clients call
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

@Override
	public void onCreate() {
		super.onCreate();
		// NetworkStatus and CachePolicy are set up here because startDownload, deleteCache and
		// getCacheFilePath query them later.
		m_localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkStatus.init(this);
		CachePolicy.init(this);
		m_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id must match the one used in getNotificationBuilder; on Android O and
			// later a notification without a created channel is not shown.
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, channelName,
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			m_notificationManager.createNotificationChannel(channel);
		}
		// Create the default cache management object.
		if (m_cacheMap == null || m_cacheMap == AudioCacheMap.EMPTY) {
			m_cacheMap = new AudioCacheMap(m_deleteCallback);
		}
		// Without this listener, item changes in the map would neither be broadcast nor mark the
		// cache as changed.
		m_cacheMap.statusListener = m_statusCallback;
		// Register for FileDownloader broadcasts
		if (m_downloaderReceiver == null) {
			// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
			// this process reach them; each null check keeps a receiver from being registered
			// twice.
			IntentFilter filter = new IntentFilter("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_downloaderReceiver = new FileDownloaderReceiver();
			if (m_downloaderReceiver != null) {
				m_localBroadcastManager.registerReceiver(m_downloaderReceiver, filter);
			}
		}
		// Register for AudioCacheSaver broadcasts
		if (m_saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_saverReceiver = new AudioCacheSaverReceiver();
			if (m_saverReceiver != null) {
				m_localBroadcastManager.registerReceiver(m_saverReceiver, filter);
				// Clears any in-flight save name so the first save request is not refused as a
				// duplicate.
				m_savingFileName = "";
			}
		}
		// Register for AudioCacheLoader broadcasts
		if (m_loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_loaderReceiver = new AudioCacheLoaderReceiver();
			if (m_loaderReceiver != null) {
				m_localBroadcastManager.registerReceiver(m_loaderReceiver, filter);
				m_loadingFileName = "";
			}
		}
		// Register for AudioCacheUpdater broadcasts
		if (m_updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_updaterReceiver = new AudioCacheUpdaterReceiver();
			if (m_updaterReceiver != null) {
				m_localBroadcastManager.registerReceiver(m_updaterReceiver, filter);
			}
		}
	}

@Override
	public void onDestroy() {
		// Unregister FileDownloader broadcasts.
		if (m_downloaderReceiver != null) {
			// Each receiver is unregistered and nulled so a later onCreate registers a fresh one.
			m_localBroadcastManager.unregisterReceiver(m_downloaderReceiver);
			m_downloaderReceiver = null;
		}
		// Unregister AudioCacheSaver broadcasts.
		if (m_saverReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_saverReceiver);
			m_saverReceiver = null;
			m_savingFileName = "";
		}
		// Unregister AudioCacheLoader broadcasts.
		if (m_loaderReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_loaderReceiver);
			m_loaderReceiver = null;
			m_loadingFileName = "";
		}
		// Unregister AudioCacheUpdater broadcasts.
		if (m_updaterReceiver != null) {
			m_localBroadcastManager.unregisterReceiver(m_updaterReceiver);
			m_updaterReceiver = null;
		}
		// Save any pending changes.
		saveIfChanged();
		// Unregister all callbacks
		if (m_cacheMap != null) {
			// Detaching the listeners stops the map, which may still be held in the static
			// registry, from calling back into this destroyed service.
			m_cacheMap.statusListener = null;
			m_cacheMap.deleteListener = null;
		}
		m_cacheMap = null;
		super.onDestroy();
	}

@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

@Override
	public boolean onUnbind(Intent intent) {
		// Don't do any special processing here.
		return true;
	}

@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Don't do any special processing on low-memory.
	}

@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; each branch reads its own extras and hands off to one
		// of the helper methods below.
		String action = intent.getAction();
		if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.START")) {
		} else if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to the current cache file; if both are empty,
			// startSaver receives an empty name and starts nothing.
			String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (m_currentFileName != null && m_currentFileName.length() > 0) {
					fileName = m_currentFileName;
				}
			}
			// With ONLY_IF_CHANGED true the save is skipped unless a change is newer than the last
			// save; without the extra it always saves.
			boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged == false || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (m_currentFileName != null && m_currentFileName.length() > 0) {
					fileName = m_currentFileName;
				}
			}
			loadCache(fileName);
		} else if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD")) {
			// The boolean options default to false when absent, and a missing URL makes
			// startDownload release its count and return false.
			String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
			boolean overwriteOption = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.OVERWRITE", false);
			boolean autoplayOption = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT");
			startDownload(url, overwriteOption, autoplayOption, autoplayIntent);
		} else if (action.equals("com.cynelia.lagucampursarimp3offline.AudioCache.action.DELETE")) {
			// The DELETE action carries the URL of the cached item in FROM_URI, which deleteCache
			// uses as the cache key.
			String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
			deleteCache(fileName);
		}
		// START_NOT_STICKY keeps the system from restarting the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	// Private support methods

	final void loadCache(String fileName) {
		// Skips empty names and a second request for the name already loading; the name is
		// recorded before startService so the loader's replies can be matched against it.
		if (fileName != null && fileName.length() > 0 &&
				fileName.equals(m_loadingFileName) == false) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
			m_loadingFileName = fileName;
			startService(intent);
			// A load started for the pending name satisfies the pending request, so it is cleared
			// to keep the saver receiver from loading it again.
			if (fileName.equals(m_pendingFileName)) {
				m_pendingFileName = "";
			}
		}
	}

	/**
	 * Writes the current map under fileName whether or not anything changed; saveIfChanged is the
	 * variant that checks first.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, m_cacheMap);
	}

	/**
	 * Saves under the current file name only while a change is newer than the last completed save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(m_currentFileName, m_cacheMap);
		}
	}

	/**
	 * With no map registered under fileName, a new empty map becomes current, is registered and a
	 * load of that file starts. With a registered map, it is wired to this service's listeners and
	 * made current; when transferData is true the entries of the previous current map are merged
	 * into it first. The current file name is updated in both cases.
	 */
	private void switchTo(String fileName, boolean transferData) {
		AudioCacheMap cacheMap = lookup(fileName);
		if (cacheMap == null) {
			m_cacheMap = new AudioCacheMap(m_deleteCallback);
			m_cacheMap.statusListener = m_statusCallback;
			register(fileName, m_cacheMap);
			loadCache(fileName);
		} else {
			cacheMap.deleteListener = m_deleteCallback;
			cacheMap.statusListener = m_statusCallback;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already the current one.
			if (transferData && m_cacheMap != null && cacheMap != m_cacheMap) {
				cacheMap.mergeFrom(m_cacheMap);
			}
			m_cacheMap = cacheMap;
		}
		m_currentFileName = fileName;
	}

	/**
	 * Applies FileDownloader events to the current map. An event counts as current when it was
	 * tagged with the current cache file name; events tagged for another file are applied only if
	 * the URL is tracked in the current map. A DOWNLOADED event for another file also starts
	 * AudioCacheUpdater so that file records the download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.AUDIO_CACHE_FILENAME");
			// The name comes from the AUDIO_CACHE_FILENAME tag that startDownload and
			// cancelDownload put on their requests.
			boolean isCurrent = (fileName != null && fileName.equals(m_currentFileName));
			if ("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || m_cacheMap.isTracked(url))) {
					String filePath = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH");
					// The status change is broadcast through the status callback, and
					// markDownloading ensures the later completion lowers the active download
					// count.
					m_cacheMap.setStatus(url, CacheItem.State.DOWNLOADING);
					markDownloading(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH", filePath);
					m_localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent || m_cacheMap.isTracked(url)) {
						String filePath = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH");
						// Marks the item complete before switching its state, so listeners
						// reacting to DOWNLOADED see a finished item.
						m_cacheMap.setComplete(url, true);
						m_cacheMap.setStatus(url, CacheItem.State.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent
									.getParcelableExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent throws CanceledException, which is
									// ignored so the completion steps below still run.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before removeDownloading, because removing the URL first would
						// make isDownloading false and the count would not be released; a
						// current-file download or a URL still in the set gives true.
						boolean deduct = (isCurrent || isDownloading(url));
						removeDownloading(url);
						broadcastDownloaded(url, filePath);
						if (deduct) {
							finishDownload();
						}
					}
					// For a download tagged with another cache file, the updater is started even
					// when the URL is not tracked here, so that file still learns about the
					// download.
					if (isCurrent == false) {
						String destinationPath = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH");
						startUpdater(fileName, url, destinationPath, intent);
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || m_cacheMap.isTracked(url))) {
					// The int casts keep only the low 32 bits, so the progress bar is correct only
					// while the byte counts fit in an int.
					long progress = intent.getLongExtra("com.cynelia.lagucampursarimp3offline.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.cynelia.lagucampursarimp3offline.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH");
					String downloadFileName = "";
					if (filePath != null) {
						// Only the last path segment is shown, so a path like
						// "/data/files/song.tmp" appears as "song.tmp".
						downloadFileName = extractFileName(filePath);
					}
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setContentText(downloadFileName)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so each update replaces the foreground
					// notification instead of adding another.
					m_notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || m_cacheMap.isTracked(url))) {
					m_cacheMap.setStatus(url, CacheItem.State.CANCELLED);
					if (isCurrent || isDownloading(url)) {
						removeDownloading(url);
						finishDownload();
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || m_cacheMap.isTracked(url))) {
					m_cacheMap.setStatus(url, CacheItem.State.ERROR);
					String error = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE");
					// Without a message, the generic error broadcast with an empty FILE extra is
					// sent; otherwise the message and URL are included.
					if (error == null || error.length() == 0) {
						broadcastError();
					} else {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILE", url);
						m_localBroadcastManager.sendBroadcast(errorIntent);
					}
					// The count is released only for downloads this service counted, matching the
					// deduct check in the DOWNLOADED branch.
					if (isCurrent || isDownloading(url)) {
						removeDownloading(url);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Starts AudioCacheUpdater only when the cache file name, URL and destination path are all
	 * non-empty. All extras of the downloader broadcast are copied first, so options such as
	 * AUTOPLAY and AUTOPLAY_INTENT travel with the request, and the three explicit extras are
	 * written afterwards so they win over copied values.
	 */
	private void startUpdater(String fileName, String url, String destinationFileName, Intent source) {
		if (fileName != null && fileName.length() > 0 &&
				url != null && url.length() > 0 &&
				destinationFileName != null && destinationFileName.length() > 0) {
			Intent intent = new Intent("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (source != null) {
				intent.putExtras(source.getExtras());
			}
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUDIO_CACHE_FILENAME", fileName);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.KEY", url);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PATH", destinationFileName);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Acts only on replies whose FILENAME equals the save in flight. Every outcome clears the
	 * in-flight name and then starts any pending load, so a load that waited for the save always
	 * proceeds; only SAVED records the save time, so after a cancel or error the cache still
	 * counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(m_savingFileName)) {
					// Setting the save time makes hasChanged false until the next item change.
					m_lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
					m_localBroadcastManager.sendBroadcast(savedIntent);
					m_savingFileName = "";
					if (m_pendingFileName != null && m_pendingFileName.length() > 0) {
						loadCache(m_pendingFileName);
						m_pendingFileName = "";
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(m_savingFileName)) {
					broadcastCancelled(fileName);
					m_savingFileName = "";
					if (m_pendingFileName != null && m_pendingFileName.length() > 0) {
						loadCache(m_pendingFileName);
						m_pendingFileName = "";
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(m_savingFileName)) {
					broadcastError();
					m_savingFileName = "";
					if (m_pendingFileName != null && m_pendingFileName.length() > 0) {
						loadCache(m_pendingFileName);
						m_pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE marks replies to prefetch requests. For those, LOADED merges the loaded map
	 * through mergeCache, FILE_NOT_FOUND flags the file so prefetch skips it, and ERROR is
	 * ignored. For ordinary loads, LOADED is applied only if the file is still current, and the
	 * other replies only if they match the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean destroyOnLoad = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE", false);
					if (destroyOnLoad) {
						if (mergeCache(fileName)) {
							m_lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// If the current file changed while this load ran, the result is not
						// applied and the in-flight load name stays set.
						if (fileName.equals(m_currentFileName)) {
							// Transferring data merges entries gathered while the file was loading
							// into the loaded map before it becomes current.
							switchTo(fileName, true);
							if (fileName.equals(m_pendingFileName)) {
								m_pendingFileName = "";
							}
							m_lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							m_loadingFileName = "";
						}
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				if (fileName != null && fileName.equals(m_loadingFileName)) {
					broadcastCancelled(fileName);
					m_loadingFileName = "";
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				boolean destroyOnLoad = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE", false);
				if (destroyOnLoad) {
					// Flags the file so later prefetch calls skip it; no error is broadcast for
					// prefetch loads.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(m_loadingFileName)) {
					broadcastError();
					m_loadingFileName = "";
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
				boolean destroyOnLoad = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE", false);
				if (!destroyOnLoad) {
					if (fileName != null && fileName.equals(m_loadingFileName)) {
						broadcastError();
						m_loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded in another cache file. SAVED
	 * fires any autoplay intent and announces the download; every outcome releases the active
	 * download count if the URL is still in the downloading set.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.KEY");
				if (url != null && url.length() > 0) {
					String filePath = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent
								.getParcelableExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The URL may already have been removed by the FileDownloader receiver, in
					// which case only the broadcast is sent and the count is not lowered a second
					// time.
					if (isDownloading(url)) {
						removeDownloading(url);
						broadcastDownloaded(url, filePath);
						finishDownload();
					} else {
						broadcastDownloaded(url, filePath);
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isDownloading(url)) {
						removeDownloading(url);
						finishDownload();
					}
				}
			}
			if ("com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.KEY");
				if (url != null && url.length() > 0) {
					if (isDownloading(url)) {
						removeDownloading(url);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Compares the two timestamps; for example a change at 2000 ms and a save at 1500 ms gives
	 * true, while both at their initial 0 gives false.
	 */
	private boolean hasChanged() {
		return m_lastChangeTime > m_lastSaveTime;
	}

	/**
	 * Needs a non-empty name, a map, and no save of the same name already running. The map is
	 * registered under the name before the saver starts, so lookup returns it under that name, and
	 * the name is recorded so the saver's reply can be matched.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 &&
				cacheMap != null && fileName.equals(m_savingFileName) == false) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			register(fileName, cacheMap);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
			m_savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Folds a prefetched cache file into the current one. For a name other than the current file
	 * whose map is registered, the current map's entries are merged into the loaded map, which
	 * becomes current and is registered under the current file name. The prefetched file is then
	 * deleted from disk, flagged as not found and removed from the registry. For example, with
	 * current "a" and prefetched "b", b's map absorbs a's entries and is kept as "a". Returns true
	 * only when that merge happened.
	 */
	private boolean mergeCache(String fileName) {
		boolean result = false;
		if (fileName != null && fileName.length() > 0 &&
				fileName.equals(m_currentFileName) == false) {
			AudioCacheMap loadedMap = lookup(fileName);
			if (loadedMap != null) {
				if (loadedMap != null) {
					loadedMap.deleteListener = m_deleteCallback;
					loadedMap.statusListener = m_statusCallback;
					if (loadedMap != m_cacheMap && m_cacheMap != null) {
						loadedMap.mergeFrom(m_cacheMap);
					}
					m_cacheMap = loadedMap;
					register(m_currentFileName, m_cacheMap);
				}
				// Delete the merged cache file.
				File file = getFileStreamPath(fileName);
				final String filePath = file.getAbsolutePath();
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
						}
					});
					// The deletion runs as a background task and its result is ignored; the
					// not-found flag below keeps the file from being prefetched again either way.
					task.execute(filePath);
				}
				// Mark the audio cache file so it won't be loaded again.
				markNotFound(this, fileName);
				// Remove the cache file from the list of memory-loaded caches.
				if (fileName != null && fileName.length() > 0) {
					if (m_cacheMaps != null) {
						m_cacheMaps.remove(fileName);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Created lazily on the "audio_cache" channel made in onCreate; ongoing and alert-once, so
	 * repeated progress updates neither re-alert nor let the user dismiss the notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (m_notificationBuilder == null) {
			m_notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return m_notificationBuilder;
	}

	/**
	 * Shorthand for startDownload with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already downloading, is served from an existing cached file, or
	 * a download was started, and false otherwise. After the early return, the active count is
	 * always raised; the cache-hit and failure paths release it through finishDownload, while a
	 * started download keeps it until its completion event.
	 */
	public final boolean startDownload(String url, boolean overwriteOption, boolean autoplayOption,
								 PendingIntent autoplayIntent) {
		// Already being downloaded.
		if (isDownloading(url)) {
			return true;
		}
		// Set the notification.
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("")
				.build();
		// Mark the service as an active downloader and display its notification.
		m_activeDownloads++;
		// The service enters the foreground before any checks, so even a cache hit briefly shows
		// the notification until finishDownload removes it.
		startForeground(R.id.audio_download_notification, notification);
		// Proceed only if there is a cache and if the URL is non-empty.
		if (m_cacheMap != null && url != null && url.length() > 0) {
			// Determine whether the URL is already cached.
			if (!overwriteOption && m_cacheMap.isCached(url)) {
				String filePath = m_cacheMap.getPath(url);
				// A cached entry counts only if its file still exists; otherwise the request falls
				// through and the URL is downloaded again.
				if (new File(filePath).exists()) {
					m_cacheMap.setStatus(url, CacheItem.State.READY);
					Intent cachedIntent = new Intent();
					cachedIntent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
					cachedIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH", filePath);
					m_localBroadcastManager.sendBroadcast(cachedIntent);
					finishDownload();
					return true;
				}
			}
			// Download the file if network is available.
			if (NetworkStatus.isOnline()) {
				// Track the download state of the URL.
				m_cacheMap.setStatus(url, CacheItem.State.QUEUED);
				// Start the download.
				File cacheFolder = new File(m_cacheMap.getDirectory());
				cacheFolder.mkdirs();
				// A fresh temporary path is stored on the item first, so the TO_PATH extra below
				// reads that same path back from the map.
				String tempFilePath = m_cacheMap.newTempPath(url);
				m_cacheMap.setPath(url, tempFilePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH", m_cacheMap.getPath(url));
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", autoplayOption);
				// Tags the request with the current cache file so the receiver can tell whether
				// the reply belongs to the current cache.
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUDIO_CACHE_FILENAME", m_currentFileName);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false; overwriteOption only decides whether
				// the cache check above is skipped.
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				// Responses with an HTML content type are listed as unacceptable for this audio
				// download.
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.cynelia.lagucampursarimp3offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				// Mark the URL "in the process of being downloaded".
				markDownloading(url);
				return true;
			}
		}
		finishDownload();
		return false;
	}

	/**
	 * Sends a cancel request to FileDownloader only for items still QUEUED or DOWNLOADING; the
	 * resulting CANCELLED broadcast updates the status and releases the active count.
	 */
	public final void cancelDownload(String url) {
		if (m_cacheMap != null && url != null && url.length() > 0) {
			CacheItem.State status = m_cacheMap.getStatus(url);
			if (status == CacheItem.State.QUEUED ||
					status == CacheItem.State.DOWNLOADING) {
				Intent intent = new Intent("com.cynelia.lagucampursarimp3offline.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUDIO_CACHE_FILENAME", m_currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Acts only while online, for a cached URL with a non-empty path. If the file is already
	 * missing the item is reset at once without a broadcast; otherwise it is deleted in the
	 * background and reset and announced only on success. Returns true once the preconditions
	 * hold, before the deletion has finished.
	 */
	public final boolean deleteCache(final String url) {
		boolean result = false;
		if (m_cacheMap != null && url != null && url.length() > 0 &&
				NetworkStatus.isOnline() && m_cacheMap.isCached(url)) {
			final String filePath = m_cacheMap.getPath(url);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists() == false) {
					m_cacheMap.setComplete(url, false);
					m_cacheMap.setStatus(url, CacheItem.State.READY);
				} else {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								m_cacheMap.setComplete(url, false);
								m_cacheMap.setStatus(url, CacheItem.State.READY);
								broadcastDeleted(url, filePath);
							} else {
								String message = getString(R.string.unable_to_delete_file, filePath);
								broadcastError(url, message);
							}
						}
					});
					task.execute(filePath);
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Does nothing for the current key. When no file is current yet, entries in the unnamed map
	 * are moved into the target cache. Otherwise the current map is registered and saved under its
	 * own name and the switch happens without transfer; with no map at all it switches directly. A
	 * null key throws NullPointerException on the length check.
	 */
	public final void setCurrent(String key) {
		if (key.length() > 0) {
			if (m_cacheMap != null) {
				if (key.equals(m_currentFileName)) {
					return;
				}
				if (m_currentFileName == null || m_currentFileName.length() <= 0) {
					switchTo(key, true);
					return;
				}
				register(m_currentFileName, m_cacheMap);
				saveCache(m_currentFileName);
			}
			switchTo(key, false);
		}
	}

	/**
	 * Requests a load with MERGE_AND_DELETE for a file that is neither current nor flagged as not
	 * found; the loader receiver then merges it into the current cache and deletes it.
	 */
	public final void prefetch(String fileName) {
		if (fileName.length() > 0) {
			boolean invalid = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					invalid = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!invalid && !fileName.equals(m_currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
				intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Falls back to CacheItem.empty() when no map is set, so callers always get an item object.
	 */
	public final CacheItem getItem(String key) {
		if (m_cacheMap != null) {
			return m_cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final void setProgress(String url, int percent) {
		if (m_cacheMap != null) {
			m_cacheMap.setProgress(url, percent);
		}
	}

	public final void setStatus(String url, CacheItem.State status) {
		if (m_cacheMap != null) {
			m_cacheMap.setStatus(url, status);
		}
	}

	public final void setComplete(String url, boolean success) {
		if (m_cacheMap != null) {
			m_cacheMap.setComplete(url, success);
		}
	}

	public final boolean isTracked(String url) {
		if (m_cacheMap != null) {
			return m_cacheMap.isTracked(url);
		}
		return false;
	}

	public final boolean isCached(String url) {
		if (m_cacheMap != null) {
			return m_cacheMap.isCached(url);
		}
		return false;
	}

	/**
	 * Returns an empty string instead of a path when no map is set.
	 */
	public final String getCachePath(String url) {
		if (m_cacheMap != null) {
			return m_cacheMap.getPath(url);
		}
		return "";
	}

	/**
	 * The full path of a CacheItem's fileName in the cache folder.
	 */
	public final String getCacheFilePath(String fileName) {
		// Joins the name onto CachePolicy's cache directory, so a directory "/files/cache" and
		// "a.mp3" give "/files/cache/a.mp3".
		return new File(CachePolicy.getCacheDirectory(), fileName).getPath();
	}

	public final void setPlaybackPosition(String url, int position) {
		if (m_cacheMap != null) {
			m_cacheMap.setPlaybackPosition(url, position);
		}
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
		m_localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH", filePath);
		m_localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", url);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH", filePath);
		m_localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
		m_localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error with an empty FILE extra and no message, used when no specific URL or message
	 * is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILE", "");
		m_localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String url, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.lagucampursarimp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILE", url);
		m_localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lowers the active count; once it reaches zero it is clamped at zero, pending changes are
	 * saved and the foreground notification is removed. With two downloads running, the first
	 * completion leaves one and keeps the notification, and the second saves and stops.
	 */
	private void finishDownload() {
		m_activeDownloads--;
		if (m_activeDownloads <= 0) {
			m_activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Null-safe for both the set and the URL, so a null URL is never counted as downloading.
	 */
	final boolean isDownloading(String url) {
		return (m_downloadingSet != null &&
				url != null && m_downloadingSet.contains(url));
	}

	private void markDownloading(String url) {
		if (m_downloadingSet == null) {
			// The small ArraySet suits the few URLs that download at one time.
			m_downloadingSet = new android.support.v4.util.ArraySet<String>();
		}
		m_downloadingSet.add(url);
	}

	/**
	 * Dropping the set once it is empty matches isDownloading, which treats a null set as empty.
	 */
	private void removeDownloading(String url) {
		if (m_downloadingSet != null) {
			m_downloadingSet.remove(url);
			if (m_downloadingSet.isEmpty()) {
				m_downloadingSet = null;
			}
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' only when no '/' appears;
	 * "C:\\music\\b.mp3" gives "b.mp3", a name with no separator comes back whole, and null gives
	 * "".
	 */
	private static String extractFileName(String filePath) {
		if (filePath == null) {
			return "";
		}
		String fileName = filePath;
		int pos = filePath.lastIndexOf('/');
		if (pos < 0) {
			pos = filePath.lastIndexOf('\\');
		}
		if (pos >= 0) {
			fileName = fileName.substring(pos + 1);
		}
		return fileName;
	}
}
