/*
 * A LinearLayout that reads an optional animation duration from its XML attributes and loads a
 * fade animation once, at construction. A nested saved-state type carries one int through a
 * Parcel. An animation listener hides the panel with GONE when an animation it is attached to
 * finishes.
 */
package com.sylarel.airportsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean isPanelOpen = false;
	// Preloaded fade animation
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// When the attribute is absent, the value falls back to 300, the same as the field default.
		animationDuration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		// The TypedArray is recycled right after the duration is read, so the framework can reuse
		// it.
		array.recycle();

		// Preload animation
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The parent state is written before the int, and the Parcel constructor reads them back in
	 * the same order, so the two methods must stay in step.
	 */
	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			// GONE, unlike INVISIBLE, also takes the panel out of layout, so its siblings reclaim
			// the space.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
}
