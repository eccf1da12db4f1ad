package com.cynelia.lagucampursarimp3offline;

final class Audio548525$16 implements PlaylistListener {

	final Audio548525 outer;
	final AudioItem item;

	Audio548525$16(Audio548525 audio548525, AudioItem audioitem) {
		outer = audio548525;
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
