/*
 * execute with the stream URL runs doInBackground on a worker thread, which requests /7.html from
 * the same server, reads the whole body as UTF-8 and parses it. onPostExecute then passes the
 * result to the listener on the main thread. streamUrl is saved in doInBackground so that
 * onBadHtml can name the stream afterwards.
 */
package com.cynelia.lagucampursarimp3offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's metadata in the background from its server's SHOUTcast 7.html page,
 * which sits at the stream URL's scheme, host and port with the path /7.html, e.g.
 * http://radio.example:8000/7.html for http://radio.example:8000/stream. The page body reads
 * current,status,peak,max,unique,bitrate,song title. A page that is not that, or no page, goes to
 * onBadHtml with the stream URL; a failed connection delivers StreamMetadata.empty().
 */
public class NonIcyMetadataFetcher extends TrackInfoLoader<String, StreamMetadata> {

	/**
	 * Receives the result of a fetch on the main thread.
	 */
	public interface Listener {
		void onMetadataLoaded(StreamMetadata metadata);

		/**
		 * @param url the stream URL whose server answered something other than a 7.html page
		 */
		void onBadHtml(String url);
	}

	private final Listener listener;
	private String streamUrl;

	public NonIcyMetadataFetcher(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Reads a 7.html page; null when the page is not one. The song title is everything after the
	 * sixth comma, so it may contain commas itself.
	 */
	static StreamMetadata parse(String html) {
		// Example: "<body>12,1,40,500,30,128,Artist - Song, Live</body>" gives the numbers 12, 1,
		// 40, 500, 30 and 128 in that order, and the title "Artist - Song, Live".
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>");
		// A missing <body> or </body>, or a </body> that comes before <body>, means the text is no
		// 7.html page.
		if (start < 0 || end < start) {
			return null;
		}
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
					Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
					Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		streamUrl = urls[0];
		StringBuilder page = new StringBuilder();
		try {
			URL url = new URL(streamUrl);
			// url.getPort() is -1 when the stream URL names no port, and the new URL then uses the
			// scheme's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(),
					url.getHost(), url.getPort(), "/7.html").openConnection();
			// A SHOUTcast server sends the page to browsers and the audio stream to other clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// The server has no 7.html page, so it is no SHOUTcast server.
					return null;
				}
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					page.append(buffer, 0, count);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A network failure returns empty metadata rather than null, so it is not reported
			// through onBadHtml.
			return StreamMetadata.empty();
		}
		return parse(page.toString());
	}

	/**
	 * A null result means the server answered no 7.html page.
	 */
	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null) {
			listener.onBadHtml(streamUrl);
		} else {
			listener.onMetadataLoaded(metadata);
		}
	}
}
