/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads.
 */
package com.sylarel.airportsounds;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
	static void setupAds(Activity activity, LinearLayout adLayout) {
	}

	static void refresh() {
	}
}
