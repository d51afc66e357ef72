/*
 * The manager's phases for loading, expanding and saving a playlist, each with its outcomes, plus
 * UNKNOWN.
 */
package com.sylarel.airportsounds;

/**
 * Where the playlist manager stands with its playlist.
 */
public enum PlaylistStatus {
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
