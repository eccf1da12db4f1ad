package com.cynelia.lagucampursarimp3offline;

import android.widget.Toast;

final class Audio548612$19 implements Runnable {
	final Audio548612 outer;

	Audio548612$19( Audio548612 outer ) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Unlike the other callbacks, this closes dialog 3 without opening dialog 2.
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
