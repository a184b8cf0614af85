/*
 * Robolectric tests for the living-room painting screens, with real bitmap rendering. The undo
 * test seeds two colours and picks both in the pager's grid. It confirms them into the
 * selected-colour strip, then paints walls by touching the top image and reads wall pixels back to
 * check what undo restored. The second test runs the shared empty-permission check over three
 * activities.
 */
package com.priviren.bergerpaintsnepal.ui.livingroom;

import static com.priviren.bergerpaintsnepal.TestSupport.assertAnEmptyPermissionResultDoesNothing;
import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.seedColours;
import static com.priviren.bergerpaintsnepal.TestSupport.touchImagePoint;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivingRoomActivityTest {
    /**
     * Alpha-free RGB values, matching what rgb() returns.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;

    // LivingRoom4: paint left red, mid blue, left blue, then right red and undo twice: left is red again, mid still
    // blue (find's scenario). Walls: left x 0-79, mid x 104-223, right x 230-319 at y 60-239; ivRight takes the touches.
    @Test
    public void livingRoom4UndoAfterABaselineRestoresThatWall() throws Exception {
        seedColours("#FF0000", "#0000FF");
        LivingRoom4Activity activity = Robolectric.buildActivity(LivingRoom4Activity.class).setup().get();
        ImageView left = activity.findViewById(R.id.ivLeft), mid = activity.findViewById(R.id.ivMid), right = activity.findViewById(R.id.ivRight);
        ViewPager pager = activity.findViewById(R.id.vpColors);
        // Walls and grid load asynchronously, and rgb() would fail with a cast error before a
        // BitmapDrawable is set.
        waitFor(() -> loaded(left) && loaded(mid) && loaded(right) && colourGrid(pager) != null);
        pick(colourGrid(pager), 0);
        pick(colourGrid(pager), 1);
        // Confirming fills rvSelectedColors in pick order, so strip position 0 is red and 1 is
        // blue.
        activity.findViewById(R.id.tvDone).performClick();
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        // The unpainted right-wall pixel is the baseline that shows both undos have been applied.
        int plainRight = rgb(right, 275, 150);

        pick(strip, 0); touchImagePoint(right, 40, 150);   // left red
        pick(strip, 1); touchImagePoint(right, 160, 150);  // mid blue
        // With no new pick, the last chosen strip colour, blue, stays current.
        touchImagePoint(right, 40, 150);                   // left blue
        pick(strip, 0); touchImagePoint(right, 275, 150);  // right red
        // The first undo removes the right wall's red and the second removes the left wall's blue,
        // leaving its earlier red.
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        // The right wall returning to plain signals that both undos have finished before the other
        // walls are checked.
        waitFor(() -> rgb(right, 275, 150) == plainRight);
        assertEquals(RED, rgb(left, 40, 150));
        assertEquals(BLUE, rgb(mid, 160, 150));
    }

    // A cancelled storage request hands back empty results: no living room crashes or saves.
    @Test
    public void anEmptyPermissionResultDoesNothing() {
        seedColours("#FF0000");
        assertAnEmptyPermissionResultDoesNothing(LivingRoom2Activity.class, LivingRoom3Activity.class, LivingRoom4Activity.class);
    }

    private static void pick(RecyclerView list, int position) throws Exception {
        // A view holder exists only once the item is bound and laid out, so clicking before then
        // would hit null.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static boolean loaded(ImageView wall) {
        return wall.getDrawable() instanceof BitmapDrawable;
    }

    private static int rgb(ImageView wall, int x, int y) {
        // Coordinates are bitmap pixels. Masking drops alpha, so opaque red 0xFFFF0000 becomes
        // 0xFF0000, equal to RED.
        return ((BitmapDrawable) wall.getDrawable()).getBitmap().getPixel(x, y) & 0xFFFFFF;
    }
}
