/*
 * Holds one cached track's state, which AudioCacheMap changes in place; a new entry starts not
 * downloaded, with status NONE, an empty path and progress 0.
 */
package com.sylarel.airportsounds;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	boolean downloaded;
	Status status = Status.NONE;
	String path = "";
	int progress;

	/**
	 * The shared entry that stands for no entry: it is never stored in a map.
	 */
	static CacheItem empty() {
		return EMPTY;
	}
}
