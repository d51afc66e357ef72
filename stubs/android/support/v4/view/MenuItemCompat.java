/*
 * Stand-in for the support library's MenuItemCompat (served only as an AAR) under the names
 * ProGuard gave the two members the app calls: b shows an item's work in progress as a spinning
 * action view, a ends it. The spinner is the app's layout refresh_progress.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static MenuItem a(MenuItem item) {
		return item.setActionView(null);
	}

	public static MenuItem b(MenuItem item) {
		return item.setActionView(com.sylarel.airportsounds.R.layout.refresh_progress);
	}
}
