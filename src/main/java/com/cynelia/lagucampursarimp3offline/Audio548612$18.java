package com.cynelia.lagucampursarimp3offline;

final class Audio548612$18 implements Runnable {
	final Audio548612 outer;
	final AudioItem item;

	Audio548612$18( Audio548612 outer, AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when no track info is available. It shows the dialog with only the
		// item's title and description.
		outer.removeDialog( 3 );
		outer.stopTrackInfoProgressBar();
		outer.hideProgressBar();
		outer.trackInfoTitle = item.title;
		// The fields are cleared rather than left alone, so details from an earlier track are not
		// shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.shoutcastMessage();

		outer.showingTrackInfo = true;

		outer.showDialog( 2 );
	}
}
