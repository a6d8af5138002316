/*
 * Image view that tints its drawable with a color filter taken from a ColorStateList. The list
 * comes from the tint attribute at construction or from setTint. The color is picked for the
 * current drawable state and is picked again whenever that state changes and the list is stateful.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose color filter can be tinted from XML.
 */
public class TintableImageView extends ImageView {
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tint = tint;
		this.tintMode = tintMode;
		if (tint != null) {
			// The color matching the current drawable state is used, or 0 if no state matches.
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			// A null tint removes the filter, though the given mode is still stored.
			super.clearColorFilter();
		}
	}
	private void applyTint() {
		if (tint != null) {
			// Does nothing when no tint is set, so an existing color filter stays as it is.
			setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}
	private void loadAttributes(final Context context, final AttributeSet attributeSet, final int defStyle) {
		if (context == null) {return;}

		try {
			final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
			final int tintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
			// A resource reference is resolved through AppCompatResources; otherwise the
			// attribute's value is read directly as a color state list.
			this.tint = (tintId != 0) ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId) : array.getColorStateList(R.styleable.TintableImageView_tint);
			array.recycle();
			applyTint();
		} catch (final Resources.NotFoundException e) {
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only a stateful list can yield a different color for the new state, so other lists are
		// not reapplied.
		if ((tint != null) && tint.isStateful()) {
			applyTint();
		}
	}
}
