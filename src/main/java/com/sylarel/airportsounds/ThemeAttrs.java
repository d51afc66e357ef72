/*
 * Looks up single attributes in a context's theme: read wraps one attribute in a TypedArray, and
 * each getter takes its value at index 0 and recycles the array before returning.
 */
package com.sylarel.airportsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
final class ThemeAttrs {
	private static TypedArray read(Context context, int attr) {
		// The caller must recycle the returned array.
		return context.obtainStyledAttributes(new int[] { attr });
	}

	/**
	 * The resource a theme attribute names, 0 when the theme has none.
	 */
	static int getResourceId(Context context, int attr) {
		TypedArray array = read(context, attr);
		int id = array.getResourceId(0, 0);
		array.recycle();
		return id;
	}

	static Context getThemedContext(Context context, int theme) {
		// The wrapper applies the given theme on top of the context, so lookups through it see
		// that theme's attributes.
		return new ContextThemeWrapper(context, theme);
	}

	/**
	 * The colour of a theme attribute, 0 when the theme has none.
	 */
	static int getColor(Context context, int attr) {
		TypedArray array = read(context, attr);
		int color = array.getColor(0, 0);
		array.recycle();
		return color;
	}

	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour faded to the theme's disabled alpha.
	 */
	static int getSecondaryColor(Context context, int activeColor) {
		TypedArray array = read(context, android.R.attr.disabledAlpha);
		// A theme without disabledAlpha gives 0.5; an opaque colour of alpha 255 then becomes
		// alpha round(127.5) = 128, with red, green and blue unchanged.
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
