/*
 * Runs once per screen class. It registers both services' binders with the shadow application so
 * the screen's bindService calls connect, then launches the activity fully. It checks the title in
 * both the action bar and the toolbar view, the inflated music controls, and the options menu
 * items.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewStub;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each of the four screens starts as Android starts it, with its own title in the
 * toolbar, the music controls inflated into their stub and the options menu built.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Each row is a screen class and the string id of the title it must show; {0} names each run
	 * after the class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio548525.class, R.string.Audio548525_activity_title },
				{ Audio548554.class, R.string.Audio548554_activity_title },
				{ Audio548612.class, R.string.Audio548612_activity_title },
				{ Audio548623.class, R.string.Audio548623_activity_title },
		});
	}

	private final Class<? extends AndromoActivity> screen;
	private final int titleId;
	/** Held so their binders' weak references stay valid while the screen is bound. */
	private AudioCacheService cacheService;
	private AudioService audioService;

	/**
	 * The parameterized runner calls this once per row of screens().
	 */
	public AppStartTest(Class<? extends AndromoActivity> screen, int titleId) {
		this.screen = screen;
		this.titleId = titleId;
	}

	/** The system's part: the screens' bindService calls get the services' own binders. */
	private void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		// A bind intent naming the cache service's component is answered with that service's own
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(cache), cache, cacheService.onBind(null));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		ComponentName audio = new ComponentName(app, AudioService.class);
		// Registered for an intent with the START action and the component, so the screen's bind
		// must carry that action to get this binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.cynelia.lagucampursarimp3offline.audio.action.START").setComponent(audio), audio,
				audioService.onBind(null));
	}

	@Test
	public void startsWithTitleControlsAndMenu() {
		startServices();
		// setup() runs create, start, postCreate and resume and makes the window visible, as a
		// launch does.
		AndromoActivity activity = Robolectric.buildActivity(screen).setup().get();

		String title = activity.getString(titleId);
		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(title, actionBar.getTitle().toString());
		assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// No parent screen is declared, so the toolbar offers no Up.
		assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Once inflated, the id no longer finds the ViewStub, and the seek bar and play button of
		// the controls layout become findable.
		assertFalse(activity.findViewById(R.id.music_controls) instanceof ViewStub);
		assertNotNull(activity.findViewById(R.id.seekbar));
		assertNotNull(activity.findViewById(R.id.play));

		// The shadow keeps the menu built in onCreateOptionsMenu; it is null if none was built.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.stop));
	}
}
