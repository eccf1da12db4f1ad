/*
 * Parameterized Robolectric tests that drive one screen's context and share menus over its loaded
 * playlist, for each of four activity classes. setUp grants storage and write-settings, binds
 * single AudioCacheService and AudioService instances, fakes the media length, opens the screen,
 * drains started services with run() and reads the private playlist field by reflection. Menu
 * picks go through contextMenu(), which fakes an item whose group picks the action and whose id
 * picks the track, then drains services again. SetRingtoneService requests are recorded before
 * being handled, so a test can see whether a permission step held a request back.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * On each screen the context menu sets a track as ringtone, notification or alarm sound
 * through SetRingtoneService, after the write-settings and storage permissions, and the share
 * items hand the track's text to ACTION_SEND.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * Sound types in menu group order: index i matches group i+1, so group 1 is ringtone, 2
	 * notification and 3 alarm.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	/**
	 * MediaStore flag columns in the same order; each insert must set only its own type's flag to
	 * true.
	 */
	private static final String[] FLAGS = { MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };

	/**
	 * Each screen class runs the whole test set once.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio548525.class }, { Audio548554.class }, { Audio548612.class }, { Audio548623.class },
		});
	}

	private final Class<? extends AndromoActivity> screenClass;
	/**
	 * Every SetRingtoneService request started since setUp, in order.
	 */
	private final List<Intent> ringtoneRequests = new ArrayList<Intent>();
	private Application application;
	private AudioService audioService;
	private AndromoActivity screen;
	/**
	 * The screen's own Playlist object, read by reflection, so changes made here are seen by the
	 * screen.
	 */
	private Playlist playlist;

	public RingtoneTest(Class<? extends AndromoActivity> screenClass) {
		this.screenClass = screenClass;
	}

	/**
	 * Storage is mounted and both permissions are granted unless a test takes one away. Binds go
	 * to one running AudioService and one AudioCacheService, as in a device.
	 */
	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(true);
		// The app (target SDK 28) names its copy in DATA, as the MediaStore before Android 10 takes
		// it; Robolectric's fake media provider follows the later rules and refuses DATA. Without a
		// provider the resolver records the rows and hands out ids.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);

		ShadowApplication shadowApplication = shadowOf(application);
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowApplication.setComponentNameAndServiceForBindService(
				new ComponentName(application, AudioCacheService.class), cacheService.onBind(null));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		for (String action : new String[] { "com.cynelia.lagucampursarimp3offline.audio.action.START",
				audioService.getPlayAction() }) {
			shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action, null, application, AudioService.class),
					new ComponentName(application, AudioService.class), audioService.onBind(null));
		}
		// Every media source reports a 3000 ms duration and no preparation delay, so AudioService
		// can prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		screen = Robolectric.buildActivity(screenClass).setup().get();
		// Running the manager's requests fills the playlist field before it is read.
		run();
		Field field = screenClass.getDeclaredField("playlist");
		field.setAccessible(true);
		playlist = (Playlist) field.get(screen);
		// Tests use track indexes up to 2.
		assertTrue(playlist.size() >= 3);
	}

	/** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
	private void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
		// The op is set for this app's uid and package; MODE_ERRORED makes it refused.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				application.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Runs what the app started: AudioService commands, the playlist managers' requests and
	 * SetRingtoneService, whose requests are kept; then lets the main looper run.
	 */
	@SuppressWarnings("unchecked")
	private void run() throws ClassNotFoundException {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			String className = intent.getComponent().getClassName();
			// The intent is kept first, then the service handles it on this thread.
			if (className.equals(SetRingtoneService.class.getName())) {
				ringtoneRequests.add(intent);
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			} else if (className.equals(AudioService.class.getName())) {
				// The command goes to the one instance the binds return, with start id 1.
				audioService.onStartCommand(intent, 0, 1);
			} else if (className.endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(className), intent)
						.create().handleIntent();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Picks a context menu entry: the group is the action, the item id the track index. */
	private void contextMenu(int group, int trackIndex) throws ClassNotFoundException {
		// Group 4 is share; groups 1 to 3 are the sound types in TYPES order.
		RoboMenuItem item = new RoboMenuItem(trackIndex);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks, then closes it.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}

	private String assetPath(AudioItem item) {
		// With a folder set, the track uri is relative to it; with a null or empty folder, the uri
		// is the asset path itself.
		return playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
	}

	@Test
	public void fileTrackCopyBecomesDefaultRingtoneNotificationAndAlarmSound() throws Exception {
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		AudioItem track = playlist.getItem(1);
		// The asset's bytes, compared later with the copy on storage.
		byte[] audio = read(application.getAssets().open(assetPath(track)));
		ShadowContentResolver resolver = shadowOf(application.getContentResolver());
		for (int i = 0; i < TYPES.length; i++) {
			// The resolver hands out the id after the one set here.
			resolver.setNextDatabaseIdForInserts(40 + i);
			contextMenu(i + 1, 1);

			// Each pick adds one insert, so insert i belongs to this type.
			ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
			// The copy goes into the public folder for its type and is named after the last
			// segment of the track uri.
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
					Uri.parse(track.uri).getLastPathSegment());
			assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			assertArrayEquals(audio, read(new FileInputStream(copy)));
			assertEquals(track.title, values.getAsString(MediaStore.MediaColumns.TITLE));
			for (int j = 0; j < FLAGS.length; j++) {
				assertEquals(i == j, values.getAsBoolean(FLAGS[j]));
			}
			// With the next id set to 40+i, the row gets 41+i, so the ringtone default is row 41
			// under the content uri for the copy's path.
			assertEquals(Uri.parse(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()) + "/" + (41 + i)),
					RingtoneManager.getActualDefaultRingtoneUri(application, TYPES[i]));
		}
	}

	/**
	 * Picks the entry while write-settings is refused, accepts the explanation dialog and checks
	 * that the screen asked for the system write-settings page for this package with no ringtone
	 * request yet; returns that request so the test can answer it.
	 */
	private ShadowActivity.IntentForResult confirmWriteSettings(int group, int trackIndex) throws Exception {
		contextMenu(group, trackIndex);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + application.getPackageName(), settings.intent.getDataString());
		assertTrue(ringtoneRequests.isEmpty());
		return settings;
	}

	@Test
	public void writeSettingsAskedFirstThenGrantedCarriesOnRefusedSetsNothing() throws Exception {
		allowWriteSettings(false);
		ShadowActivity.IntentForResult settings = confirmWriteSettings(3, 0);
		// Answering while the op is still refused sets nothing, and the alarm default stays null.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		run();
		assertTrue(ringtoneRequests.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM));

		settings = confirmWriteSettings(1, 2);
		allowWriteSettings(true);
		// The op is allowed before the answer, and a RESULT_CANCELED still lets the ringtone
		// request for track 2 through, so the screen goes by the op state and not by the result
		// code.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		run();
		assertEquals(1, ringtoneRequests.size());
		Intent request = ringtoneRequests.get(0);
		assertEquals(playlist.getItem(2).uri,
				((AudioItem) request.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, request.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE) != null);
	}

	/** The menu code is the permission request code; the answer maps it back to the sound type. */
	@Test
	public void storagePermissionAskedThenGrantedSetsThatSound() throws Exception {
		shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A notification pick for track 1 with storage denied requests the permission instead of
		// starting the service.
		contextMenu(2, 1);
		ShadowActivity.PermissionsRequest permissions = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissions.requestedPermissions);
		assertTrue(ringtoneRequests.isEmpty());

		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Answering with the same request code lets the screen recover the notification type and
		// track 1.
		screen.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		run();
		assertEquals(1, ringtoneRequests.size());
		assertEquals(playlist.getItem(1).uri,
				((AudioItem) ringtoneRequests.get(0).getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).uri);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void liveStreamAndMissingStorageAnswerWithToasts() throws Exception {
		// Marking track 0 as a live stream on the shared playlist makes the screen refuse it with
		// a toast naming the sound.
		playlist.getItem(0).type = AudioItem.TrackType.LIVE_STREAM;
		contextMenu(2, 0);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the alarm pick is refused with a toast too; neither case starts
		// SetRingtoneService.
		contextMenu(3, 1);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(ringtoneRequests.isEmpty());
	}

	private void assertShared(String text) {
		// Each share starts exactly one activity, which is taken in order.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareSendsTrackTextOrListeningTo() throws Exception {
		// Group 4 on track 2 shares the listening-to text with that track's title.
		contextMenu(4, 2);
		assertShared(screen.getString(R.string.listening_to, playlist.getItem(2).title));

		// The toolbar share item, with nothing playing, falls back to the app label.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared(screen.getString(R.string.listening_to, screen.getString(screen.getApplicationInfo().labelRes)));

		((PlaylistAdapter.ItemClickListener) screen).onItemClick(1);
		// A row click on track 1, followed by run() handing AudioService its command, makes the
		// service ready; share then uses its now-playing text, which is the track title.
		run();
		assertTrue(audioService.isReady());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared(screen.getString(R.string.listening_to, audioService.getNowPlayingText()));
		assertEquals(playlist.getItem(1).title, audioService.getNowPlayingText());
	}
}
