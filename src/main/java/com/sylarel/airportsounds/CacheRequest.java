/*
 * Declares the cache operations that AudioCacheMap implements, so callers can read and update
 * entries and hear of status changes without knowing how they are stored.
 */
package com.sylarel.airportsounds;

/**
 * What can be asked of an audio cache: each entry is keyed by the uri of the audio it caches.
 */
public interface CacheRequest {
	interface Listener {
		void onStatusChange(String fileName, CacheItem.Status status);
	}

	void setListener(Listener listener);

	void setDownloaded(String fileName, boolean downloaded);

	void setProgress(String fileName, int progress);

	void setProgressAndStatus(String fileName, int progress, CacheItem.Status status);

	void setStatus(String fileName, CacheItem.Status newStatus);

	CacheItem.Status getStatus(String fileName);

	void setPath(String fileName, String path);

	String getPath(String fileName);

	boolean isCached(String fileName);

	boolean contains(String fileName);

	/**
	 * generatePath and getFileName undo each other: a path made from a uri gives that uri back.
	 */
	String generatePath(String fileName);

	String getFileName(String path);

	CacheItem getItem(String fileName);

	String getCacheDirectory();
}
