/*
 * Updates an index that may not be loaded. It prefers the map AudioCacheService has registered
 * under AUDIO_CACHE_FILENAME, falls back to reading the file with AudioCacheLoader.read, and
 * starts a fresh map when neither exists. The three setters then run on that map in order, and
 * AudioCacheSaver.write replaces the file.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in an audio cache index other than the current one: the record
 * KEY of the index AUDIO_CACHE_FILENAME gets the file PATH, complete and DOWNLOADED, and the
 * index is written back. A map registered under that name is updated in place, else the file is
 * read. Answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.KEY");
		String path = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.PATH");
		String action = "com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.SAVED";
		try {
			File file = new File(getFilesDir(), fileName);
			AudioCacheMap map = AudioCacheService.lookup(fileName);
			if (map == null) {
				// read returns null only for a missing file; a damaged file throws and gives ERROR
				// instead of being overwritten.
				map = AudioCacheLoader.read(file);
			}
			if (map == null) {
				map = new AudioCacheMap(null);
			}
			// setPath resets cached to false, so setComplete must come after it. A different old
			// file is deleted in the background.
			map.setPath(key, path);
			map.setComplete(key, true);
			map.setStatus(key, CacheItem.State.DOWNLOADED);
			AudioCacheSaver.write(file, map);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			action = "com.cynelia.lagucampursarimp3offline.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied back, so the receiver can act on AUTOPLAY and
		// AUTOPLAY_INTENT without keeping the request.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
