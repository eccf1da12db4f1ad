/*
 * Tests the Track info item of each screen's context menu and the reading of a 7.html stream
 * status page. Screens runs once per screen class. Its setUp starts a local HTTP server, holds
 * background tasks in a queue, binds the two services, starts the screen and hands it a
 * three-track playlist. Each test then picks a track and drains the queue with runTasks(), so it
 * decides when lookups finish. SevenHtml calls NonIcyMetadataFetcher.parse directly with no
 * screen.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's Track info on each screen, with stream pages served from a server of the
 * test's own on 127.0.0.1, and the rules for reading a 7.html page.
 */
@RunWith(Enclosed.class)
public class TrackInfoTest {

	/** Track info on the four screens; background tasks run when runTasks() says so. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class Screens {
		private static final String PACKAGE = "com.cynelia.lagucampursarimp3offline.";
		/**
		 * Positions in the playlist built in setUp: an asset that exists, a live stream on the
		 * local server, and an asset that does not exist.
		 */
		private static final int ASSET = 0, STREAM = 1, MISSING = 2;

		/**
		 * Each row is a screen class name, loaded from PACKAGE in setUp; {0} labels each run by
		 * that name.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Arrays.asList(new Object[][] { { "Audio548525" }, { "Audio548554" },
					{ "Audio548612" }, { "Audio548623" } });
		}

		private final String screen;
		/**
		 * Queue of held background tasks, filled by the executor override and drained in order by
		 * runTasks().
		 */
		private final List<Runnable> tasks = new ArrayList<Runnable>();
		/**
		 * Counts hits on 7.html, so tests can check a page was fetched once (cached) or never
		 * (cancelled).
		 */
		private final AtomicInteger pageRequests = new AtomicInteger();
		/**
		 * Set by the test thread and read on the server's handler thread, hence volatile; a stream
		 * test must set it before its lookup runs.
		 */
		private volatile String page;
		private HttpServer server;
		private Activity activity;
		private ActivityController<? extends Activity> controller;

		public Screens(String screen) {
			this.screen = screen;
		}

		@Before
		public void setUp() throws Exception {
			// Port 0 lets the system pick a free port; streamUrl reads the real one back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Only /7.html is served, while the playlist points at /stream, so a counted request
			// shows the lookup asks for 7.html on the stream's host and port.
			server.createContext("/7.html", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					pageRequests.incrementAndGet();
					byte[] body = page.getBytes("UTF-8");
					// Passing the byte length sends a fixed Content-Length, so the body has to be
					// written in full before close.
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.start();
			// Background tasks wait here until runTasks(), so a cancel can come before they run.
			ShadowPausedAsyncTask.overrideExecutor(new Executor() {
				public void execute(Runnable task) {
					tasks.add(task);
				}
			});

			// The screens bind the playback and cache services, as Android would connect them.
			Application app = RuntimeEnvironment.getApplication();
			// This intent has to match the one the screen binds with, or Robolectric will not hand
			// over this service's binder.
			bind(new Intent("com.cynelia.lagucampursarimp3offline.audio.action.START", null, app, AudioService.class),
					Robolectric.buildService(AudioService.class).create().get());
			bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
			// The parameter becomes a class name here, so every row in screens() must name an
			// Activity subclass in PACKAGE.
			controller = Robolectric.buildActivity(Class.forName(PACKAGE + screen).asSubclass(Activity.class));
			activity = controller.setup().get();
			String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			// The four arrays run in parallel, one entry per track: location, title, description
			// and type.
			Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(
					new String[] { screen + "/track_1.wav", streamUrl, screen + "/missing.wav" },
					new String[] { "Tone", "Radio", "Gone" },
					new String[] { "A tone", "A radio", "" },
					new String[] { "FILE", "LIVE_STREAM", "FILE" }).build();
			// As the screen's playlist manager hands over a loaded playlist.
			Method set = Class.forName(PACKAGE + screen + "_PlaylistManager")
					.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			set.setAccessible(true);
			set.invoke(null, playlist);
			// The broadcast tells the screen its playlist is ready, and idle() delivers it before
			// any test starts.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
					PACKAGE + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
			idle();
		}

		/**
		 * Registers the service's binder for this intent, so a later bindService with an equal
		 * intent connects to it.
		 */
		private static void bind(Intent intent, Service service) {
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					intent, intent.getComponent(), service.onBind(intent));
		}

		@After
		public void tearDown() {
			server.stop(0);
			// Clears the descriptor transform and metadata set by fileTrackShowsItsTags, so they
			// do not leak into the next run.
			DataSource.reset();
		}

		private void idle() {
			shadowOf(Looper.getMainLooper()).idle();
		}

		/**
		 * A task may post results to the main looper and queue more tasks. Idling after each one
		 * delivers those results before the next task runs, and the loop ends only when nothing is
		 * left queued.
		 */
		private void runTasks() {
			while (!tasks.isEmpty()) {
				tasks.remove(0).run();
				idle();
			}
		}

		/**
		 * The item id is the track's position in the playlist; group 6 is the group the test gives
		 * the Track info item.
		 */
		private void trackInfo(int index) {
			RoboMenuItem item = new RoboMenuItem(index);
			item.setGroupId(6);
			activity.onContextItemSelected(item);
			idle();
		}

		private Dialog dialog(int id) {
			return shadowOf(activity).getDialogById(id);
		}

		private boolean showing(int id) {
			return dialog(id) != null && dialog(id).isShowing();
		}

		private View view(String idName) {
			// Views are looked up by resource name inside dialog 2; an unknown name makes
			// findViewById return null, and section() then fails on it.
			return dialog(2).findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
		}

		/** The section's text, or null when the section is hidden with its heading and line. */
		private String section(String name) {
			// A section counts as shown only if its heading and line share the text's visibility;
			// the asserts fail when they differ.
			View heading = view(name + "_heading"), line = view(name + "_line");
			TextView text = (TextView) view(name + "_text");
			boolean shown = text.getVisibility() == View.VISIBLE;
			assertEquals(shown, heading.getVisibility() == View.VISIBLE);
			assertEquals(shown, line.getVisibility() == View.VISIBLE);
			return shown ? text.getText().toString() : null;
		}

		private String title() {
			return ((TextView) dialog(2).findViewById(R.id.title_text)).getText().toString();
		}

		/** Recreated, the screen restores the progress dialog before its playlist is loaded again. */
		@Test
		public void progressRestoredBeforeThePlaylistStillLooksTheTrackUp() throws Exception {
			trackInfo(ASSET);
			assertTrue(showing(3));

			// Recreating drops the old dialogs. The lookup task is still queued, so the new screen
			// has to finish it without reloading the playlist.
			activity = controller.recreate().get();
			// Android brings the managed dialog back here; Robolectric leaves that out.
			activity.showDialog(3);
			idle();
			runTasks();
			assertTrue(showing(2));
			// No tags are registered for this run, so the title falls back to the playlist's
			// "Tone".
			assertEquals("Tone", title());
		}

		@Test
		public void fileTrackShowsItsTags() throws Exception {
			// The asset's descriptor is told apart by its offset in the package, as a device decodes it.
			DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
				public String toString(java.io.FileDescriptor descriptor, long offset) {
					return "asset@" + offset;
				}
			});
			AssetFileDescriptor asset = activity.getAssets().openFd(screen + "/track_1.wav");
			DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			asset.close();
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

			trackInfo(ASSET);
			assertTrue(showing(3));
			runTasks();

			assertFalse(showing(3));
			assertTrue(showing(2));
			// The tag title replaces the playlist's "Tone"; album has no tag, so its section is
			// hidden.
			assertEquals("Sine", title());
			assertEquals("Sox", section("artist"));
			assertNull(section("album"));
			assertEquals("2024", section("year"));
			assertNull(section("shoutcast"));
			assertEquals("A tone", section("description"));
		}

		@Test
		public void streamTrackShowsServerStats() {
			// The fields read as 12 current, status 1, 30 peak, 100 max, 9 unique and bitrate 128;
			// the song title after the sixth comma keeps its own comma.
			page = "<html><head></head><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>";

			trackInfo(STREAM);
			runTasks();

			String newLine = System.getProperty("line.separator");
			assertTrue(showing(2));
			// The playlist title, then a blank line, then the song from the page.
			assertEquals("Radio" + newLine + newLine + "Band - Song, Part 2", title());
			// The current-listeners line takes 12 and 9, that is the current and unique counts.
			assertEquals(activity.getString(R.string.metadata_status_online) + newLine
					+ activity.getString(R.string.metadata_current_listeners, 12, 9) + newLine
					+ activity.getString(R.string.metadata_peak_listeners, 30) + newLine
					+ activity.getString(R.string.metadata_max_listeners, 100) + newLine
					+ activity.getString(R.string.metadata_bitrate, 128), section("shoutcast"));
			assertNull(section("artist"));
			assertEquals("A radio", section("description"));
		}

		@Test
		public void badHtmlShowsItemAndIsNotFetchedAgain() {
			// The page lacks the seven fields, so the dialog shows only playlist data.
			page = "<html><body>Not a stream server</body></html>";

			trackInfo(STREAM);
			runTasks();
			assertTrue(showing(2));
			assertEquals("Radio", title());
			assertNull(section("shoutcast"));
			assertEquals("A radio", section("description"));

			dialog(2).dismiss();
			trackInfo(STREAM);
			// No task is queued on the second ask and the request count stays 1, so a failed page
			// is remembered and not fetched again.
			assertTrue(tasks.isEmpty());
			runTasks();
			assertTrue(showing(2));
			assertFalse(showing(3));
			assertEquals(1, pageRequests.get());
		}

		@Test
		public void missingAssetAndCancelCloseTheProgress() {
			trackInfo(MISSING);
			// A missing asset leaves no progress dialog showing.
			assertFalse(showing(3));

			page = "<body>1,1,1,1,1,1,Song</body>";
			trackInfo(STREAM);
			assertTrue(showing(3));
			// The lookup is cancelled while its task is still queued; runTasks() then runs it, and
			// a request count of 0 shows the cancel stopped the fetch.
			dialog(3).cancel();
			idle();
			assertFalse(showing(3));
			runTasks();
			assertEquals(0, pageRequests.get());
			// Either no info dialog was made, or it shows another track, not the cancelled stream.
			assertTrue(dialog(2) == null || !title().startsWith("Radio"));
		}
	}

	/** What NonIcyMetadataFetcher reads from a 7.html page. */
	public static class SevenHtml {

		@Test
		public void pageRules() {
			// The fields map in this order: current, status, peak, max, unique, bitrate, title.
			// The meta tag before body is not read as data.
			StreamMetadata metadata = NonIcyMetadataFetcher.parse(
					"<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,9,32,4,64,Song</body></html>");
			assertEquals(Arrays.asList(5, 1, 9, 32, 4, 64, "Song"), Arrays.<Object>asList(metadata.currentListeners,
					metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
					metadata.bitrate, metadata.getSongTitle()));
			// Commas after the sixth field stay in the title.
			assertEquals("A, B, C", NonIcyMetadataFetcher.parse("<body>0,0,0,0,0,0,A, B, C</body>").getSongTitle());
			// A trailing comma gives an empty title, not null.
			assertEquals("", NonIcyMetadataFetcher.parse("<body>0,1,0,0,0,128,</body>").getSongTitle());

			// A page with no body, only six fields, or a status that is not a number gives null.
			assertNull(NonIcyMetadataFetcher.parse("<html>Not found</html>"));
			assertNull(NonIcyMetadataFetcher.parse("<body>1,1,5,100,1,128</body>"));
			assertNull(NonIcyMetadataFetcher.parse("<body>1,on,5,100,1,128,Song</body>"));
		}
	}
}
