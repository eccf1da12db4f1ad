package com.cynelia.lagucampursarimp3offline;

final class Audio548525$18 implements Runnable {

	final Audio548525 outer;
	final AudioItem item;

	Audio548525$18(Audio548525 audio548525, AudioItem audioitem) {
		outer = audio548525;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This repeats the lookup callback's null-result path, except access$5500 runs before the
		// fields are filled rather than after.
		outer.removeDialog(3);
		outer.access$5300(outer);
		outer.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
