package com.cynelia.lagucampursarimp3offline;

final class Audio548612$16 implements MetadataFetcher.DownloadListener {
	final Audio548612 outer;
	final AudioItem item;

	Audio548612$16( Audio548612 outer, AudioItem item ) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult( DownloadResult result ) {
		outer.trackInfoCachedMetadata( item, result );
	}

	@Override
	public final void onFailure( String message, int statusCode ) {
		// Only codes -3 and -1 store the message in lastBadHtml. All other failure codes are
		// ignored.
		switch ( statusCode ) {
		case -3:
		case -1:
			outer.lastBadHtml = message;
			break;
		}
	}
}
