package com.sylarel.airportsounds;

/**
 * The attribute arrays that the project's custom views read, each index being the place of an
 * attribute in its array.
 */
final class Styleables {
	static final class Attrs {
		// 0: tint
		static final int[] TintableImageView = { R.attr.tint };
		// 0: animationDuration
		static final int[] SlidingPanel = { R.attr.animationDuration };
	}
}
