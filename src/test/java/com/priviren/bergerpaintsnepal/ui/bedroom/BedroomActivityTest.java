/*
 * Drives the bedroom painting screens with native graphics so wall bitmaps hold real pixels. Each
 * room is opened the same way: seed colours, wait until the wall bitmaps and the colour grid
 * exist, pick grid colours, tap Done, then select a colour in the strip. Touches go to one touch
 * view at image points, and results are read back from the individual wall ImageViews. Undo checks
 * depend on the exact order of touches. Save checks read the painted file and its colour rows back
 * through the two DAOs.
 */
package com.priviren.bergerpaintsnepal.ui.bedroom;

import static com.priviren.bergerpaintsnepal.TestSupport.assertAnEmptyPermissionResultDoesNothing;
import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.seedColours;
import static com.priviren.bergerpaintsnepal.TestSupport.touchImagePoint;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintedFile;
import com.priviren.bergerpaintsnepal.ui.ColorCatalogueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BedroomActivityTest {
    /**
     * Compared without alpha, since rgb masks each pixel to its low 24 bits.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;
    // image points inside bedroom 1's walls (templates/walls.py): left x 0-90, right x 230-320, ceiling y 0-40
    private static final float[] LEFT = {45, 150}, RIGHT = {275, 150}, CEILING = {160, 20};
    // bedroom 5's mid-left wall (x 95-154) and bedroom 6's front wall (x 95-224)
    private static final float[] MID_LEFT = {125, 150}, MID = {160, 150};

    @Test
    public void bedroom1PaintsUndoesAndSaves() throws Exception {
        Bedroom1Activity activity = openBedroom1(1);
        ImageView left = activity.findViewById(R.id.ivLeft);
        ImageView right = activity.findViewById(R.id.ivRight);
        // Baseline pixels taken before painting, so later checks can tell an untouched wall from a
        // painted one.
        int plainLeft = rgb(left, LEFT), plainRight = rgb(right, RIGHT);

        // The touch goes through ivRight even for the left wall; the room is expected to route it
        // to the wall drawn at that point.
        touch(activity, LEFT);
        assertEquals(RED, rgb(left, LEFT));
        assertEquals(plainRight, rgb(right, RIGHT));

        activity.findViewById(R.id.llUndo).performClick();
        // Polled rather than asserted at once, so the restore may land after the click returns.
        waitFor(() -> rgb(left, LEFT) == plainLeft);

        touch(activity, LEFT);
        // Storage permission is granted just before saving so the save click proceeds instead of
        // asking for it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.llSave).performClick();
        ArrayList<ColorImage> files = new PaintedFileDao(activity).getAllPaintedFiles();
        assertEquals(1, files.size());
        ArrayList<PaintedFile> colours = new PaintedColorDao(activity).getByPaintedFile(files.get(0));
        assertEquals(1, colours.size());
        // Only the first selected colour was used; it is expected to have colour id 1, the first
        // colour seeded.
        assertEquals(1, colours.get(0).getPaintedColor().getColorId());
    }

    @Test
    public void undoAfterABaselineRestoresThatWallFromItsHistory() throws Exception {
        // Two colours are picked, so strip position 0 is red and position 1 is blue.
        Bedroom1Activity activity = openBedroom1(2);
        ImageView left = activity.findViewById(R.id.ivLeft);
        ImageView ceiling = activity.findViewById(R.id.ivCeiling);
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);

        touch(activity, LEFT);                 // left red
        pick(strip, 1);
        touch(activity, CEILING);              // ceiling blue
        touch(activity, LEFT);                 // left blue
        pick(strip, 0);
        touch(activity, RIGHT);                // right red
        // The first undo reverts the right wall's red and the second reverts the left wall's blue.
        // The left wall must then return to its earlier red rather than to plain, while the
        // ceiling keeps blue.
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();

        assertEquals(RED, rgb(left, LEFT));
        assertEquals(BLUE, rgb(ceiling, CEILING));
    }

    // Paint a red, b blue, a blue, then c red and undo twice: a is red again (find's scenario, in bedrooms 4 to 6).
    // Bedroom6 then paints the corner, and its save holds the corner's colour.
    @Test
    public void undoAfterABaselineRestoresThatWallInEachBedroom() throws Exception {
        seedColours("#FF0000", "#0000FF");
        // Rooms that fail are collected by name, so one run reports every bedroom with a wrong
        // undo instead of stopping at the first.
        List<String> wrong = new ArrayList<>();
        undoAfterRepaint(wrong, Bedroom4Activity.class, R.id.ivRight, R.id.ivLeft, LEFT, R.id.ivCeiling, CEILING, R.id.ivRight, RIGHT);
        undoAfterRepaint(wrong, Bedroom5Activity.class, R.id.ivRight, R.id.ivLeft, LEFT, R.id.ivMidLeft, MID_LEFT, R.id.ivRight, RIGHT);
        // Bedroom 6 takes touches on ivCorner, and its third wall is ivCorner itself, sampled at
        // the RIGHT point.
        Activity bedroom6 = undoAfterRepaint(wrong, Bedroom6Activity.class, R.id.ivCorner, R.id.ivLeft, LEFT, R.id.ivFront, MID, R.id.ivCorner, RIGHT);
        assertEquals(new ArrayList<String>(), wrong);

        RecyclerView strip = bedroom6.findViewById(R.id.rvSelectedColors);
        // Position 1 of the strip is blue.
        pick(strip, 1);
        touch(bedroom6, R.id.ivCorner, LEFT);  // left blue, like the front
        pick(strip, 0);
        touch(bedroom6, R.id.ivCorner, RIGHT); // corner red
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bedroom6.findViewById(R.id.llSave).performClick();
        ArrayList<ColorImage> files = new PaintedFileDao(bedroom6).getAllPaintedFiles();
        assertEquals(1, files.size());
        // Three walls end up painted (left and front blue, corner red), yet two colour rows are
        // expected, one for each colour in use.
        assertEquals(2, new PaintedColorDao(bedroom6).getByPaintedFile(files.get(0)).size());
    }

    // A cancelled storage request hands back empty results: no bedroom crashes or saves.
    @Test
    public void anEmptyPermissionResultDoesNothing() {
        seedColours("#FF0000");
        // All six bedrooms go through the shared check with only red seeded.
        assertAnEmptyPermissionResultDoesNothing(Bedroom1Activity.class, Bedroom2Activity.class, Bedroom3Activity.class,
                Bedroom4Activity.class, Bedroom5Activity.class, Bedroom6Activity.class);
    }

    @Test
    public void withoutColourGroupsABedroomSendsTheUserToTheCatalogue() {
        // This test seeds no colours, so the room finds no colour groups on start.
        Activity activity = Robolectric.buildActivity(Bedroom2Activity.class).setup().get();
        assertEquals("Please go to color catalogue page and download some colors.", ShadowToast.getTextOfLatestToast());
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorCatalogueActivity.class.getName(), started.getComponent().getClassName());
        // The room both starts the catalogue and finishes itself, so the user cannot return to an
        // empty painter.
        assertTrue(activity.isFinishing());
    }

    // Seeds one group and type with red and blue, opens bedroom 1, picks the first `colours` of the grid and
    // selects the first one in the strip.
    private static Bedroom1Activity openBedroom1(int colours) throws Exception {
        seedColours("#FF0000", "#0000FF");
        return open(Bedroom1Activity.class, colours, R.id.ivLeft, R.id.ivCeiling, R.id.ivRight);
    }

    // Opens the room once its walls are loaded, picks the first `colours` of the grid and selects the first one in the strip.
    private static <T extends Activity> T open(Class<T> room, int colours, int... walls) throws Exception {
        T activity = Robolectric.buildActivity(room).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpColors);
        // Waits until every listed wall holds a BitmapDrawable and the grid exists; reading pixels
        // earlier would fail on the cast.
        waitFor(() -> Arrays.stream(walls).allMatch(wall -> loaded(activity, wall)) && colourGrid(pager) != null);
        for (int i = 0; i < colours; i++) {
            pick(colourGrid(pager), i);
        }
        // Done ends picking; selecting strip position 0 then makes the first picked colour, red,
        // the active one.
        activity.findViewById(R.id.tvDone).performClick();
        pick(activity.findViewById(R.id.rvSelectedColors), 0);
        return activity;
    }

    private static void pick(RecyclerView strip, int position) throws Exception {
        // The strip may not have bound newly added colours yet, so the holder is awaited before
        // clicking.
        waitFor(() -> strip.findViewHolderForAdapterPosition(position) != null);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // touches the touch view (ivRight) where the given image point is drawn
    private static void touch(Activity activity, float[] imagePoint) {
        touch(activity, R.id.ivRight, imagePoint);
    }

    private static void touch(Activity activity, int touchView, float[] imagePoint) {
        touchImagePoint(activity.findViewById(touchView), imagePoint[0], imagePoint[1]);
    }

    // Walls a, b and c at the given image points, touched through the room's touch view.
    private static Activity undoAfterRepaint(List<String> wrong, Class<? extends Activity> room, int touchView,
                                             int a, float[] atA, int b, float[] atB, int c, float[] atC) throws Exception {
        Activity activity = open(room, 2, a, b, c);
        ImageView wallA = activity.findViewById(a), wallB = activity.findViewById(b), wallC = activity.findViewById(c);
        // Taken before any painting so the wait after the undos knows when c is plain again.
        int plainC = rgb(wallC, atC);
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        // The sequence is a red, b blue, a blue, c red; the strip selection carries over between
        // touches.
        touch(activity, touchView, atA);
        pick(strip, 1);
        touch(activity, touchView, atB);
        touch(activity, touchView, atA);
        pick(strip, 0);
        touch(activity, touchView, atC);
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        // Waiting on c, the last paint undone, makes sure both undos have landed before a and b
        // are checked.
        waitFor(() -> rgb(wallC, atC) == plainC);
        if (rgb(wallA, atA) != RED || rgb(wallB, atB) != BLUE) wrong.add(room.getSimpleName());
        return activity;
    }

    private static int rgb(ImageView wall, float[] imagePoint) {
        // The point indexes the bitmap directly, so it is in bitmap pixels, not view coordinates.
        // Masking drops alpha, so 0xFFFF0000 compares equal to RED.
        return ((BitmapDrawable) wall.getDrawable()).getBitmap().getPixel((int) imagePoint[0], (int) imagePoint[1]) & 0xFFFFFF;
    }

    private static boolean loaded(Activity activity, int id) {
        // Wall images load asynchronously; until then the drawable is not a BitmapDrawable.
        return ((ImageView) activity.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }
}
