/*
 * Checks three helpers on their own: TimeFormatter's truncating m:ss text, BlinkController's
 * half-second ticks on the main looper, and AndromoActivity.ParentChecker against two screen
 * subclasses that override only their parent names.
 */
package com.cynelia.lagucampursarimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the base screen's helpers that the screens rely on: the m:ss time text, the blink
 * ticks of the paused time label, and the parent check behind the toolbar's Up.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHelpersTest {

	/** A screen whose parent is another declared screen. */
	public static class WithDeclaredParent extends Audio548525 {
		/**
		 * Names a real screen class, so the check can resolve it.
		 */
		@Override
		public String[] getParentClassNamesArray() {
			return new String[] { Audio548612.class.getName() };
		}
	}

	/** A screen whose parent is no activity of the app. */
	public static class WithUnknownParent extends Audio548525 {
		@Override
		public String[] getParentClassNamesArray() {
			// Names a class the app does not have.
			return new String[] { "com.cynelia.lagucampursarimp3offline.NoSuchScreen" };
		}
	}

	@Test
	public void formatsMillisecondsAsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 59999 ms truncates to 59 s, not 1:00.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:01", TimeFormatter.format(61000));
		// 3700000 ms is 3700 s, which is 61 minutes and 40 seconds; the minutes are not capped.
		assertEquals("61:40", TimeFormatter.format(3700000));
	}

	@Test
	public void blinkTicksEveryHalfSecondUntilStopped() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkController blink = new BlinkController(ticks::incrementAndGet);

		blink.start();
		blink.start(); // a second start must not add a second series of ticks
		shadowOf(Looper.getMainLooper()).idle();
		// The first tick comes as soon as the looper runs.
		assertEquals(1, ticks.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// A further 1000 ms gives two more ticks, one per 500 ms.
		assertEquals(3, ticks.get());

		blink.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// After stop, two more seconds add no ticks.
		assertEquals(3, ticks.get());
	}

	@Test
	public void parentIsReachableOnlyWhenDeclaredAsActivity() {
		AndromoActivity declared = Robolectric.buildActivity(WithDeclaredParent.class).get();
		AndromoActivity unknown = Robolectric.buildActivity(WithUnknownParent.class).get();

		assertTrue(new AndromoActivity.ParentChecker().isReachable(declared, "material"));
		assertFalse(new AndromoActivity.ParentChecker().isReachable(unknown, "material"));
	}
}
