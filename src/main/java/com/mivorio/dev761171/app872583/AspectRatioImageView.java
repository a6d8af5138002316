package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes one or both axes from the drawable's aspect ratio. Available space can be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{

    private final boolean adjustHeight;
    private final boolean adjustWidth;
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
        // -1 means no ancestor cap is applied.
        ratioViewId = typedarray.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
        widthRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedarray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedarray.recycle();
    }

    @Override
    protected void onMeasure(int i, int j)
    {
        android.view.View.MeasureSpec.getMode(i);
        android.view.View.MeasureSpec.getMode(j);
        android.view.View.MeasureSpec.getSize(i);
        android.view.View.MeasureSpec.getSize(j);
        int k = getPaddingLeft() + getPaddingRight();
        int l = getPaddingTop() + getPaddingBottom();
        double d = k;
        double d1 = android.view.View.MeasureSpec.getSize(i) - k;
        double d2 = android.view.View.MeasureSpec.getSize(j) - l;
        // The ancestor cap applies only when an ancestor id is given and at least one ratio
        // differs from 1.0.
        if (ratioViewId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D))
        {
            // Walk up the ancestors to the view whose size limits this one
            for (ViewParent viewparent = getParent(); viewparent instanceof View; viewparent = viewparent.getParent())
            {
                View view = (View)viewparent;
                if (view.getId() == ratioViewId)
                {
                    android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
                    if (layoutparams != null)
                    {
                        int i1;
                        double d3;
                        double d4;
                        double d5;
                        // A fixed layout width takes priority over the measured width. A measured
                        // size of 0 gives a non-positive cap, which is ignored below.
                        if (layoutparams.width > 0)
                        {
                            i1 = layoutparams.width;
                        } else
                        {
                            i1 = view.getMeasuredWidth();
                        }
                        // Cap on content width, e.g. an ancestor 400 px wide, ratio 0.5 and 20 px
                        // horizontal padding give 180.
                        d3 = (double)i1 * widthRatio - d;
                        if (layoutparams.height > 0)
                        {
                            d4 = d3;
                            d5 = (double)layoutparams.height * heightRatio - (double)l;
                        } else
                        {
                            d5 = (double)view.getMeasuredHeight() * heightRatio - (double)l;
                            d4 = d3;
                        }
                        // Caps only shrink the available space, never enlarge it.
                        if (d4 > 0.0D && d1 > d4)
                        {
                            d1 = d4;
                        }
                        if (d5 > 0.0D && d2 > d5)
                        {
                            d2 = d5;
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
                double d13 = drawable.getIntrinsicWidth();
                double d14 = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size (e.g. -1) fall back to default measuring.
                if (d13 > 0.0D && d14 > 0.0D)
                {
                    // Takes the smaller scale so the image fits both limits. abs() keeps it
                    // positive when padding exceeds the spec size. E.g. 300x200 available and a
                    // 100x100 drawable give scale 2, so 200x200.
                    double d15 = Math.min(Math.abs(d1 / d13), Math.abs(d2 / d14));
                    // Adding 0.5 rounds to the nearest pixel. Padding is added back, and
                    // 0x40000000 is MeasureSpec.EXACTLY.
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec((int)(0.5D + d15 * d13) + k, 0x40000000), android.view.View.MeasureSpec.makeMeasureSpec((int)(0.5D + d15 * d14) + l, 0x40000000));
                    return;
                } else
                {
                    super.onMeasure(i, j);
                    return;
                }
            }
            if (adjustHeight)
            {
                double d9 = drawable.getIntrinsicWidth();
                if (d9 > 0.0D)
                {
                    // E.g. a width of 300 with a 160x90 drawable gives 168.75, which rounds to
                    // 169.
                    double d10 = d1 * (double)drawable.getIntrinsicHeight() / d9;
                    super.onMeasure(i, android.view.View.MeasureSpec.makeMeasureSpec((int)(0.5D + d10) + l, 0x40000000));
                    return;
                } else
                {
                    super.onMeasure(i, j);
                    return;
                }
            }
            if (adjustWidth)
            {
                double d5 = drawable.getIntrinsicHeight();
                if (d5 > 0.0D)
                {
                    // Same as the height case with axes swapped: the width follows the available
                    // height.
                    double d6 = d2 * (double)drawable.getIntrinsicWidth() / d5;
                    super.onMeasure(android.view.View.MeasureSpec.makeMeasureSpec((int)(0.5D + d6) + k, 0x40000000), j);
                    return;
                } else
                {
                    super.onMeasure(i, j);
                    return;
                }
            } else
            {
                super.onMeasure(i, j);
                return;
            }
        } else
        {
            super.onMeasure(i, j);
            return;
        }
    }
}
