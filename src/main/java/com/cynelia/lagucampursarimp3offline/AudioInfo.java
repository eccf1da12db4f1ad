/*
 * Takes a snapshot of four tags when it is built. The values never change afterwards, so the
 * retriever is no longer needed once the constructor returns.
 */
package com.cynelia.lagucampursarimp3offline;

import android.media.MediaMetadataRetriever;

/**
 * A file track's title, artist, album and year tags; a tag the track lacks is null.
 */
public class AudioInfo {
	private final String title;
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	AudioInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
