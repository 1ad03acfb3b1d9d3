/*
 * An ImageView that tints its image with a color state list taken from the imageTintColor
 * attribute or passed to setImageTint. The color for the current drawable state is applied as a
 * color filter using a Porter-Duff mode, SRC_IN by default. When the list is stateful, that color
 * is reapplied on every drawable state change.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tint = null;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void applyTint() {
	    if (tint == null) return;
	    // Uses color 0 when no entry matches the current state, and a null tint returns early,
	    // leaving any existing filter untouched.
	    final int colorForState = tint.getColorForState(getDrawableState(), 0);
	    setColorFilter(colorForState, tintMode);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Catching NotFoundException means a missing color resource leaves the view untinted
		// instead of failing inflation.
		try {
			if (context == null) return;
			final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
			// A resource reference is resolved through AppCompatResources, and otherwise the
			// attribute is read as a direct color list, which can be null.
			int resId = a.getResourceId(R.styleable.TintableImageView_imageTintColor, 0);
			if (resId != 0) {
				tint = AppCompatResources.getColorStateList(context, resId);
			} else {
				tint = a.getColorStateList(R.styleable.TintableImageView_imageTintColor);
			}
			a.recycle();
			applyTint();
		} catch (Resources.NotFoundException e) {
			
		}
	}
	
	public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tint = tint;
		this.tintMode = tintMode;
		// Passing null clears the filter, while the given mode is stored either way.
		if (tint != null) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A stateless list never changes color with state, so it needs no reapplying.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}
}
