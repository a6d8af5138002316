/*
 * Item decoration for a linear RecyclerView. getItemOffsets reserves the space and onDraw paints
 * the divider into that space, and both ask shouldDrawDivider, so they always agree on which items
 * get a divider. Extra space of one padding is added before the first content item and after the
 * last item. The first content item is position 1, because hasHeader is set to true in the
 * constructor.
 */
package com.mivorio.dev761171.app872583;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider above each item except the first one, but only where the item's
 * view holder asks for it, and adds extra space at the first content item and the last item.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private int orientation;
    private Drawable divider;
    private int padding ;
    private boolean hasHeader;
    private int offset;
    private boolean defaultDivider;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation ){
        // The divider drawable comes from the theme's listDivider attribute.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();

        // Only the two LinearLayoutManager orientations are accepted; any other value throws
        // before a field is set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge offset before the first content item and after the last item is the same size
        // as the padding.
        offset = padding;

    }

    // Implemented by view holders that decide whether a divider is drawn above them.
    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerVisibility) {
            return ((DividerVisibility) vh).isDividerVisible();
        } else {
            // Used for view holders that don't implement DividerVisibility; nothing in this class
            // assigns it.
            return defaultDivider;
        }
    }

   @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int offsetStart = 0;
        int offsetEnd = 0;

        // Because of the else-if, a list whose first content item is also its last gets only the
        // start offset.
        if (position == (hasHeader ? 1 : 0)) {
            offsetStart = offset;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            offsetEnd = offset;
        }
        // Both position 0 and NO_POSITION (-1) fail the position > 0 test, so they never get a
        // divider gap.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The gap above a divider item is padding plus the divider's intrinsic size, and
                // the second outRect.set replaces the first. Example with padding 16 and a 1px
                // divider: a middle item gets top 17, the last item gets top 17 and bottom 16, and
                // item 1 under the header gets top 16 + 16 + 1 = 33.
                offsetStart += padding;
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                offsetStart += divider.getIntrinsicHeight();
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                offsetStart += padding;
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                offsetStart += divider.getIntrinsicWidth();
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // In vertical mode the divider spans the parent's width inside its horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();


            final int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();
            // Position 0 never has a line drawn above it, as getItemOffsets reserves no space
            // there.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds a non-negative translation to the nearest
                    // pixel, so the divider follows items while they animate.
                    int translation = (int) (child.getTranslationY() + 0.5f);
                    // The line ends at the top of the child's margin box, in the gap reserved
                    // above it, and is as tall as the divider's intrinsic height.
                    final int top = (child.getTop() - params.topMargin) - dividerHeight + translation;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else { // horizontal
            // In horizontal mode the divider spans the parent's height inside its vertical
            // padding.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounded the same way as the vertical translation, so the divider follows
                    // horizontally animated items.
                    int translation = (int) (child.getTranslationX() + 0.5f);
                    // Ends at the left of the child's margin box, in the gap reserved before it.
                    final int left = (child.getLeft() - params.leftMargin) - dividerWidth + translation;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }

            }
        }
    }


}
