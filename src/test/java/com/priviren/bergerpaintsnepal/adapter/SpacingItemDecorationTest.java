/*
 * Checks that SpacingItemDecoration(16, 1) puts 16 px on the outer edge of a list's first and last
 * items and 8 px on every inner edge, in both vertical and horizontal linear lists. A 300 × 300
 * list of twenty 100 px items shows only the first few. The test therefore reads the offsets of
 * the first and last laid-out children, then scrolls to item 19 and reads its offsets. Two inner
 * halves of 8 make 16 between neighbours, which matches the outer spacing.
 */
package com.priviren.bergerpaintsnepal.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpacingItemDecorationTest {

    /** In a list longer than the screen, only its first and last items get the full spacing on their outer edge. */
    @Test
    public void onlyTheListsEndsGetTheOuterSpacing() {
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
            // reverseLayout is false, so the list's start is its top or left edge.
            list.setLayoutManager(new LinearLayoutManager(list.getContext(), orientation, false));
            list.addItemDecoration(new SpacingItemDecoration(16, 1));
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View item = new View(parent.getContext());
                    // With 100 px items in a 300 px list only about three fit, far fewer than 20.
                    item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                    return new RecyclerView.ViewHolder(item) {
                    };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }

                @Override
                public int getItemCount() {
                    return 20;
                }
            });
            // Decoration offsets exist only after a measure and layout pass.
            layOut(list);
            View first = list.getChildAt(0);
            View lastShown = list.getChildAt(list.getChildCount() - 1);
            // Guards the premise: the last laid-out child is not item 19, so its end edge must be
            // an inner one.
            assertTrue(list.getChildAdapterPosition(lastShown) < 19);
            assertEquals(16, before(list, first, orientation));
            assertEquals(8, after(list, first, orientation));
            assertEquals(8, before(list, lastShown, orientation));
            assertEquals(8, after(list, lastShown, orientation));

            // scrollToPosition only records the target; the next layout attaches item 19.
            list.scrollToPosition(19);
            layOut(list);
            // The holder for item 19 exists only once that layout has attached it.
            View last = list.findViewHolderForAdapterPosition(19).itemView;
            assertEquals(8, before(list, last, orientation));
            assertEquals(16, after(list, last, orientation));
        }
    }

    private static void layOut(RecyclerView list) {
        // EXACTLY 300 on both axes fixes the list size whatever the test screen is.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 300);
    }

    // spacing on the side facing the list's start (top or left), and on the side facing its end
    private static int before(RecyclerView list, View item, int orientation) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        // Vertical lists read the top and bottom offsets, horizontal ones the left and right
        // offsets.
        return orientation == LinearLayoutManager.VERTICAL ? manager.getTopDecorationHeight(item) : manager.getLeftDecorationWidth(item);
    }

    private static int after(RecyclerView list, View item, int orientation) {
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        return orientation == LinearLayoutManager.VERTICAL ? manager.getBottomDecorationHeight(item) : manager.getRightDecorationWidth(item);
    }
}
