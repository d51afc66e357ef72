/*
 * Stand-in for the support library's AppCompatResources (served only as an AAR): it hands on to
 * the framework's own colour state list loading.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
	public static ColorStateList getColorStateList(Context context, int resId) {
		return context.getColorStateList(resId);
	}
}
