/*
 * Formats a duration for display.
 */
package com.sylarel.airportsounds;

import java.util.Locale;

final class TimeFormat {
	/**
	 * Milliseconds as minutes and seconds, e.g. 75000 gives "1:15".
	 */
	static String format(long millis) {
		// Minutes are not folded into hours and seconds are truncated: 3600000 gives "60:00" and
		// 1999 gives "0:01".
		return String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60);
	}
}
