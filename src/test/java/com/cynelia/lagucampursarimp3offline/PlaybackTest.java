/*
 * Drives each screen's controls, menu and rows against one AudioService that both the START and
 * the play intents bind to, while a cache service answers other binds. Robolectric does not run
 * started services, so run() drains the started-service queue: it delivers AudioService commands
 * and runs playlist managers, idling the main looper after each, until nothing is left. Every
 * action helper ends with run(). Time moves only when playFor advances the looper, and since every
 * source decodes as 3000 ms, playFor(DURATION) reaches a track's end.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * On each screen the music controls drive AudioService, which plays the tracks with the
 * MediaPlayer shadow standing for the decoder (every track decodes as a three-second sound), and
 * the screen follows the service's broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Every track's decoded length in ms, shown as 0:03.
	 */
	private static final int DURATION = 3000;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio548525.class }, { Audio548554.class }, { Audio548612.class }, { Audio548623.class },
		});
	}

	private final Class<? extends AndromoActivity> screenClass;
	private Application application;
	private AudioService service;
	private AndromoActivity screen;
	private Playlist playlist;

	public PlaybackTest(Class<? extends AndromoActivity> screenClass) {
		this.screenClass = screenClass;
	}

	/**
	 * Binding goes where Android sends it: the screens' AudioService intents to one running
	 * AudioService, any other bind to one running AudioCacheService.
	 */
	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		// Any data source the player is given reports this duration, so no per-track setup is
		// needed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowApplication shadowApplication = shadowOf(application);
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registered by component only, so any bind to the cache service gets this binder.
		shadowApplication.setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioCacheService.class), cacheService.onBind(null));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Screens bind with either action, so both intents lead to the same service instance.
		for (String action : new String[] { "com.cynelia.lagucampursarimp3offline.audio.action.START",
				service.getPlayAction() }) {
			shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, application, AudioService.class),
					new ComponentName(application, AudioService.class), service.onBind(null));
		}
		openScreen();
	}

	private void openScreen() {
		// setup() binds and starts the screen; run() then delivers what it started, which fills
		// the service's playlist.
		screen = Robolectric.buildActivity(screenClass).setup().get();
		run();
		playlist = service.getPlaylist();
		// The next, previous and last-row checks need at least three tracks.
		assertTrue(playlist.size() >= 3);
	}

	/**
	 * Delivers what the app started: commands to AudioService, requests to the playlist
	 * managers; then lets the main looper run.
	 */
	@SuppressWarnings("unchecked")
	private void run() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Delivering one intent may start more, so the queue is drained until empty; other
		// services are dropped.
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			String className = intent.getComponent().getClassName();
			if (className.equals(AudioService.class.getName())) {
				// The start id is always 1.
				service.onStartCommand(intent, 0, 1);
			} else if (className.endsWith("_PlaylistManager")) {
				try {
					// Playlist managers are found by class name, and handleIntent runs their work
					// synchronously.
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(className), intent)
							.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	/**
	 * Calls the screen's row-click listener directly, bypassing the list views.
	 */
	private void tap(int index) {
		((PlaylistAdapter.ItemClickListener) screen).onItemClick(index);
		run();
	}

	private void playFor(long milliseconds) {
		// Advances the shadow clock so playback moves and timers fire, then delivers anything
		// started.
		ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
		run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The shadow's clock also moves a few milliseconds while the screen lays itself out.
	 */
	private static void assertAbout(int expected, int position) {
		// Accepts positions from expected up to 99 ms beyond it.
		assertTrue(position + " is not about " + expected, position >= expected && position < expected + 100);
	}

	private String currentUri() {
		return service.getCurrentItem().uri;
	}

	@Test
	public void tapOnRowPlaysThatTrack() {
		tap(1);

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(playlist.getItem(1).uri, currentUri());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));
		// 3000 ms is shown as 0:03.
		assertEquals("0:03", text(R.id.time_total));

		playFor(1000);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The seek bar's range is the track length in ms.
		assertEquals(DURATION, seekBar.getMax());
		assertAbout(1000, seekBar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseResumesStopResetsStepsChangeTrackAndDragSeeks() {
		tap(0);
		playFor(1000);

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		int pausedAt = service.getCurrentPosition();
		assertAbout(1000, pausedAt);
		View currentTime = screen.findViewById(R.id.time_current);
		int visibility = currentTime.getVisibility();
		playFor(500);
		// Within 500 ms of the pause the time label's visibility flips, which is the pause blink.
		assertNotEquals(visibility, currentTime.getVisibility());
		// The position stays put while paused.
		assertEquals(pausedAt, service.getCurrentPosition());

		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertAbout(pausedAt, service.getCurrentPosition());
		// Resuming leaves the label shown.
		assertEquals(View.VISIBLE, currentTime.getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Reports a user change to 2000, as a drag would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run();
		assertAbout(2000, service.getCurrentPosition());

		click(R.id.next);
		assertEquals(playlist.getItem(1).uri, currentUri());
		click(R.id.prev);
		assertEquals(playlist.getItem(0).uri, currentUri());
		assertEquals(AudioService.State.Playing, service.getState());

		playFor(1000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Stopping resets the seek bar and time to zero and brings back Play.
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackEndAdvancesByRepeatMode() {
		int last = playlist.size() - 1;
		tap(0);
		// With no repeat mode chosen yet, the end of row 0 moves on to row 1.
		playFor(DURATION);
		assertEquals(playlist.getItem(1).uri, currentUri());
		assertEquals(AudioService.State.Playing, service.getState());

		menu(R.id.repeat_mode_single);
		playFor(DURATION);
		// Single repeat keeps row 1.
		assertEquals(playlist.getItem(1).uri, currentUri());

		menu(R.id.repeat_mode_all);
		tap(last);
		playFor(DURATION);
		// Repeat all wraps from the last row to row 0.
		assertEquals(playlist.getItem(0).uri, currentUri());

		menu(R.id.repeat_mode_off);
		tap(last);
		playFor(DURATION);
		// With repeat off, the end of the last row stops playback.
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	/**
	 * Shuffling puts the current track first in the order, so from the last track a shuffled
	 * playlist plays every track once before it stops, where the sequential one would stop at once.
	 */
	@Test
	public void trackEndFollowsShuffleOrder() {
		int last = playlist.size() - 1;
		tap(last);
		// Shuffle is switched on while the last track is current, and tapping it again starts the
		// order there.
		click(R.id.indicator_shuffle);
		tap(last);

		Set<String> played = new HashSet<String>();
		while (service.getState() == AudioService.State.Playing) {
			// add returns false on a repeat, so no track may play twice.
			assertTrue(played.add(currentUri()));
			playFor(DURATION);
		}
		// Every track played before playback stopped.
		assertEquals(playlist.size(), played.size());
	}

	/**
	 * A playlist rebuilt by Refresh with shuffle on draws its own order. From row 0 the
	 * list order would always go on to row 1; a shuffled one goes to another row half the time.
	 */
	@Test
	public void refreshedPlaylistInShuffleModePlaysShuffled() {
		click(R.id.indicator_shuffle);
		boolean shuffled = false;
		// Thirty tries make a failure by chance unlikely.
		for (int i = 0; i < 30 && !shuffled; ++i) {
			menu(R.id.refresh);
			tap(0);
			playFor(DURATION);
			shuffled = !playlist.getItem(1).uri.equals(currentUri());
		}
		assertTrue(shuffled);
	}

	/**
	 * Play before any row is chosen starts the first track, as Next does.
	 */
	@Test
	public void playWithNoCurrentTrackStartsTheFirst() {
		click(R.id.play);

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(playlist.getItem(0).uri, currentUri());
	}

	/**
	 * A play that waits for this screen's playlist, whose file is gone, starts on the playlist
	 * the screen has expanded again, as a finished download's play does while another screen's
	 * playlist is in the service.
	 */
	@Test
	public void playWaitingForAMissingPlaylistStartsOnTheExpandedOne() throws Exception {
		// Another playlist is in the service, so this screen's id is not the current one.
		service.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").build());
		String file = screenClass.getSimpleName() + "_playlist.json";
		// The load intent built next has no file to read.
		application.deleteFile(file);
		// createLoadIntent is a static method on the screen's playlist manager, reached by
		// reflection.
		Intent load = (Intent) Class.forName(screenClass.getName() + "_PlaylistManager")
				.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, application, file);
		Intent play = new Intent(service.getPlayAction(), null, application, AudioService.class);
		play.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_ID", playlist.id);
		play.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX", 1);
		// The pending load intent lets the service have the playlist built before it plays track
		// 1.
		play.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(application, 0, load, 0));
		service.onStartCommand(play, 0, 1);
		// run() delivers the load request to the manager and whatever follows from it.
		run();

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(playlist.getItem(1).uri, currentUri());
	}

	@Test
	public void modeTogglesReachServiceAndPreferences() {
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		// Reopening reads the modes back, so the icon, the checked items and the service all show
		// what was chosen.
		openScreen();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
				((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	/**
	 * Stop from the menu also ends a pause: the blinking stops with the label left visible.
	 */
	@Test
	public void stopInOptionsMenuStopsPlayback() {
		tap(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());

		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// A stopped service reports position -1.
		assertEquals(-1, service.getCurrentPosition());
		View currentTime = screen.findViewById(R.id.time_current);
		playFor(500);
		// Two half-second steps each find the label visible, so the blink has ended.
		assertEquals(View.VISIBLE, currentTime.getVisibility());
		playFor(500);
		assertEquals(View.VISIBLE, currentTime.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
