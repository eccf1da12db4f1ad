package com.cynelia.lagucampursarimp3offline;

final class Audio548554$18 implements Runnable {

	final Audio548554 outer;
	final AudioItem item;

	Audio548554$18(Audio548554 audio548554, AudioItem audioitem) {
		outer = audio548554;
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
