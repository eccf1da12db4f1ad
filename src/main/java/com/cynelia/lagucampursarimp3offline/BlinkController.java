/*
 * start posts a loop runnable on the main looper that runs the tick and re-posts itself every 500
 * ms, so the tick always runs on the main thread whichever thread calls start. stop removes the
 * pending post, which ends the loop.
 */
package com.cynelia.lagucampursarimp3offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start until stop; the screens use it to
 * blink the current-time label while playback is paused.
 */
public class BlinkController
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable loop = new Runnable()
	{
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starting again while running restarts the ticks instead of adding a second series.
	 */
	public void start()
	{
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
