/*
 * execute with a URL runs doInBackground on a worker thread, which builds an AudioInfo from a
 * MediaMetadataRetriever. onPostExecute hands the result to the listener on the main thread; the
 * result is null when the tags cannot be read.
 */
package com.cynelia.lagucampursarimp3offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL in the background.
 */
public class HttpInfoLoader extends TrackInfoLoader<String, AudioInfo> {
	private final TrackInfoListener listener;

	public HttpInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the form with headers reads a remote URL; the one-argument form takes a path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new AudioInfo(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read this track.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The retriever is released on both paths, including when building the AudioInfo
				// throws.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioInfo info) {
		listener.trackInfoLoaded(info);
	}
}
