/*
 * Maps an activity's index to its title in the app's title array, giving an empty string for any
 * index outside it.
 */
package com.sylarel.airportsounds;

import android.content.Context;

final class ActivityTitles {
	/**
	 * The title of the activity at that index of R.array.activity_000_classes, "" for none.
	 */
	static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : "";
	}
}
