package com.cynelia.lagucampursarimp3offline;

final class Audio548554$17 implements ResultCallback {

	final Audio548554 outer;
	final AudioItem item;

	Audio548554$17(Audio548554 audio548554, AudioItem audioitem) {
		outer = audio548554;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null result still reaches showDialog(2), with artist, album and year set to empty
		// strings instead of lookup values.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.access$5500(outer);
		outer.showDialog(2);
	}
}
