/*
 * Sizes an ImageView to the shape of its drawable, and can first shrink the space it may use to a
 * fraction of a chosen ancestor's size. The constructor reads the adjust bits, the ancestor id and
 * two ratios from XML attributes into final fields. onMeasure takes the spec sizes minus padding,
 * caps them by that ancestor, then picks the fit, height-follows-width or width-follows-height
 * case and passes exact specs on to ImageView.onMeasure. With no drawable, no adjust bit or a
 * non-positive intrinsic size, the incoming specs are passed on unchanged.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * These multiply the ancestor's width and height before padding is subtracted. Both default to
     * 1.0, and when both are 1.0 the ancestor cap is skipped.
     */
    private final double heightRatio;
    private final int ratioViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray typedarray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 lets the height follow the width, bit 2 lets the width
        // follow the height. Both bits together fit the drawable inside both limits.
        adjustHeight = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (typedarray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // No id means no ancestor cap is applied.
        ratioViewId = typedarray.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, View.NO_ID);
        widthRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedarray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Spec sizes are used whatever their mode. Padding larger than the size makes these values
        // negative.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Walk up the ancestors to the view whose size limits this one
            for (ViewParent viewparent = getParent(); viewparent instanceof View; viewparent = viewparent.getParent())
            {
                View view = (View)viewparent;
                // Only the nearest ancestor with this id is used. If none matches, the loop stops
                // at the root and nothing is capped.
                if (view.getId() == ratioViewId)
                {
                    android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
                    if (layoutparams != null)
                    {
                        int ancestorWidth;
                        double maxWidth;
                        double maxHeight;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // ancestor's last measured size, which is 0 before it has been measured.
                        if (layoutparams.width > 0)
                        {
                            ancestorWidth = layoutparams.width;
                        } else
                        {
                            ancestorWidth = view.getMeasuredWidth();
                        }
                        maxWidth = (double)ancestorWidth * widthRatio - horizontalPadding;
                        if (layoutparams.height > 0)
                        {
                            maxHeight = (double)layoutparams.height * heightRatio - verticalPadding;
                        } else
                        {
                            maxHeight = (double)view.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A cap of 0 or less is ignored, and a cap only ever shrinks. With an
                        // ancestor 1000 px wide, widthRatio 0.5 and 20 px of padding, the cap is
                        // 480, so 600 becomes 480 while 400 stays.
                        if (maxWidth > 0.0D && availableWidth > maxWidth)
                        {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0D && availableHeight > maxHeight)
                        {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
            }

        }
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (adjustHeight && adjustWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0D && drawableHeight > 0.0D)
                {
                    // The smaller scale keeps both sides in bounds: 400 by 300 available and a 200
                    // by 100 drawable give min(2, 3) = 2, so the content is 400 by 200. Math.abs
                    // keeps the scale non-negative when padding made a size negative.
                    double scale = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));
                    // Adding 0.5 rounds to the nearest pixel, and the padding is added back.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableWidth) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(0.5D + scale * drawableHeight) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            if (adjustHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0D)
                {
                    // The width spec is kept and only the height is forced: 400 px of width with a
                    // 200 by 100 drawable gives a height of 200 plus padding.
                    double height = availableWidth * (double)drawable.getIntrinsicHeight() / drawableWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5D + height) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            if (adjustWidth)
            {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0D)
                {
                    // With 300 px of height and a 200 by 100 drawable, the width is forced to 600
                    // plus padding, even when that exceeds the width spec.
                    double width = availableHeight * (double)drawable.getIntrinsicWidth() / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5D + width) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
    }
}
