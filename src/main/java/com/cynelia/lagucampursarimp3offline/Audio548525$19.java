package com.cynelia.lagucampursarimp3offline;

import android.widget.Toast;

final class Audio548525$19 implements Runnable {

	final Audio548525 outer;

	Audio548525$19(Audio548525 audio548525) {
		outer = audio548525;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; only dialog 3 is dismissed here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
