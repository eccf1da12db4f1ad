/*
 * execute passes the paths to doInBackground, which tries every file even after one fails.
 * onPostExecute then hands the combined result to the callback on the main thread, if a callback
 * was given.
 */
package com.cynelia.lagucampursarimp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to its callback on the main thread. The
 * result is true only when every given file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Receives the result of the delete.
	 */
	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback m_callback;

	public FileDeleteTask(Callback callback) {
		m_callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... filePaths) {
		boolean success = true;
		for (String filePath : filePaths) {
			// A path that no longer exists also counts as a failure, since delete returns false
			// for it.
			if (!new File(filePath).delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (m_callback != null) {
			m_callback.onResult(success);
		}
	}
}
