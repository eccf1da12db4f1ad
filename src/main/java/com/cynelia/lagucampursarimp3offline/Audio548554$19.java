package com.cynelia.lagucampursarimp3offline;

import android.widget.Toast;

final class Audio548554$19 implements Runnable {

	final Audio548554 outer;

	Audio548554$19(Audio548554 audio548554) {
		outer = audio548554;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; only dialog 3 is dismissed here.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
