/*
 * Loads one audio cache index on a background worker thread. onHandleIntent resolves the FILENAME
 * extra against the app's files folder, and read turns the file's bytes into JSON and then into an
 * AudioCacheMap. A loaded map is handed to AudioCacheService before the outcome is broadcast
 * locally. AudioCacheUpdater also calls read directly and relies on its null result for a missing
 * file.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache index file (JSON, in the app's files) into an AudioCacheMap, registers the
 * map with AudioCacheService under the file name and answers LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME");
		String action;
		try {
			AudioCacheMap map = read(new File(getFilesDir(), fileName));
			if (map == null) {
				action = "com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} else {
				// The map is registered before the broadcast is built, so it is already handed
				// over by the time any receiver hears LOADED.
				AudioCacheService.register(fileName, map);
				action = "com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (IOException | JSONException | IllegalArgumentException e) {
			action = "com.cynelia.lagucampursarimp3offline.AudioCacheLoader.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.cynelia.lagucampursarimp3offline.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed through, as false when the request lacks it; this
		// service does nothing else with it.
		result.putExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Returns the map the index file holds, or null when there is no such file.
	 */
	static AudioCacheMap read(File file) throws IOException, JSONException {
		if (!file.exists()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// Reads until read returns -1 at the end of the file. Chunks are kept as raw bytes, so
			// a multi-byte UTF-8 character split across two chunks still decodes whole when the
			// buffer becomes a string below.
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
	}
}
