/*
 * An ImageView that tints its image by applying a colour from a ColorStateList as a colour filter,
 * with the PorterDuff mode SRC_IN by default. The constructors read the tint attribute either as a
 * colour resource resolved through AppCompatResources or as an inline colour. setTint replaces the
 * list and the mode at runtime, and drawableStateChanged reapplies the filter for stateful lists
 * so that states such as pressed pick their own colour.
 */
package com.sylarel.airportsounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList mTintList;
    private PorterDuff.Mode mTintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (mTintList != null) {
            // When no entry matches the current drawable state, the colour falls back to 0, which
            // is fully transparent.
            setColorFilter(mTintList.getColorForState(getDrawableState(), 0), mTintMode);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource is swallowed here, which leaves the tint unset and the image
        // untinted.
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int res = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A non-zero id is resolved by AppCompat, which also handles selector files. An id
                // of 0 means the attribute holds an inline colour or is absent, in which case the
                // list may be null.
                if (res != 0) {
                    mTintList = AppCompatResources.getColorStateList(context, res);
                } else {
                    mTintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        mTintList = tint;
        mTintMode = tintMode;

        // A null list clears any earlier filter instead of leaving a stale tint on the image.
        if (mTintList != null) {
            super.setColorFilter(mTintList.getColorForState(getDrawableState(), 0), mTintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need to be reapplied, because a single-colour list gives the same
        // colour in every state.
        if (mTintList != null && mTintList.isStateful()) {
            applyTint();
        }
    }
}
