/*
 * Builds the dashboard and, for each of its six tiles in order, checks the title shown and that a
 * tap starts the matching screen. Each tap's started intent is taken before the next tile is
 * tapped, so every check sees only that tile's launch.
 */
package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Test
    public void sixTilesInOrderEachOpeningItsScreen() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rvDashboard);
        // The titles are listed as displayed, including the one in mixed case.
        String[] titles = {"VIRTUAL PAINTER", "PRODUCT FINDER", "GALLERY", "COLOR CATALOGUE", "Paint Calculator", "LOCATE US"};
        Class<?>[] screens = {VirtualPainterActivity.class, ProductFinderActivity.class, GalleryActivityV2.class,
                ColorCatalogueActivity.class, PaintCalculatorActivity.class, LocateUsActivity.class};
        assertEquals(6, rv.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            // All six tiles fit on the screen, so each holder is laid out.
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            assertEquals(titles[i], ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
            holder.itemView.performClick();
            // Runs the main-looper tasks due within 100 ms, so a posted or delayed start fires
            // before the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
