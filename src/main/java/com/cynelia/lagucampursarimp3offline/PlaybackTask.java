package com.cynelia.lagucampursarimp3offline;

/**
 * Marks the background workers a player screen keeps a reference to while it is bound, such as
 * the audio cache service.
 */
public interface PlaybackTask {
}
