/*
 * Holds one reading of a stream server's statistics and song title. The fields are final, so a new
 * reading means a new object. Screens use empty() when they have no reading.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * A SHOUTcast stream's listener statistics and current song, as the stream server's 7.html page
 * reports them. empty() is the one shared instance that stands for "no metadata": the screens
 * compare with it by identity.
 */
public class StreamMetadata {
	/**
	 * Its status is 0, so it reads as offline with no listeners and a bitrate of 0.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream has no source (offline), any other value when it is online. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song now playing; empty when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
