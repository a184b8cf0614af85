/*
 * Checks the kitchen painting screens with native graphics. Each test seeds two colours and waits
 * for the wall bitmaps and the sheet's colour grid. It clicks both grid colours so they join the
 * selection strip, then selects a strip colour and touches image points on ivRight, reading pixels
 * back from the separate wall views. Kitchen3 covers painting one wall, undo and save.
 * undoAfterRepaint runs the repaint-then-undo case across kitchens 2, 5 and 6 and collects failing
 * room names. The permission test passes empty results to kitchens 1, 2 and 5.
 */
package com.priviren.bergerpaintsnepal.ui.kitchens;

import static com.priviren.bergerpaintsnepal.TestSupport.assertAnEmptyPermissionResultDoesNothing;
import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.seedColours;
import static com.priviren.bergerpaintsnepal.TestSupport.touchImagePoint;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenActivityTest {
    /**
     * Full ARGB values with opaque alpha, because pixel keeps the alpha byte instead of masking
     * it.
     */
    private static final int RED = 0xFFCC2233, BLUE = 0xFF2233CC;
    // image points inside the left, mid and right walls and the ceiling (y 0-40) of kitchens 2, 5 and 6
    private static final int[] LEFT = {40, 150}, MID = {160, 150}, RIGHT = {270, 150}, CEILING = {160, 20};

    // Kitchen3: five walls; image points inside the left (x 0-90), mid (95-225) and right (230-320) walls, y 60-240
    @Test
    public void paintsTheTouchedWallUndoesAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        seedColours("#CC2233", "#2233CC");

        Kitchen3Activity activity = Robolectric.buildActivity(Kitchen3Activity.class).setup().get();
        ImageView left = activity.findViewById(R.id.ivLeft), mid = activity.findViewById(R.id.ivMid),
                right = activity.findViewById(R.id.ivRight);
        // The ceiling and its border are awaited too, although only three walls are sampled.
        waitFor(() -> bitmapOf(left) && bitmapOf(mid) && bitmapOf(right) && bitmapOf(activity.findViewById(R.id.ivCeiling))
                && bitmapOf(activity.findViewById(R.id.ivCeilingBorder)));
        // Baselines taken before painting, to prove untouched walls stay plain.
        int plainLeft = pixel(left, 40, 150), plainRight = pixel(right, 270, 150);

        // pick both colours in the sheet's grid; they join the strip
        ViewPager pager = activity.findViewById(R.id.vpColors);
        // The grid page loads asynchronously; holder tolerates a null grid, so this wait can poll
        // before the grid exists.
        waitFor(() -> holder(colourGrid(pager), 1) != null);
        holder(colourGrid(pager), 0).performClick();
        // Waits again before the second click, allowing the first click to rebind the grid.
        waitFor(() -> holder(colourGrid(pager), 1) != null);
        holder(colourGrid(pager), 1).performClick();
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        waitFor(() -> holder(strip, 1) != null);

        // red on the mid wall: only that wall changes
        holder(strip, 0).performClick();
        // Touched through ivRight, yet (160, 150) lies on the mid wall, so only mid is expected to
        // change.
        touchImagePoint(right, 160, 150);
        assertEquals(RED, pixel(mid, 160, 150));
        assertEquals(plainLeft, pixel(left, 40, 150));
        assertEquals(plainRight, pixel(right, 270, 150));

        // blue on left, mid and right, then two undos: right goes plain, mid back to red
        waitFor(() -> holder(strip, 1) != null);
        holder(strip, 1).performClick();
        // With blue selected, the three touches cover the left, mid and right walls in that order.
        touchImagePoint(right, 40, 150);
        touchImagePoint(right, 160, 150);
        touchImagePoint(right, 270, 150);
        assertEquals(BLUE, pixel(mid, 160, 150));
        assertEquals(BLUE, pixel(right, 270, 150));
        activity.findViewById(R.id.llUndo).performClick();
        // The first undo reverses the last touch, the right wall; it is awaited before the second
        // undo is clicked.
        waitFor(() -> pixel(right, 270, 150) == plainRight);
        activity.findViewById(R.id.llUndo).performClick();
        // The second undo reverses mid's blue back to its earlier red; left keeps blue because its
        // touch was not undone.
        assertEquals(RED, pixel(mid, 160, 150));
        assertEquals(BLUE, pixel(left, 40, 150));

        // save: one painted file with the two colours on the walls
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.llSave).performClick();
        ArrayList<ColorImage> files = new PaintedFileDao(app).getAllPaintedFiles();
        assertEquals(1, files.size());
        HashSet<Integer> colourIds = new HashSet<>();
        for (PaintedFile row : new PaintedColorDao(app).getByPaintedFile(files.get(0)))
            colourIds.add(row.getPaintedColor().getColorId());
        // Colour ids are compared as a set, so duplicate rows or their order do not matter; ids 1
        // and 2 are the two seeded colours.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), colourIds);
    }

    // Paint a red, b blue, a blue, then c red and undo twice: a is red again and b still blue (find's scenario).
    @Test
    public void undoAfterABaselineRestoresThatWallInEachKitchen() throws Exception {
        seedColours("#CC2233", "#2233CC");
        List<String> wrong = new ArrayList<>();
        undoAfterRepaint(wrong, Kitchen2Activity.class, R.id.ivLeft, LEFT, R.id.ivMid, MID, R.id.ivRight, RIGHT);
        undoAfterRepaint(wrong, Kitchen5Activity.class, R.id.ivLeft, LEFT, R.id.ivCeiling, CEILING, R.id.ivRight, RIGHT);
        undoAfterRepaint(wrong, Kitchen6Activity.class, R.id.ivLeft, LEFT, R.id.ivCeiling, CEILING, R.id.ivRight, RIGHT);
        assertEquals(new ArrayList<String>(), wrong);
    }

    // A cancelled storage request hands back empty results: no kitchen crashes or saves.
    @Test
    public void anEmptyPermissionResultDoesNothing() {
        seedColours("#CC2233");
        assertAnEmptyPermissionResultDoesNothing(Kitchen1Activity.class, Kitchen2Activity.class, Kitchen5Activity.class);
    }

    // Opens the room, picks both colours and paints walls a, b and c through ivRight at the given image points;
    // names the room if the undos leave a or b wrong.
    private static void undoAfterRepaint(List<String> wrong, Class<? extends Activity> room,
                                         int a, int[] atA, int b, int[] atB, int c, int[] atC) throws Exception {
        Activity activity = Robolectric.buildActivity(room).setup().get();
        ImageView wallA = activity.findViewById(a), wallB = activity.findViewById(b), wallC = activity.findViewById(c),
                touch = activity.findViewById(R.id.ivRight);
        ViewPager pager = activity.findViewById(R.id.vpColors);
        waitFor(() -> bitmapOf(wallA) && bitmapOf(wallB) && bitmapOf(wallC) && holder(colourGrid(pager), 1) != null);
        holder(colourGrid(pager), 0).performClick();
        waitFor(() -> holder(colourGrid(pager), 1) != null);
        holder(colourGrid(pager), 1).performClick();
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        int plainC = pixel(wallC, atC[0], atC[1]);
        // Steps pair with colours by index: a red, b blue, a blue, c red.
        int[][] steps = {atA, atB, atA, atC};
        int[] colours = {0, 1, 1, 0};
        for (int i = 0; i < 4; i++) {
            // Copied to an effectively final local so the waitFor lambda can capture it.
            int colour = colours[i];
            waitFor(() -> holder(strip, colour) != null);
            holder(strip, colour).performClick();
            touchImagePoint(touch, steps[i][0], steps[i][1]);
        }
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        // c was painted last, so waiting for it to go plain confirms both undos ran before a and b
        // are checked.
        waitFor(() -> pixel(wallC, atC[0], atC[1]) == plainC);
        if (pixel(wallA, atA[0], atA[1]) != RED || pixel(wallB, atB[0], atB[1]) != BLUE) wrong.add(room.getSimpleName());
    }

    private static boolean bitmapOf(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable;
    }

    private static int pixel(ImageView view, int x, int y) {
        int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
        // Any fully transparent pixel reads as 0 whatever its colour bits, so transparent areas
        // compare equal however they were cleared.
        return Color.alpha(pixel) == 0 ? 0 : pixel;
    }

    private static View holder(RecyclerView list, int position) {
        // Returns null for a missing list or an unbound position, letting waitFor conditions poll
        // without throwing.
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
