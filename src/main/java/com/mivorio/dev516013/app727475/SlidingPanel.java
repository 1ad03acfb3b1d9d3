/*
 * A LinearLayout that reads a slide duration from its XML attributes, loads a fade animation, and
 * defines a parcelable saved state holding one int, plus an animation listener that hides the
 * panel once an animation ends.
 */
package com.mivorio.dev516013.app727475;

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
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout omits slideDuration, and recycle must follow
		// obtainStyledAttributes so the pooled array is returned.
		duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Stores one int after the superclass state, and the Parcel constructor reads in the same
	 * order writeToParcel writes, so changing one side requires changing the other.
	 */
	static class SavedState extends BaseSavedState {
	    int state;

	    private SavedState(Parcel in) {
	        super(in);
	        state = in.readInt();
	    }

	    @Override public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        out.writeInt(state);
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR =
	            new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}
	
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel stops taking layout space once the
			// animation finishes.
			setVisibility(View.GONE);
		}
		
		@Override public void onAnimationRepeat(Animation animation) {}
		@Override public void onAnimationStart(Animation animation) {}
	};
}
