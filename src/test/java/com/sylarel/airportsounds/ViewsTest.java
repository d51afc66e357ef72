/*
 * Checks that TintableImageView turns an inline tint attribute into an SRC_IN colour filter, with
 * #ff0000 giving Color.RED, and that setTint with a null colour removes the filter again.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void tintableImageViewShowsInlineTintAndClearsIt() {
		TintableImageView view = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
		// This comparison relies on PorterDuffColorFilter equality by colour and mode.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		view.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(view.getColorFilter());
	}
}
