/*
 * Drives the colour catalogue screen against the catalogue service: a list of colour groups, one
 * tab per colour type, and a pager whose current page holds a paged grid of colours. The first
 * test walks the load path (groups, then types, then colour pages), loads a further page from the
 * grid's last row, and then switches groups. The second test holds every background request in a
 * queue and runs them one at a time. It checks that a group tapped before the types arrive does
 * not change the group shown. titlesOf and colourGrid read only laid-out rows, so the waits poll
 * until those rows exist.
 */
package com.priviren.bergerpaintsnepal.ui;

import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to lay out a whole page of colour rows
public class ColorCatalogueActivityTest {

    @Test
    public void downloadsGroupsTypesAndPagesOfColours() throws Exception {
        ColorCatalogueActivity activity = Robolectric.buildActivity(ColorCatalogueActivity.class).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rvColorCategory);
        TabLayout tabs = activity.findViewById(R.id.tlType);
        ViewPager pager = activity.findViewById(R.id.vpColors);

        // Waits until the pager is set and its first page shows at least one titled row.
        waitFor(() -> pager.getAdapter() != null && titlesOf(colourGrid(pager)).length() > 0);
        assertEquals(3, groups.getAdapter().getItemCount());
        assertEquals(2, tabs.getTabCount());
        assertEquals("REDS", ((TextView) activity.findViewById(R.id.tvColorTitle)).getText().toString());
        // types come by descending order: Gloss (type 2) first, so the first page is group 1's Ruby colours
        RecyclerView grid = colourGrid(pager);
        assertEquals("Ruby 1,Ruby 2,Ruby 3,Ruby 4,Ruby 5,Ruby 6,Ruby 7,Ruby 8,Ruby 9,Ruby 10,", titlesOf(grid));
        // There are eleven items but only ten titled rows: the extra row at position 10 has no
        // tvTitle, and clicking it below loads the next page.
        assertEquals(11, grid.getAdapter().getItemCount());

        // Scrolls so that position 10 is attached before it is clicked.
        grid.scrollToPosition(10);
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(10).itemView.performClick();
        // Waits for the next page, which brings Ruby 11 and Ruby 12.
        waitFor(() -> titlesOf(grid).endsWith("Ruby 12,"));
        // Twelve items, all titled, so the extra row is gone once this page is added.
        assertEquals(12, grid.getAdapter().getItemCount());
        // The new page is appended and the earlier rows stay.
        assertTrue(titlesOf(grid).startsWith("Ruby 1,Ruby 2,"));

        // Tapping the second group replaces the grid's contents.
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> titlesOf(colourGrid(pager)).startsWith("Ocean 1,"));
        assertEquals("BLUES", ((TextView) activity.findViewById(R.id.tvColorTitle)).getText().toString());
        // The new group starts again with one page of ten plus the extra row.
        assertEquals(11, colourGrid(pager).getAdapter().getItemCount());
        assertFalse(titlesOf(colourGrid(pager)).contains("Ruby"));
    }

    @Test
    public void aGroupTappedWhileTheTypesLoadLeavesTheFirstGroupShown() throws Exception {
        List<Runnable> requests = new ArrayList<>();
        // overrideExecutor routes every AsyncTask's work into this list, so responses arrive in
        // the order runNext chooses.
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // each request runs when the test says
        ColorCatalogueActivity activity = Robolectric.buildActivity(ColorCatalogueActivity.class).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rvColorCategory);
        ViewPager pager = activity.findViewById(R.id.vpColors);

        runNext(requests); // the colour groups
        waitFor(() -> groups.findViewHolderForAdapterPosition(1) != null);
        assertEquals(1, requests.size()); // the colour types are still loading
        // This tap lands before any colour types exist.
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();

        runNext(requests);
        waitFor(() -> pager.getAdapter() != null);
        // The first group is still shown once the types arrive.
        assertEquals("REDS", ((TextView) activity.findViewById(R.id.tvColorTitle)).getText().toString());
    }

    private static void runNext(List<Runnable> requests) throws InterruptedException {
        // Takes the oldest queued request and runs it to completion on its own thread; its result
        // is posted to the main looper, which waitFor then drives.
        Thread request = new Thread(requests.remove(0));
        request.start();
        request.join();
    }

    // the titles of the colour rows the grid has laid out, in order
    private static String titlesOf(RecyclerView grid) {
        StringBuilder titles = new StringBuilder();
        // A grid or adapter that is not made yet gives an empty string.
        if (grid == null || grid.getAdapter() == null) return "";
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // Rows without a holder (off screen or not laid out yet) and rows without tvTitle are
            // skipped.
            TextView title = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.tvTitle);
            if (title != null) titles.append(title.getText()).append(',');
        }
        return titles.toString();
    }
}
