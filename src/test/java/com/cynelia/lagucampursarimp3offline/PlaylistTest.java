/*
 * Robolectric tests of the playlist feature, in two nested groups run by the Enclosed runner.
 * OnEachScreen repeats every screen check for four activities, each given by class name and the
 * titles it should show. Rules exercises Playlist, its storage and one manager directly. Screen
 * tests open an activity with setup() and then drain the services it started through run(), which
 * hands each request whose class ends in _PlaylistManager to a newly built IntentService so its
 * answers reach the screen on the main looper. The handled list records which manager actions ran,
 * so a test can tell afterwards whether an expand happened.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * On each screen the playlist manager expands the playlist from the track arrays, saves
 * it as JSON and loads it back; the rows show it, Refresh expands again, rows answer taps and long
 * presses, and Go to current track scrolls to the current row.
 */
@RunWith(Enclosed.class)
public class PlaylistTest {

	/** The playlist, on each of the four screens. */
	@RunWith(ParameterizedRobolectricTestRunner.class)
	public static class OnEachScreen {

		/**
		 * Suffix of the manager's expand action; the full action carries a per-screen prefix, so
		 * expanded() matches with endsWith.
		 */
		private static final String EXPAND = ".PlaylistManager.action.EXPAND";

		/**
		 * Each row gives the simple class name of an activity in this package and the three titles
		 * its rows must show, in order; the name also labels the run.
		 */
		@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
		public static Collection<Object[]> screens() {
			return Arrays.asList(new Object[][] {
					{ "Audio548525", new String[] { "Tone A4", "Tone B4", "Tone C5" } },
					{ "Audio548554", new String[] { "Tone D5", "Tone E5", "Tone F5" } },
					{ "Audio548612", new String[] { "Tone G5", "Tone A5", "Tone B5" } },
					{ "Audio548623", new String[] { "Tone E4", "Tone G4", "Tone G sharp 4" } },
			});
		}

		/**
		 * Used both to load the activity class by reflection and to build the playlist file name.
		 */
		private final String screenName;
		private final String[] titles;
		private Application application;
		/**
		 * Reassigned when the controller recreates the activity.
		 */
		private AndromoActivity screen;
		/**
		 * Kept so a test can recreate the same activity through it.
		 */
		private ActivityController<?> controller;
		/** Actions of the playlist manager requests handled since the screen opened. */
		private final List<String> handled = new ArrayList<>();

		public OnEachScreen(String screenName, String[] titles) {
			this.screenName = screenName;
			this.titles = titles;
		}

		@Before
		public void setUp() {
			application = RuntimeEnvironment.getApplication();
			ShadowApplication shadowApplication = shadowOf(application);
			// Binds to AudioCacheService return the binder of this one created instance, so the
			// screen gets a live cache without a real service start.
			AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
			shadowApplication.setComponentNameAndServiceForBindService(
					new ComponentName(application, AudioCacheService.class), cacheService.onBind(null));
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			// AudioService is bound by intent for both the start action and its play action, and
			// both map to the same instance's binder, so either bind reaches one service.
			for (String action : new String[] { "com.cynelia.lagucampursarimp3offline.audio.action.START",
					service.getPlayAction() }) {
				shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
						new Intent(action, null, application, AudioService.class),
						new ComponentName(application, AudioService.class), service.onBind(null));
			}
		}

		@SuppressWarnings("unchecked")
		private void open() throws Exception {
			// The activity class comes from this package plus the screen name, so one parameter
			// string picks the screen.
			controller = Robolectric.buildActivity(
					(Class<? extends AndromoActivity>) Class.forName(getClass().getPackage().getName() + "." + screenName));
			screen = (AndromoActivity) controller.setup().get();
			// Cleared after setup so handled holds only requests made by this opening; that lets a
			// second open() tell a file load from a fresh expand.
			handled.clear();
			run();
		}

		/** Hands the playlist manager requests to the manager, as Android would, and lets the main looper run. */
		@SuppressWarnings("unchecked")
		private void run() throws Exception {
			// Idles first so work the screen posted can start services before the queue is read.
			ShadowLooper.idleMainLooper();
			Intent intent;
			// Loops until no started service is left, because a handled request can broadcast an
			// answer that makes the screen start another.
			while ((intent = shadowOf(application).getNextStartedService()) != null) {
				String className = intent.getComponent().getClassName();
				// Only manager requests are run; other started services, such as AudioService
				// commands, are taken off the queue and dropped.
				if (className.endsWith("_PlaylistManager")) {
					handled.add(intent.getAction());
					// A fresh IntentService per request, handled on this thread, so its results
					// exist before the next idle delivers them.
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(className), intent)
							.create().handleIntent();
				}
				ShadowLooper.idleMainLooper();
			}
		}

		private File playlistFile() {
			// The manager keeps the playlist in the app's private files under the screen name;
			// tests read and overwrite it here.
			return new File(application.getFilesDir(), screenName + "_playlist.json");
		}

		/**
		 * Measures and lays out the list at width 480 and the given height so the layout manager
		 * binds rows; 2000 fits every row, while a small height such as 60 leaves later rows
		 * without views.
		 */
		private RecyclerView rows(int height) {
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 480, height);
			return recycler;
		}

		private TextView row(RecyclerView recycler, int index) {
			View view = recycler.getLayoutManager().findViewByPosition(index);
			// Null when the position has no laid-out view, that is, when the row is off screen.
			return view == null ? null : (TextView) view.findViewById(R.id.row_title);
		}

		private void assertRowsShowTitles() {
			RecyclerView recycler = rows(2000);
			// Both count and order must match: the title view at each index holds the title at the
			// same index.
			assertEquals(titles.length, recycler.getAdapter().getItemCount());
			for (int i = 0; i < titles.length; ++i) {
				assertEquals(titles[i], row(recycler, i).getText().toString());
			}
		}

		private boolean expanded() {
			for (String action : handled) {
				if (action.endsWith(EXPAND)) {
					return true;
				}
			}
			return false;
		}

		private MenuItem menuItem(int id) {
			return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
		}

		@Test
		public void firstOpenExpandsShowsTitlesAndWritesFile() throws Exception {
			open();

			// No playlist file exists yet, so opening must run an expand.
			assertTrue(expanded());
			assertRowsShowTitles();
			// The saved file nests tracks under playlist; the third track's title must be the
			// third expected title, so the saved order follows the track arrays.
			assertEquals(titles[2], saved().getJSONObject("playlist").getJSONArray("tracks").getJSONObject(2).getString("title"));
		}

		@Test
		public void laterOpenLoadsFileAndStaleFileExpands() throws Exception {
			// The first open writes the file; the second must load it with no expand.
			open();

			open();
			assertFalse(expanded());
			assertRowsShowTitles();

			JSONObject saved = saved();
			// Two days back in milliseconds; the test relies on this being older than the manager
			// accepts, so the file counts as stale.
			long stale = System.currentTimeMillis() - 2 * 86400000L;
			saved.put("timestamp", stale);
			// Rewrites the file with the same playlist but the old timestamp.
			write(saved.toString());
			open();
			assertTrue(expanded());
			assertRowsShowTitles();
			// The new expand saved again with a newer timestamp.
			assertTrue(saved().getLong("timestamp") > stale);
		}

		private JSONObject saved() throws Exception {
			// Reads the whole playlist file as UTF-8 and parses it; fails if the file is absent or
			// not a JSON object.
			return new JSONObject(new String(java.nio.file.Files.readAllBytes(playlistFile().toPath()), "UTF-8"));
		}

		private void write(String text) throws IOException {
			FileOutputStream out = new FileOutputStream(playlistFile());
			out.write(text.getBytes("UTF-8"));
			out.close();
		}

		@Test
		public void screenRecreatedWhileTheManagerWorksShowsThePlaylistItHolds() throws Exception {
			open();
			// An expand is under way, whose answer the screen that asked for it takes with it.
			application.getSharedPreferences("com.cynelia.lagucampursarimp3offline." + screenName + ".PlaylistManager", 0)
					.edit().putString("STATUS", "EXPANDING").commit();

			// recreate() destroys the activity and builds a new one under the same controller; the
			// new screen gets no manager answer from run(), yet must show the titles.
			screen = (AndromoActivity) controller.recreate().get();
			assertRowsShowTitles();
		}

		@Test
		public void refreshExpandsAgainShowingProgressUntilAnswered() throws Exception {
			open();
			MenuItem refresh = menuItem(R.id.refresh);
			assertNotNull(refresh);
			// The test treats an expanded action view on Refresh as the progress state; it starts
			// collapsed.
			assertFalse(refresh.isActionViewExpanded());

			// Selecting Refresh queues an expand request and expands the action view until the
			// answer arrives.
			screen.onOptionsItemSelected(refresh);
			assertTrue(refresh.isActionViewExpanded());

			run();
			// handled was cleared at open, so this expand came from Refresh.
			assertTrue(expanded());
			// Running the request delivers the answer, which collapses the action view again.
			assertFalse(refresh.isActionViewExpanded());
			assertRowsShowTitles();
		}

		@Test
		public void longPressOpensScreenMenuAndTapMarksTrack() throws Exception {
			open();
			RecyclerView recycler = rows(2000);

			View rowView = recycler.getLayoutManager().findViewByPosition(1);
			ListAdapter menu = contextMenuOf(rowView);
			MenuItem trackInfo = (MenuItem) menu.getItem(0);
			assertEquals(application.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
			// The first entry of row 1's context menu must be the track-info item with id 1.
			assertEquals(1, trackInfo.getItemId());

			// A tap on row 1 makes it current; run() delivers the answers, and
			// notifyDataSetChanged plus a fresh layout rebinds the rows so the style is read from
			// new bindings.
			rowView.performClick();
			run();
			recycler.getAdapter().notifyDataSetChanged();
			recycler = rows(2000);
			// The current row is bold, and the others stay normal.
			assertEquals(Typeface.BOLD, style(row(recycler, 1)));
			assertEquals(Typeface.NORMAL, style(row(recycler, 0)));
		}

		private static int style(TextView view) {
			// A view with no typeface set counts as normal.
			return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
		}

		/** Long-presses the view and returns the context menu that opens. */
		private ListAdapter contextMenuOf(View view) {
			// Fails if nothing handled the long press.
			assertTrue(view.performLongClick());
			ShadowLooper.idleMainLooper();
			// The latest dialog is taken to be the context menu, shown as an AlertDialog whose
			// list adapter holds the menu items.
			return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		}

		@Test
		public void gotoCurrentTrackScrollsToCurrentRow() throws Exception {
			open();
			RecyclerView recycler = rows(2000);
			// Tapping row 2 makes it current before the list is shrunk.
			recycler.getLayoutManager().findViewByPosition(2).performClick();
			run();
			// At height 60, scrolled to the top, row 2 has no view.
			recycler = rows(60);
			((LinearLayoutManager) recycler.getLayoutManager()).scrollToPosition(0);
			recycler = rows(60);
			assertNull(row(recycler, 2));

			// Go to current track must scroll so row 2 is laid out again at the next layout.
			screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
			recycler = rows(60);
			assertEquals(titles[2], row(recycler, 2).getText().toString());
		}
	}

	/** Rules the playlist rests on: the saved form, loading a file that is not a playlist, play order. */
	@RunWith(RobolectricTestRunner.class)
	public static class Rules {

		/**
		 * Builds a playlist of n tracks with every header field set; track 0 is typed live_stream
		 * and the rest file. For n=3 the files are folder/track_0.wav to folder/track_2.wav.
		 */
		private static Playlist playlist(int tracks) {
			String[] files = new String[tracks];
			String[] titles = new String[tracks];
			String[] descriptions = new String[tracks];
			String[] types = new String[tracks];
			for (int i = 0; i < tracks; ++i) {
				files[i] = "folder/track_" + i + ".wav";
				titles[i] = "Title " + i;
				descriptions[i] = "Description " + i;
				types[i] = i == 0 ? "live_stream" : "file";
			}
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen/list", "List");
			builder.description = "About";
			builder.author = "Author";
			builder.genre = "Genre";
			builder.artwork = "art.png";
			builder.folder = "assets";
			builder.ownerClassName = "Owner";
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			return builder.addTracks(files, titles, descriptions, types).build();
		}

		@Test
		public void savedPlaylistLoadsBackWithAllFields() throws Exception {
			Application application = RuntimeEnvironment.getApplication();
			Playlist original = playlist(5);
			// Extra metadata on one track, a current index and a shuffled order make the round
			// trip cover fields the builder leaves unset.
			original.getItem(1).artist = "Artist";
			original.getItem(1).album = "Album";
			original.getItem(1).year = "1999";
			original.setCurrentIndex(3);
			original.shuffle();
			Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(original);
			// The saver records a timestamp, which the loader must read back unchanged.
			saver.save(application, "saved.json");

			Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
			loader.load(application, "saved.json");
			assertFalse(loader.hasFailed());
			assertEquals(saver.timestamp, loader.timestamp);
			Playlist loaded = loader.getPlaylist(application);
			assertTrue(loaded.matches(original));
			assertEquals(Arrays.asList("List", "About", "Author", "Genre", "art.png", "assets", "Owner"),
					Arrays.asList(loaded.title, loaded.description, loaded.author, loaded.genre, loaded.artwork,
							loaded.folder, loaded.ownerClassName));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
			assertEquals(3, loaded.getCurrentIndex());
			// The order after shuffle must survive the round trip as well as the items.
			assertTrue(loaded.hasSameOrder(original));
			assertEquals(5, loaded.size());
			for (int i = 0; i < 5; ++i) {
				assertTrue(AudioItem.areSame(original.getItem(i), loaded.getItem(i)));
				assertEquals(original.getItem(i).description, loaded.getItem(i).description);
			}
			// Type strings given to addTracks come back as types: only track 0 is a live stream.
			assertTrue(loaded.getItem(0).type.isLiveStream());
			assertFalse(loaded.getItem(1).type.isLiveStream());
			assertEquals(Arrays.asList("Artist", "Album", "1999"),
					Arrays.asList(loaded.getItem(1).artist, loaded.getItem(1).album, loaded.getItem(1).year));
		}

		@Test
		@SuppressWarnings("unchecked")
		public void managerAnswersNotLoadedForFileThatIsNoPlaylist() throws Exception {
			Application application = RuntimeEnvironment.getApplication();
			// Each screen has its own manager class, named by the screen plus _PlaylistManager,
			// and its own broadcast prefix.
			for (String screen : new String[] { "Audio548525", "Audio548554", "Audio548612", "Audio548623" }) {
				FileOutputStream out = application.openFileOutput(screen + "_playlist.json", 0);
				// The JSON text ends right after the playlist key, so parsing the file must fail.
				out.write("{\"timestamp\": 1, \"playlist\": ".getBytes("UTF-8"));
				out.close();
				final List<String> answers = new ArrayList<>();
				IntentFilter filter = new IntentFilter();
				// All three answers are listened for, so an unexpected answer would also show up
				// in answers.
				for (String answer : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR" }) {
					filter.addAction("com.cynelia.lagucampursarimp3offline." + screen + ".PlaylistManager.broadcast." + answer);
				}
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Keeps the last dotted part of the action plus the status extra, for
						// example PLAYLIST_NOT_LOADED ERROR_LOADING.
						answers.add(intent.getAction().replaceAll(".*\\.", "") + " "
								+ intent.getStringExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS"));
					}
				}, filter);

				Class<IntentService> manager = (Class<IntentService>) Class.forName(
						"com.cynelia.lagucampursarimp3offline." + screen + "_PlaylistManager");
				// createLoadIntent and isLoading are static, so they are invoked with a null
				// receiver.
				Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
						.invoke(null, application, screen + "_playlist.json");
				Robolectric.buildIntentService(manager, load).create().handleIntent();
				// The local broadcast is posted to the main looper, so idling delivers it to the
				// receiver.
				ShadowLooper.idleMainLooper();

				// The load is over: a screen that starts now loads again instead of waiting.
				assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), answers);
				// isLoading must be false once the failure has been answered.
				assertFalse(screen, (Boolean) manager.getDeclaredMethod("isLoading", ContextWrapper.class)
						.invoke(null, application));
			}
		}

		@Test
		public void advanceFollowsRepeatStartAndShuffleModes() {
			// Four tracks, played in sequence with no repeat, starting at the last index.
			Playlist list = playlist(4);
			list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			list.repeatMode = Playlist.RepeatMode.OFF;
			list.setCurrentIndex(3);
			// A manual next at the end with repeat off fails and leaves the index at 3.
			assertFalse(list.moveToNext(Playlist.AdvanceReason.MANUAL));
			assertEquals(3, list.getCurrentIndex());

			list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			// ALL_TRACKS wraps from 3 to 0, and previous wraps from 0 back to 3.
			assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
			assertEquals(0, list.getCurrentIndex());
			assertTrue(list.moveToPrevious());
			assertEquals(3, list.getCurrentIndex());

			list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
			// ONE_TRACK keeps index 3 on an automatic advance, but a manual one still moves on,
			// from 1 to 2.
			assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
			assertEquals(3, list.getCurrentIndex());
			list.setCurrentIndex(1);
			assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
			assertEquals(2, list.getCurrentIndex());

			// With start mode MANUAL and repeat off, an automatic advance does not move from 2.
			list.startMode = Playlist.StartMode.MANUAL;
			list.repeatMode = Playlist.RepeatMode.OFF;
			assertFalse(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
			assertEquals(2, list.getCurrentIndex());

			// After shuffle the current track 2 stays current and comes first; stepping manually
			// with repeat off visits each of the four tracks once before moveToNext returns false.
			list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			list.shuffle();
			List<Integer> visited = new ArrayList<>();
			visited.add(list.getCurrentIndex());
			while (list.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				visited.add(list.getCurrentIndex());
			}
			assertEquals(2, (int) visited.get(0));
			java.util.Collections.sort(visited);
			assertEquals(Arrays.asList(0, 1, 2, 3), visited);
		}
	}
}
