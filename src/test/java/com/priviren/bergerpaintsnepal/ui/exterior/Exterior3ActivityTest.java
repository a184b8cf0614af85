package com.priviren.bergerpaintsnepal.ui.exterior;

import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.seedColours;
import static com.priviren.bergerpaintsnepal.TestSupport.touchImagePoint;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.Manifest;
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
    private static final int RED = 0xC62828, BLUE = 0x1565C0;

    @Test
    public void paintsOnlyTouchedWallsUndoesAndSaves() throws Exception {
        seedColours("#C62828", "#1565C0");
        Exterior3Activity activity = Robolectric.buildActivity(Exterior3Activity.class).setup().get();
        ImageView[] walls = new ImageView[12];
        for (int i = 0; i < 12; i++)
            walls[i] = activity.findViewById(activity.getResources().getIdentifier(String.format("ivWall%02d", i + 1), "id", activity.getPackageName()));
        waitFor(() -> { for (ImageView w : walls) if (!(w.getDrawable() instanceof BitmapDrawable)) return false; return true; });
        int[] plain = new int[12];
        for (int i = 0; i < 12; i++) plain[i] = centre(walls, i);

        ViewPager pager = activity.findViewById(R.id.vpColors);
        waitFor(() -> colourGrid(pager) != null && colourGrid(pager).findViewHolderForAdapterPosition(1) != null);
        RecyclerView grid = colourGrid(pager);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick(); // red
        ShadowLooper.idleMainLooper();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick(); // blue
        ShadowLooper.idleMainLooper();

        pick(activity, 0); touch(walls, 1);  // wall 2 red
        pick(activity, 1); touch(walls, 6);  // wall 7 blue
        assertWalls(walls, plain, 1, RED, 6, BLUE);

        touch(walls, 1);                     // wall 2 blue
        pick(activity, 0); touch(walls, 10); // wall 11 red
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();
        waitFor(() -> centre(walls, 10) == plain[10]);
        assertWalls(walls, plain, 1, RED, 6, BLUE); // wall 2 back to red, wall 11 plain

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.llSave).performClick();
        List<ColorImage> files = new PaintedFileDao(activity).getAllPaintedFiles();
        assertEquals(1, files.size());
        Set<Integer> saved = new HashSet<>();
        for (PaintedFile row : new PaintedColorDao(activity).getByPaintedFile(files.get(0))) saved.add(row.getPaintedColor().getColorId());
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), saved);
    }

    // each wall i is a 76x76 square at (80*(i%4)+2, 80*(i/4)+2) of the 320x240 picture
    private static int centre(ImageView[] walls, int i) {
        return ((BitmapDrawable) walls[i].getDrawable()).getBitmap().getPixel(80 * (i % 4) + 40, 80 * (i / 4) + 40) & 0xFFFFFF;
    }

    private static void assertWalls(ImageView[] walls, int[] plain, int a, int aRgb, int b, int bRgb) {
        for (int i = 0; i < 12; i++) {
            int expected = i == a ? aRgb : i == b ? bRgb : plain[i];
            assertEquals("wall " + (i + 1), Integer.toHexString(expected), Integer.toHexString(centre(walls, i)));
        }
    }

    private static void pick(Exterior3Activity activity, int position) {
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        ShadowLooper.idleMainLooper();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(ImageView[] walls, int i) {
        touchImagePoint(walls[0], 80 * (i % 4) + 40, 80 * (i / 4) + 40);
    }

}
