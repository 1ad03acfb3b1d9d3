/*
 * Fourteen lifecycle states for playlist loading, expanding and saving, each one persisted and
 * parsed back by its exact constant name.
 */
package com.mivorio.dev516013.app727475;

/**
 * Status of the last load, expand or save of a playlist manager. The managers store name() in
 * their preferences and activities read it back with valueOf, so the names must not change.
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
