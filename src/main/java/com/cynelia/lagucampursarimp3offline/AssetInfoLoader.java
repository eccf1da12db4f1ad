/*
 * Runs MediaMetadataRetriever over an asset's byte range on a background thread and hands the
 * resulting AudioInfo, or null when the read fails, to the listener on the main thread.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset, from the asset's file descriptor, in the
 * background. The descriptor is closed when the read is done.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, AudioInfo> {
	private final TrackInfoListener listener;

	public AssetInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the track's own bytes inside the file the descriptor
			// points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return new AudioInfo(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read this track.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// release and close run on success and on failure alike; an IOException from close
				// is only logged.
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioInfo info) {
		// info is null after a failed read, so the listener must accept null.
		listener.trackInfoLoaded(info);
	}
}
