/*
 * Computes the gap around each RecyclerView item so that edge items get a full `spacing` on their
 * outer sides and neighbours get half each on shared sides, making every gap equal. Linear layouts
 * are handled by scroll direction, while grid and staggered layouts are handled by column and row,
 * worked out from the adapter position and spanCount.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

/**
 * spanCount defaults to 1 for plain lists. It must match the grid's span count and must not be 0,
 * since it is used as a divisor.
 */
class SpacingItemDecoration (private val spacing: Int, private val spanCount: Int=1) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // GridLayoutManager is a subclass of LinearLayoutManager, so grids also pass through this
        // block. The grid block below then overwrites all four sides.
        if (parent.layoutManager is LinearLayoutManager) {
            val manager = parent.layoutManager as LinearLayoutManager
            if (manager.canScrollVertically()) {
                with(outRect) {
                    // In a vertical list the first item gets full space above and the last item
                    // full space below. Between two items the gap is spacing/2 + spacing/2, so
                    // with spacing 16 every gap is 16. A list with a single item takes the first
                    // branch.
                    if (parent.getChildAdapterPosition(view) == 0) {
                        top = spacing
                        bottom = spacing / 2
                    } else if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
                        top = spacing / 2
                        bottom = spacing
                    } else {
                        top = spacing / 2
                        bottom = spacing / 2
                    }
                    left = spacing
                    right = spacing
                }
            } else {
                // Horizontal lists mirror the vertical case, putting the full space on the left of
                // the first item and on the right of the last.
                with(outRect) {
                    if (parent.getChildAdapterPosition(view) == 0) {
                        right = spacing / 2
                        left = spacing
                    } else if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
                        right = spacing
                        left = spacing / 2
                    } else {
                        right = spacing / 2
                        left = spacing / 2
                    }
                    top = spacing
                    bottom = spacing
                }
            }
        }

        if (parent.layoutManager is GridLayoutManager || parent.layoutManager is StaggeredGridLayoutManager) {

            // column and row of the item in the grid
            val itemPosition = parent.getChildAdapterPosition(view)
            // Columns and rows assume items fill the grid in adapter order, one span each. With
            // spanCount 3 and 7 items, the last row is 6 / 3 = 2, and item 4 sits at column 1, row
            // 1.
            val column = itemPosition % spanCount
            val row = itemPosition / spanCount
            // index of the last row
            val lastRow = (parent.adapter!!.itemCount - 1) / spanCount

            // For example, with spacing 16 and spanCount 3, item 2 (row 0, column 2) gets top 16,
            // bottom 8, right 16, left 8. When all items fit in one row, row 0 is also the last
            // row, and this branch is the one taken.
            if (row == 0) {
                with(outRect) {
                    top = spacing
                    bottom = spacing / 2
                    if (column == spanCount - 1) {
                        right = spacing
                        left = spacing / 2
                    } else {
                        if (column == 0) {
                            right = spacing / 2
                            left = spacing
                        } else {
                            right = spacing / 2
                            left = spacing / 2
                        }
                    }
                }
            } else if (row == lastRow) {
                // In the last row, item 6 (column 0) gets top 8, bottom 16, left 16, right 8.
                with(outRect) {
                    top = spacing / 2
                    bottom = spacing
                    if (column == spanCount - 1) {
                        right = spacing
                        left = spacing / 2
                    } else {
                        if (column == 0) {
                            right = spacing / 2
                            left = spacing
                        } else {
                            right = spacing / 2
                            left = spacing / 2
                        }
                    }
                }
            } else {
                // Middle rows get half spacing above and below, and full spacing only at the left
                // or right edge column. For example, item 4 gets 8 on all four sides.
                with(outRect) {
                    top = spacing / 2
                    bottom = spacing / 2
                    if (column == spanCount - 1) {
                        right = spacing
                        left = spacing / 2
                    } else {
                        if (column == 0) {
                            right = spacing / 2
                            left = spacing
                        } else {
                            right = spacing / 2
                            left = spacing / 2
                        }
                    }
                }
            }
        }
    }
}
