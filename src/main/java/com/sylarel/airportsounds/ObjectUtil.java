/*
 * Null-tolerant equality: two nulls are equal, null and a non-null value never are, and otherwise
 * a.equals(b) decides.
 */
package com.sylarel.airportsounds;

final class ObjectUtil {
	/**
	 * Equal by equals, and two nulls are equal.
	 */
	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
