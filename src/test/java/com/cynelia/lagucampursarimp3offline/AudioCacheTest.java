/*
 * Runs AudioCacheService end to end against an in-process HTTP server. The server's paths give a
 * full track, a track that stalls after its first 16384 bytes, an HTTP 500 and an HTML page. The
 * cache starts FileDownloader, AudioCacheLoader and AudioCacheSaver as services; the tests take
 * those start intents from the shadow application, run each handler on the test thread, then idle
 * the main looper so the recorded local broadcasts arrive. OnTheService drives the service by
 * start commands, and OnEachScreen drives it by each screen's context items against a bound cache
 * and playback service.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache downloads tracks from the test's own HTTP server on 127.0.0.1,
 * cancels, answers errors, deletes, keeps its index file, and each screen's context items 11 to
 * 19 drive it.
 */
@RunWith(Enclosed.class)
public class AudioCacheTest {
	/**
	 * Prefix shared by every action and extra name the tests build or read.
	 */
	static final String P = "com.cynelia.lagucampursarimp3offline.";
	static final String INDEX = "audio_cache.dat";
	/**
	 * 200000 bytes, far more than the 16384-byte first chunk of the stalling path, so a cancelled
	 * download is caught part way.
	 */
	static final byte[] BODY = new byte[200000];

	static {
		// A fixed seed gives the same bytes on every run; the downloaded file is compared byte for
		// byte against them.
		new Random(7).nextBytes(BODY);
	}

	/**
	 * The server, the recorded broadcasts and the running of the helper services the cache starts.
	 */
	abstract static class Base {
		Application app;
		HttpServer server;
		String base;
		/**
		 * Written on a server thread and read on the test thread, hence volatile.
		 */
		volatile String lastAccept;
		/**
		 * Holds the stalling response until counted down; teardown counts it down so no server
		 * thread stays blocked.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Every recorded broadcast in arrival order; last() and statuses() search it.
		 */
		final List<Intent> received = new ArrayList<Intent>();

		@Before
		public void setUpBase() throws Exception {
			app = RuntimeEnvironment.getApplication();
			// Port 0 lets the system pick a free port, read back into base below.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A pool rather than a single thread, so a stalled response does not hold up other
			// requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.start();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Each test starts as a fresh process would: no broadcast receivers, no loaded index.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			AudioCacheService.register(INDEX, null);
			IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
			// Every cache broadcast the tests inspect, plus the downloader's progress broadcast.
			for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
				filter.addAction(P + "AudioCache.broadcast." + action);
			}
			// An intent matches only if the filter holds all of its categories, so adding DEFAULT
			// also admits broadcasts that carry it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// LocalBroadcastManager delivers on the main looper, so this list grows only
					// when a test idles it.
					received.add(intent);
				}
			}, filter);
		}

		@After
		public void tearDownBase() {
			// Released before stopping so a handler waiting on the stalled path ends now instead
			// of waiting out its ten seconds.
			release.countDown();
			server.stop(0);
		}

		void serve(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			lastAccept = exchange.getRequestHeaders().getFirst("Accept");
			try {
				if (path.equals("/error.mp3")) {
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(500, -1);
				} else if (path.equals("/page.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					// 13 is the byte length of the page written next.
					exchange.sendResponseHeaders(200, 13);
					exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// The full length is declared even for the stalling path, so the client
					// expects more after the first chunk.
					exchange.sendResponseHeaders(200, BODY.length);
					OutputStream out = exchange.getResponseBody();
					int start = 0;
					if (path.equals("/slow.mp3")) {
						out.write(BODY, 0, 16384);
						out.flush();
						// Waits at most ten seconds; on timeout the rest is still sent.
						release.await(10, TimeUnit.SECONDS);
						start = 16384;
					}
					out.write(BODY, start, BODY.length - start);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			} finally {
				// Closed on every path, including when the client hung up mid-body.
				exchange.close();
			}
		}

		static void idle() {
			// Runs the tasks due on the main looper, which is how broadcasts and posted results
			// reach the test.
			shadowOf(Looper.getMainLooper()).idle();
		}

		/**
		 * Polls every 10 ms for up to 10 s, idling the main looper before each check so
		 * main-thread work can make the condition true; fails the test on timeout.
		 */
		static void waitFor(Callable<Boolean> condition) throws Exception {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
				idle();
				if (condition.call()) {
					return;
				}
			}
			fail("timed out");
		}

		/**
		 * The next started service of the given class; others started before it are passed over.
		 */
		Intent takeStarted(Class<?> type) {
			Intent intent;
			// getNextStartedService removes each intent it returns, so intents passed over here
			// are gone for later calls.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
					return intent;
				}
			}
			throw new AssertionError("no " + type.getSimpleName() + " started");
		}

		void runDownloader(Intent request) {
			// onHandleIntent is called directly, so the whole download runs synchronously on the
			// calling thread; idle() then delivers its broadcasts.
			Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
			idle();
		}

		void runLoader() {
			// Takes the loader start the cache made and runs it the same way.
			Intent request = takeStarted(AudioCacheLoader.class);
			Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
			idle();
		}

		Intent last(String action) {
			// Searches from the end so the newest broadcast of the action wins.
			for (int i = received.size() - 1; i >= 0; --i) {
				if ((P + action).equals(received.get(i).getAction())) {
					return received.get(i);
				}
			}
			throw new AssertionError("no " + action);
		}

		/**
		 * The STATUS_CHANGE states of the URL, each run of equal states counted once.
		 */
		List<String> statuses(String url) {
			List<String> statuses = new ArrayList<String>();
			for (Intent intent : received) {
				if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
						&& url.equals(intent.getStringExtra(P + "extra.FILE"))) {
					String status = intent.getStringExtra(P + "extra.STATUS");
					if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) {
						statuses.add(status);
					}
				}
			}
			return statuses;
		}
	}

	/**
	 * Download, cancel, errors and delete, on the service as Android starts it.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class OnTheService extends Base {
		ServiceController<AudioCacheService> controller;
		AudioCacheService service;

		@Before
		public void setUp() {
			// Built with the START action, as the app starts the service.
			controller = Robolectric.buildService(AudioCacheService.class, new Intent(P + "AudioCache.action.START"));
			service = controller.create().get();
			// Making the index current starts AudioCacheLoader; running it here leaves every test
			// with the index loaded.
			service.setCurrent(INDEX);
			runLoader();
			// Setup broadcasts are dropped so each test sees only its own.
			received.clear();
		}

		@After
		public void tearDown() {
			controller.destroy();
		}

		String download(String path) {
			String url = base + path;
			Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
			intent.putExtra(P + "extra.FROM_URI", url);
			// Start id 1; the cache answers by starting FileDownloader, which is run to completion
			// before this method returns.
			service.onStartCommand(intent, 0, 1);
			runDownloader(takeStarted(FileDownloader.class));
			return url;
		}

		void delete(String url) {
			Intent intent = new Intent(P + "AudioCache.action.DELETE");
			intent.putExtra(P + "extra.FROM_URI", url);
			// Start id 2, distinct from the download's.
			service.onStartCommand(intent, 0, 2);
		}

		@Test
		public void downloadCachesTheTrackAndTheIndexIsSavedAndReadBack() throws Exception {
			String url = download("/track.mp3");

			// The downloader asked the server for audio through its Accept header.
			assertEquals("audio/*", lastAccept);
			assertEquals(url, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
			assertEquals(BODY.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
			String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
			// statuses() collapses repeated states, so this is the order of distinct states.
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
			assertTrue(service.isCached(url));
			assertEquals(path, service.getCachePath(url));
			assertTrue(path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
			assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));

			// The finished download saves the index.
			Intent save = takeStarted(AudioCacheSaver.class);
			// Runs the saver synchronously so it writes the index file and broadcasts SAVED.
			Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
			idle();
			assertEquals(INDEX, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

			// A new instance in a new process reads the index back from the file.
			AudioCacheService.register(INDEX, null);
			AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
			// Before its loader runs, the new instance does not know the track.
			assertFalse(fresh.isTracked(url));
			fresh.setCurrent(INDEX);
			runLoader();
			assertEquals(INDEX, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
			assertTrue(fresh.isCached(url));
			assertEquals(path, fresh.getCachePath(url));
			assertEquals(CacheItem.State.DOWNLOADED, fresh.getItem(url).state);
		}

		/**
		 * A download request for a cached track ends at once, out of the foreground, and
		 * the next finished download still saves the index.
		 */
		@Test
		public void requestForACachedTrackEndsAndLaterDownloadsStillSave() {
			String url = download("/track.mp3");
			Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
			intent.putExtra(P + "extra.FROM_URI", url);
			// A second start for the same URL; it finishes without a download and leaves the
			// foreground.
			service.onStartCommand(intent, 0, 2);
			idle();
			assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
			assertTrue(shadowOf(service).isForegroundStopped());

			Intent save = takeStarted(AudioCacheSaver.class);
			Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
			idle();
			// takeStarted throws if this second download starts no saver, which is what the check
			// relies on.
			download("/other.mp3");
			takeStarted(AudioCacheSaver.class);
		}

		@Test
		public void cancelPartWayLeavesNoFileAndServerOrMimeErrorsAnswerError() throws Exception {
			final String url = base + "/slow.mp3";
			Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
			intent.putExtra(P + "extra.FROM_URI", url);
			service.onStartCommand(intent, 0, 1);
			final Intent request = takeStarted(FileDownloader.class);
			final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
			// The stalling path blocks onHandleIntent, so it runs on its own thread while the test
			// cancels.
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					downloader.onHandleIntent(request);
				}
			});
			worker.start();
			// The cache path is known before any bytes arrive.
			final File file = new File(service.getCachePath(url));
			// Waits until the first chunk is on disk and the item is marked downloading, so the
			// cancel lands mid-transfer.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return service.getItem(url).state == CacheItem.State.DOWNLOADING && file.length() > 0;
				}
			});
			// Cancelling starts FileDownloader again with a cancel request; the next line delivers
			// it to the running instance, as Android would to a live service.
			service.cancelDownload(url);
			downloader.onStartCommand(takeStarted(FileDownloader.class), 0, 2);
			// Lets the server send the rest, so the worker's blocked read returns and
			// onHandleIntent can end.
			release.countDown();
			// Waits at most ten seconds for the worker.
			worker.join(10000);
			idle();
			assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
			// The partial file is removed after a cancel.
			assertFalse(file.exists());

			String failing = download("/error.mp3");
			assertEquals(CacheItem.State.ERROR, service.getItem(failing).state);
			// A server error reaches the ERROR broadcast with the status in its message.
			assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("HTTP 500"));
			assertFalse(new File(service.getCachePath(failing)).exists());

			String page = download("/page.mp3");
			assertEquals(CacheItem.State.ERROR, service.getItem(page).state);
			// A non-audio content type is refused, and the type appears in the message.
			assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
			assertFalse(new File(service.getCachePath(page)).exists());
		}

		@Test
		public void deleteRemovesTheFileOrNamesTheFileItCannotDelete() throws Exception {
			final String url = download("/track.mp3");
			final File file = new File(service.getCachePath(url));
			delete(url);
			// Deletion completes after the start command returns, so the test polls until the
			// newest broadcast is DELETED.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !received.isEmpty() && received.get(received.size() - 1).getAction().endsWith(".DELETED");
				}
			});
			assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
			assertFalse(file.exists());
			assertFalse(service.isCached(url));

			// A non-empty folder where the file was cannot be deleted.
			final String other = download("/other.mp3");
			String path = service.getCachePath(other);
			// Swaps the cached file for a directory holding a file; File.delete cannot remove a
			// non-empty directory.
			assertTrue(new File(path).delete() && new File(path).mkdir() && new File(path, "x").createNewFile());
			delete(other);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !received.isEmpty() && received.get(received.size() - 1).getAction().endsWith(".ERROR");
				}
			});
			assertEquals(other, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
			assertEquals(app.getString(R.string.unable_to_delete_file, path),
					last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
			// A failed delete leaves the entry cached.
			assertTrue(service.isCached(other));
		}
	}

	/**
	 * The context items, on each of the four screens, bound to a real cache service and playback
	 * service.
	 */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class OnEachScreen extends Base {
		/**
		 * One run per screen class.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Arrays.asList(new Object[][] {
					{ Audio548525.class }, { Audio548554.class }, { Audio548612.class }, { Audio548623.class },
			});
		}

		private final Class<? extends Activity> screen;
		private Activity activity;
		private AudioService audio;
		/**
		 * Each command delivered to AudioService gets the next start id.
		 */
		private int startId;

		public OnEachScreen(Class<? extends Activity> screen) {
			this.screen = screen;
		}

		void select(int group, int index) {
			// The test passes the playlist row as the item id and the action number as the group
			// id.
			RoboMenuItem item = new RoboMenuItem(index);
			item.setGroupId(group);
			activity.onContextItemSelected(item);
			idle();
		}

		void deliverToAudio() {
			// Commands the screen started for AudioService are handed to the bound instance by
			// hand.
			audio.onStartCommand(takeStarted(AudioService.class), 0, ++startId);
			idle();
		}

		DataSource playing() throws Exception {
			// Reads the service's private player to learn which data source the shadow was given.
			Field field = AudioService.class.getDeclaredField("mediaPlayer");
			field.setAccessible(true);
			return shadowOf((MediaPlayer) field.get(audio)).getDataSource();
		}

		/**
		 * Depth-first search for the first RecyclerView at or below the view.
		 */
		static RecyclerView findList(View view) {
			if (view instanceof RecyclerView) {
				return (RecyclerView) view;
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
					RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
					if (list != null) {
						return list;
					}
				}
			}
			return null;
		}

		@Test
		public void contextItemsDownloadPlayControlAndDeleteTheCachedCopy() throws Exception {
			// The same cache instance answers the screen's bind for intents naming its class.
			final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
			Intent cacheIntent = new Intent(app, AudioCacheService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
					new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
			audio = Robolectric.buildService(AudioService.class).create().get();
			// The audio binder is returned for any bind to that component.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
					audio.onBind(new Intent(app, AudioService.class)));
			activity = Robolectric.buildActivity(screen).setup().get();
			idle();
			runLoader(); // the screen made the shared index current

			String track = base + "/track.mp3";
			String other = base + "/other.mp3";
			// Two FILE tracks served by the test server, at rows 0 and 1.
			Playlist playlist = new Playlist.PlaylistBuilder(screen.getSimpleName(), "Cache")
					.addTracks(new String[] {track, other}, new String[] {"One", "Two"}, new String[] {"", ""},
							new String[] {"FILE", "FILE"}).build();
			Field field = screen.getDeclaredField("playlist");
			field.setAccessible(true);
			// Replaces the screen's own playlist so the context items act on these tracks.
			field.set(activity, playlist);
			RecyclerView list = findList(activity.getWindow().getDecorView());
			// The list may have no adapter yet; if so, one is built with the screen's own row
			// layout, found by name.
			if (list.getAdapter() == null) {
				list.setAdapter(new PlaylistAdapter(activity, (PlaylistAdapter.ItemClickListener) activity,
						(PlaylistAdapter.ContextMenuListener) activity, playlist, app.getResources().getIdentifier(
						"audio_list_row_" + screen.getSimpleName().toLowerCase(), "layout", app.getPackageName())));
			} else {
				((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
			}

			// 12 downloads the track into the cache.
			select(12, 0);
			Intent request = takeStarted(FileDownloader.class);
			// The path chosen when the download was queued.
			String path = cache.getCachePath(track);
			// The MediaPlayer shadow can prepare only sources it has info for; this gives the file
			// a duration of 60000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
			runDownloader(request);
			assertTrue(cache.isCached(track));
			assertTrue(new File(path).exists());

			// 14 plays the cached track from its local file; 16 pauses, 15 plays again.
			select(14, 0);
			deliverToAudio();
			assertEquals(AudioService.State.Playing, audio.getState());
			assertEquals(DataSource.toDataSource(path), playing());
			select(16, 0);
			deliverToAudio();
			assertEquals(AudioService.State.Paused, audio.getState());
			select(15, 0);
			deliverToAudio();
			assertEquals(AudioService.State.Playing, audio.getState());

			// 18 rewinds the track and its saved position; 17 stops it.
			cache.setPlaybackPosition(track, 5000);
			select(18, 0);
			// The saved 5000 ms position set above is back at 0.
			assertEquals(0, cache.getItem(track).position);
			select(17, 0);
			deliverToAudio();
			assertEquals(AudioService.State.Stopped, audio.getState());

			// 19 deletes the cached copy.
			select(19, 0);
			final File file = new File(path);
			// Deletion completes asynchronously, so the test polls until the track is no longer
			// cached.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !cache.isCached(track);
				}
			});
			assertFalse(file.exists());

			// 11 downloads again and plays the track from the new file when done.
			select(11, 0);
			request = takeStarted(FileDownloader.class);
			// A fresh path for the new download, which playback must then use.
			String newPath = cache.getCachePath(track);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newPath), new ShadowMediaPlayer.MediaInfo(60000, 0));
			runDownloader(request);
			// The finished download started playback; this delivers that command.
			deliverToAudio();
			assertEquals(AudioService.State.Playing, audio.getState());
			assertEquals(DataSource.toDataSource(newPath), playing());

			// 13 cancels the download 12 queued for the other track.
			select(12, 1);
			request = takeStarted(FileDownloader.class);
			// The cancel is delivered to the downloader before the queued download is handled, so
			// the item ends CANCELLED with no file.
			select(13, 1);
			FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
			downloader.onStartCommand(takeStarted(FileDownloader.class), 0, 1);
			downloader.onHandleIntent(request);
			idle();
			assertEquals(CacheItem.State.CANCELLED, cache.getItem(other).state);
			assertFalse(new File(cache.getCachePath(other)).exists());
		}
	}
}
