/*
 * A RecyclerView that drops its adapter each time it leaves the window. It passes true to
 * swapAdapter so the current child views are removed and recycled rather than kept attached to an
 * adapter that is gone.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter and recycle the existing child views once detached.
        swapAdapter(null, true);
    }
}
