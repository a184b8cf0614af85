/*
 * Checks the exterior painting screens with native graphics. Exterior3 has twelve walls in a 4 by
 * 3 grid, found by generated ids. The test records each wall's plain centre pixel, picks two
 * colours into the strip and paints by touching the first wall's view at a wall's centre. It then
 * undoes twice, saves and reads the saved colour ids back. Exterior1 runs the paint, repaint and
 * undo scenario on three walls, and a shared helper checks that an empty permission result is
 * ignored.
 */
package com.priviren.bergerpaintsnepal.ui.exterior;

import static com.priviren.bergerpaintsnepal.TestSupport.assertAnEmptyPermissionResultDoesNothing;
import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.seedColours;
import static com.priviren.bergerpaintsnepal.TestSupport.touchImagePoint;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintedFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Exterior3ActivityTest {
    /**
     * 24-bit values matching the seeded hex strings, for comparison with alpha-masked pixels.
     */
    private static final int RED = 0xC62828, BLUE = 0x1565C0;

    @Test
    public void paintsOnlyTouchedWallsUndoesAndSaves() throws Exception {
        seedColours("#C62828", "#1565C0");
        Exterior3Activity activity = Robolectric.buildActivity(Exterior3Activity.class).setup().get();
        ImageView[] walls = new ImageView[12];
        for (int i = 0; i < 12; i++)
            walls[i] = activity.findViewById(activity.getResources().getIdentifier(String.format("ivWall%02d", i + 1), "id", activity.getPackageName()));
        // All twelve bitmaps must exist before centre can cast their drawables.
        waitFor(() -> { for (ImageView w : walls) if (!(w.getDrawable() instanceof BitmapDrawable)) return false; return true; });
        int[] plain = new int[12];
        for (int i = 0; i < 12; i++) plain[i] = centre(walls, i);

        ViewPager pager = activity.findViewById(R.id.vpColors);
        waitFor(() -> colourGrid(pager) != null && colourGrid(pager).findViewHolderForAdapterPosition(1) != null);
        RecyclerView grid = colourGrid(pager);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick(); // red
        // Idling between clicks lets each selection's posted updates run before the next tap.
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick(); // blue
        ShadowLooper.idleMainLooper();

        // Index 1 is wall 2, touched at its centre (120, 40); index 6 is wall 7 at (200, 120).
        pick(activity, 0); touch(walls, 1);  // wall 2 red
        pick(activity, 1); touch(walls, 6);  // wall 7 blue
        assertWalls(walls, plain, 1, RED, 6, BLUE);

        // No pick before this touch, so the strip keeps blue from the previous selection.
        touch(walls, 1);                     // wall 2 blue
        pick(activity, 0); touch(walls, 10); // wall 11 red
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        // Wall 11 was the last paint, so waiting for it to go plain confirms both undos ran.
        waitFor(() -> centre(walls, 10) == plain[10]);
        // Undoing wall 2's second coat returns it to red, not to plain.
        assertWalls(walls, plain, 1, RED, 6, BLUE); // wall 2 back to red, wall 11 plain

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.llSave).performClick();
        List<ColorImage> files = new PaintedFileDao(activity).getAllPaintedFiles();
        assertEquals(1, files.size());
        Set<Integer> saved = new HashSet<>();
        for (PaintedFile row : new PaintedColorDao(activity).getByPaintedFile(files.get(0))) saved.add(row.getPaintedColor().getColorId());
        // Saved ids are compared as a set, which ignores order and duplicates; red and blue both
        // remain on walls after the undos.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), saved);
    }

    // Exterior1: paint front red, top blue, front blue, then back red and undo twice: front is red again, top still
    // blue (find's scenario). Walls: front x 0-149 and back x 160-319 at y 80-239, top y 0-59; ivTop takes the touches.
    @Test
    public void exterior1UndoAfterABaselineRestoresThatWall() throws Exception {
        seedColours("#C62828", "#1565C0");
        Exterior1Activity activity = Robolectric.buildActivity(Exterior1Activity.class).setup().get();
        ImageView front = activity.findViewById(R.id.ivFront), top = activity.findViewById(R.id.ivTop), back = activity.findViewById(R.id.ivBack);
        ViewPager pager = activity.findViewById(R.id.vpColors);
        waitFor(() -> loaded(front) && loaded(top) && loaded(back) && colourGrid(pager) != null
                && colourGrid(pager).findViewHolderForAdapterPosition(1) != null);
        colourGrid(pager).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        colourGrid(pager).findViewHolderForAdapterPosition(1).itemView.performClick();
        // (240, 160) lies inside the back wall, x 160-319 and y 80-239.
        int plainBack = rgb(back, 240, 160);

        // Every touch goes to ivTop; (75, 160) falls inside the front wall.
        pick(activity, 0); touchImagePoint(top, 75, 160);   // front red
        pick(activity, 1); touchImagePoint(top, 160, 30);   // top blue
        touchImagePoint(top, 75, 160);                      // front blue
        pick(activity, 0); touchImagePoint(top, 240, 160);  // back red
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        waitFor(() -> rgb(back, 240, 160) == plainBack);
        // Compared as hex strings so a failure shows readable colours.
        assertEquals(Integer.toHexString(RED), Integer.toHexString(rgb(front, 75, 160)));
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(rgb(top, 160, 30)));
    }

    // A cancelled storage request hands back empty results: no exterior crashes or saves.
    @Test
    public void anEmptyPermissionResultDoesNothing() {
        seedColours("#C62828");
        assertAnEmptyPermissionResultDoesNothing(Exterior1Activity.class, Exterior2Activity.class, Exterior3Activity.class);
    }

    private static boolean loaded(ImageView wall) {
        return wall.getDrawable() instanceof BitmapDrawable;
    }

    private static int rgb(ImageView wall, int x, int y) {
        return ((BitmapDrawable) wall.getDrawable()).getBitmap().getPixel(x, y) & 0xFFFFFF;
    }

    // each wall i is a 76x76 square at (80*(i%4)+2, 80*(i/4)+2) of the 320x240 picture
    private static int centre(ImageView[] walls, int i) {
        return ((BitmapDrawable) walls[i].getDrawable()).getBitmap().getPixel(80 * (i % 4) + 40, 80 * (i / 4) + 40) & 0xFFFFFF;
    }

    private static void assertWalls(ImageView[] walls, int[] plain, int a, int aRgb, int b, int bRgb) {
        for (int i = 0; i < 12; i++) {
            // Only walls a and b should differ from their baselines; every other wall must still
            // match plain.
            int expected = i == a ? aRgb : i == b ? bRgb : plain[i];
            assertEquals("wall " + (i + 1), Integer.toHexString(expected), Integer.toHexString(centre(walls, i)));
        }
    }

    private static void pick(Activity activity, int position) {
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        // Idling before the lookup lets pending strip updates bind the holder; idling after lets
        // the selection settle before the next touch.
        ShadowLooper.idleMainLooper();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(ImageView[] walls, int i) {
        // Every touch goes to walls[0], wall 1's view, at the same centre point that centre
        // samples; the room is expected to paint the wall drawn there.
        touchImagePoint(walls[0], 80 * (i % 4) + 40, 80 * (i / 4) + 40);
    }

}
