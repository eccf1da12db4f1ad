package com.cynelia.lagucampursarimp3offline;

final class Audio548612$17 implements TrackInfoCallback {
	final Audio548612 outer;
	final AudioItem item;

	Audio548612$17( Audio548612 outer, AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( TrackInfo trackInfo ) {
		outer.removeDialog( 3 );
		outer.stopTrackInfoProgressBar();
		outer.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year, so the previous track's values are not
		// shown.
		if ( trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// All fields are set before shoutcastMessage and showDialog run, so those calls see this
		// item's values.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.shoutcastMessage();

		outer.showingTrackInfo = true;
		outer.hideProgressBar();

		outer.showDialog( 2 );
	}
}
