/*
 * Checks that SelectiveDividerItemDecoration draws its divider in the gap before each row after
 * the first, in both vertical and horizontal lists. The decoration's private divider is swapped
 * for a drawable that records its bounds instead of painting. A 400×400 RecyclerView of three
 * fixed-size rows is then laid out and onDraw is called once. Each recorded rectangle is compared
 * with the leading edge of its row.
 */
package com.mivorio.dev761171.app872583;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /**
     * Every holder reports its divider as visible, so the test covers the case where no row opts
     * out of a divider.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerVisible() {
            return true;
        }
    }

    /** Each divider is drawn in the gap reserved before its row, where the row does not cover it. */
    @Test
    public void aDividerLiesInTheGapBeforeItsRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both orientations run the same steps; vertical only decides which row size is 400 and
        // which edge and extent are compared.
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            final boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            final List<Rect> drawn = new ArrayList<Rect>();
            // The drawable reports 2 pixels both ways and copies its bounds on each draw, so drawn
            // holds one Rect per divider in drawing order. The copy matters because getBounds
            // hands back the drawable's own Rect, which the next setBounds would overwrite.
            ColorDrawable line = new ColorDrawable(Color.BLACK) {
                @Override
                public int getIntrinsicHeight() {
                    return 2;
                }

                @Override
                public int getIntrinsicWidth() {
                    return 2;
                }

                @Override
                public void draw(Canvas canvas) {
                    drawn.add(new Rect(getBounds()));
                }
            };
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            // The field is replaced after construction, so whatever drawable the constructor chose
            // is never drawn here.
            Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
            divider.setAccessible(true);
            divider.set(decoration, line);
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
            list.addItemDecoration(decoration);
            list.setAdapter(new RecyclerView.Adapter<Row>() {
                @Override
                public Row onCreateViewHolder(ViewGroup parent, int type) {
                    View view = new View(parent.getContext());
                    // Each row spans the full 400 pixels across the list and 50 along it, so three
                    // rows and their gaps fit and all three stay attached as children 0 to 2.
                    view.setLayoutParams(new RecyclerView.LayoutParams(vertical ? 400 : 50, vertical ? 50 : 400));
                    return new Row(view);
                }

                @Override
                public void onBindViewHolder(Row row, int position) {
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            // The list is never attached to a window, so it only gets children through this
            // explicit exact measure and layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 400);
            // onDraw is called directly on a throwaway bitmap canvas, with null as the state
            // argument.
            decoration.onDraw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)), list, null);

            // Three rows give two dividers, as none is drawn before the first row.
            assertEquals(2, drawn.size());
            for (int i = 1; i < 3; i++) {
                View row = list.getChildAt(i);
                Rect rect = drawn.get(i - 1);
                // The divider must end exactly where its row begins: for example, a vertical row
                // whose top is 52 needs a rect from 50 to 52, thick as the drawable's 2 pixels.
                assertEquals(vertical ? row.getTop() : row.getLeft(), vertical ? rect.bottom : rect.right);
                assertEquals(2, vertical ? rect.height() : rect.width());
            }
        }
    }
}
