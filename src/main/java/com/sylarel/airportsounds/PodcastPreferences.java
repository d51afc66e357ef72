/*
 * Reads the stream mode from the default shared preferences.
 */
package com.sylarel.airportsounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
	/**
	 * The stream mode setting, STREAM by default.
	 */
	static StreamMode getStreamMode(Context context) {
		// A missing setting gives STREAM; a stored name that matches no StreamMode makes valueOf
		// throw IllegalArgumentException.
		return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("stream_mode", StreamMode.STREAM.name()));
	}
}
