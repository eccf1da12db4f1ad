/*
 * Each step has its own states: LOADING to CANCELLED_LOADING for loads, EXPANDING to
 * CANCELLED_EXPANDING for expands, and SAVING to ERROR_SAVING for saves.
 */
package com.cynelia.lagucampursarimp3offline;

/**
 * State of a playlist manager's last load, expand or save, kept in its preferences by name and
 * sent with its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
