/*
 * Saves one registered index on a background worker thread. onHandleIntent looks the map up by
 * FILENAME, write serializes it through AudioCacheMap.toJson into a ".tmp" sibling and renames
 * that over the index, and the outcome is broadcast locally. AudioCacheUpdater shares write and
 * buildNotification, since it also calls startForeground in onCreate.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that index file in
 * the app's files and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Calling startForeground in onCreate puts the service in the foreground once, before any
		// request is handled.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.lookup(fileName);
		// ERROR is the default, so an unregistered FILENAME and a failed write give the same
		// answer.
		String action = "com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				write(new File(getFilesDir(), fileName), map);
				action = "com.cynelia.lagucampursarimp3offline.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Writes the map to a temporary file first, so a failed write leaves the old index whole.
	 */
	static void write(File file, AudioCacheMap map) throws IOException, JSONException {
		File temp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			// The bytes are UTF-8, which matches how AudioCacheLoader decodes the file.
			out.write(map.toJson().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// renameTo reports failure by returning false rather than throwing. The temp file is then
		// removed so that no stale ".tmp" stays beside the index.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("cannot replace " + file);
		}
	}

	/**
	 * The notification the cache's foreground helper services show while they run.
	 */
	static Notification buildNotification(Context context) {
		// "audio_cache" is the notification channel id. setOngoing keeps the user from swiping the
		// notification away while the service runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
