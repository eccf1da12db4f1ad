package com.cynelia.lagucampursarimp3offline;

import android.os.AsyncTask;

/**
 * A background lookup behind the track info dialog: NonIcyMetadataFetcher for a live stream,
 * AssetInfoLoader and HttpInfoLoader for a file track. The screens keep the running one so that
 * cancelling the progress dialog cancels it; a cancelled lookup calls no listener.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
