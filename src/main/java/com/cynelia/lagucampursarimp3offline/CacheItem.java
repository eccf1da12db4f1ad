/*
 * A plain mutable record whose public fields the cache code reads and writes directly. empty()
 * returns the defaults for a URL without a record: state NONE, not cached, an empty file name, and
 * zero progress and position.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * The audio cache's record of one track URL: its state, whether its file is complete, the name
 * of its file in the cache folder, the download progress and the saved playback position.
 */
public class CacheItem {
	/**
	 * Download and playback states a track's record goes through.
	 */
	public enum State {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public State state = State.NONE;
	public boolean cached; // the file holds the whole track
	public String fileName = ""; // file name inside the cache folder
	public int progress; // download progress, in percent
	public int position; // saved playback position, in milliseconds

	/**
	 * A fresh record for a URL the cache does not track.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
