/*
 * Keeps the cache folder in a static field set by init. isCacheStorageAvailable creates the folder
 * on demand and checks that it can be written, and isAutoDownloadAllowed relies on NetworkStatus,
 * which needs its own init.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded tracks are kept and when the cache may be used: the cache folder in the app's
 * files, whether it can be written, and whether queued downloads may start on their own (over
 * Wi-Fi only). init must be called first; AudioCacheService does so when it is created.
 */
public final class CachePolicy {
	private static File s_cacheDirectory;

	private CachePolicy() {
	}

	public static void init(Context context) {
		s_cacheDirectory = new File(context.getApplicationContext().getFilesDir(), "audio_cache");
	}

	public static File getCacheDirectory() {
		return s_cacheDirectory;
	}

	public static boolean isCacheStorageAvailable() {
		// mkdirs runs only when the folder is missing. A failed create, or a folder that exists
		// but cannot be written, returns false.
		return (s_cacheDirectory.isDirectory() || s_cacheDirectory.mkdirs()) && s_cacheDirectory.canWrite();
	}

	public static boolean isAutoDownloadAllowed() {
		return NetworkStatus.isWifiConnected();
	}
}
