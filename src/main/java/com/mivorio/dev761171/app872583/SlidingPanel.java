/*
 * Linear layout that reads a duration from XML, defaulting to 300, and loads the fade animation.
 * It keeps a listener that sets the panel to GONE when an animation ends. SavedState carries a
 * single int through a Parcel, after the base view state.
 */
package com.mivorio.dev761171.app872583;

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
	private boolean hidden = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is absent, the value stays at 300, the same as the field's initial
        // value.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        array.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE takes the panel out of layout once the animation finishes, rather than only
			// hiding it.
			setVisibility(GONE);
		}
		@Override public final void onAnimationRepeat(Animation animation) {}
		@Override public final void onAnimationStart(Animation animation) {}
	};

	static class SavedState extends View.BaseSavedState {
		int savedInt;

		/**
		 * Reads must follow the order writeToParcel used: the base state first, then the int.
		 */
		private SavedState(Parcel in) {
			super(in);
			savedInt = in.readInt();
		}

		@Override public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedInt);
		}

		/**
		 * Parcelable needs this CREATOR to rebuild instances from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
			@Override public SavedState[] newArray(int size) {return new SavedState[size];}
		};
	}
}
