package com.cynelia.lagucampursarimp3offline;

final class Audio548554$16 implements PlaylistListener {

	final Audio548554 outer;
	final AudioItem item;

	Audio548554$16(Audio548554 audio548554, AudioItem audioitem) {
		outer = audio548554;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		outer.access$3300(outer, item, streammetadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; every other error code is ignored.
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}
			outer.lastBadHtml = html;

	}
}
