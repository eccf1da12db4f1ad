/*
 * onStartCommand sees every intent on the main thread before it enters the IntentService queue, so
 * a CANCEL records its URL and time in m_cancelTimes at once. Download requests wait in the queue
 * and run one at a time in onHandleIntent on the worker thread. The worker checks the map before
 * connecting, after each read and after the copy. It compares the cancel time with the request's
 * own TIMESTAMP, so an older cancel does not stop a newer request for the same URL. The finally
 * block deletes the target file whenever the download did not reach DOWNLOADED.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI with an HTTP GET into the file TO_PATH, one request at a time, sending the
 * ACCEPT_HEADER as the Accept header. It answers DOWNLOADING, PROGRESS (PROGRESS_BYTES of
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE); every answer carries the
 * request's extras. A server error or a Content-Type listed in UNACCEPTABLE_MIME_TYPES is an
 * error. The CANCEL action is taken at once, on the main thread: it stops the download of its URL
 * that was requested before the cancel's TIMESTAMP, whether queued or part-way. A download that
 * does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
	/**
	 * Concurrent because it is written on the main thread and read on the worker thread. It holds
	 * only the latest cancel time for each URL.
	 */
	private final Map<String, Long> m_cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.cynelia.lagucampursarimp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A cancel without a TIMESTAMP uses Long.MAX_VALUE, which stops every request for that
			// URL, including ones queued later.
			m_cancelTimes.put(intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI"),
					intent.getLongExtra("com.cynelia.lagucampursarimp3offline.extra.TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.cynelia.lagucampursarimp3offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return; // already taken by onStartCommand
		}
		String url = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.TO_PATH"));
		// A request cancelled while still queued answers CANCELLED without connecting.
		if (isCancelled(intent)) {
			send("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.CANCELLED", intent);
			return;
		}
		HttpURLConnection connection = null;
		boolean complete = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code other than 200 is an error whose message reads, for example, "HTTP 404 Not
			// Found". The finally block still disconnects and removes the file.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				// Example: "text/HTML; charset=utf-8" becomes "text/html", so the list must hold
				// lower-case types without parameters.
				mimeType = mimeType.split(";")[0].trim().toLowerCase();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cynelia.lagucampursarimp3offline.extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType)) {
					sendError(intent, mimeType);
					return;
				}
			}
			send("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADING", intent);
			long total = connection.getContentLength();
			// Progress is reported about every 1 percent: for 5,000,000 bytes the step is 50,000
			// bytes, and for a file under 100 bytes it is 1 byte. With an unknown length (-1), a
			// report goes out every 65,536 bytes.
			long step = total > 0 ? Math.max(total / 100, 1) : 65536;
			long done = 0;
			long reported = 0;
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// The cancel check comes before the write, so a cancelled download stops
					// without writing the chunk it has just read.
					if (isCancelled(intent)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					// done == total forces a final 100 percent report even when the last chunk is
					// shorter than a step.
					if (done - reported >= step || done == total) {
						reported = done;
						Intent progress = new Intent("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.PROGRESS");
						progress.putExtra("com.cynelia.lagucampursarimp3offline.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.cynelia.lagucampursarimp3offline.extra.TOTAL_BYTES", total);
						send(progress, intent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again because the loop ends both on a cancel and at the end of the stream,
			// and only this check tells the two apart.
			if (isCancelled(intent)) {
				send("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.CANCELLED", intent);
			} else {
				complete = true;
				send("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.DOWNLOADED", intent);
			}
		} catch (IOException e) {
			sendError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Every path that did not reach DOWNLOADED, whether an error, a cancel or a non-200
			// answer, removes the partial file, or finds none to remove.
			if (!complete) {
				file.delete();
			}
		}
	}

	private boolean isCancelled(Intent intent) {
		// A request without a TIMESTAMP counts as time 0, so any cancel recorded for its URL stops
		// it.
		Long cancelTime = m_cancelTimes.get(intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI"));
		return cancelTime != null &&
				cancelTime >= intent.getLongExtra("com.cynelia.lagucampursarimp3offline.extra.TIMESTAMP", 0);
	}

	private void sendError(Intent request, String reason) {
		Intent error = new Intent("com.cynelia.lagucampursarimp3offline.FileDownloader.broadcast.ERROR");
		error.putExtra("com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE", getString(R.string.download_failed, reason));
		send(error, request);
	}

	private void send(String action, Intent request) {
		send(new Intent(action), request);
	}

	/**
	 * Sends the answer with the request's extras added to it.
	 */
	private void send(Intent answer, Intent request) {
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// Because the request's extras travel with every answer, a receiver can match the answer
		// to its download by FROM_URI or TO_PATH.
		answer.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
