/*
 * Layout that paints a scrim drawable over the window-inset margins around its content.
 * fitSystemWindows keeps a copy of the insets and enables drawing only when a drawable was loaded
 * from the insetForeground attribute. draw then renders the children first and the scrim on top of
 * them, in four strips. The drawable's callback points at this view only while the view is
 * attached.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private final Rect scrimRect = new Rect();
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (array == null) return;

        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();
        // Drawing starts disabled; fitSystemWindows turns it back on once insets arrive, if a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Undoing the scroll offset keeps the strips fixed to the visible edges instead of
            // moving them with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // The top and bottom strips span the full width, and the side strips cover only the
            // height between them, so each corner is painted once. Example: width 100, height 200,
            // insets top 24, bottom 48, left 0 give top (0,0,100,24), bottom (0,152,100,200) and
            // left (0,24,0,152), which is empty.
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed by this layout.
        return true;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable ask this view to redraw; it is cleared on detach so the drawable holds
        // no reference to a detached view.
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
