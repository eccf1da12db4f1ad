package com.cynelia.lagucampursarimp3offline;

/**
 * Receives a file track's tags from AssetInfoLoader or HttpInfoLoader on the main thread.
 */
public interface TrackInfoListener {

	/**
	 * @param info the tags read, or null when the track could not be read
	 */
	void trackInfoLoaded(AudioInfo info);
}
