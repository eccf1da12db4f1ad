package com.cynelia.lagucampursarimp3offline;

/**
 * A screen's listener for the audio cache's status changes.
 */
public interface CacheListener extends StatusListener {
}
