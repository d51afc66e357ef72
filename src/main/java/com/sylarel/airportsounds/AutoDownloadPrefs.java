/*
 * Holds the auto-download switch for the whole process; volatile, so a write on one thread is seen
 * by the others.
 */
package com.sylarel.airportsounds;

/**
 * The auto-download setting: whether tracks may be downloaded to the cache. It is on by default.
 */
final class AutoDownloadPrefs {
	static volatile boolean enabled = true;

	static boolean isEnabled() {
		return enabled;
	}
}
