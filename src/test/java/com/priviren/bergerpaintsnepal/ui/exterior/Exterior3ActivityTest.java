package com.priviren.bergerpaintsnepal.ui.exterior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.data.loader.ColorDao;
import com.priviren.bergerpaintsnepal.data.loader.ColorGroupDao;
import com.priviren.bergerpaintsnepal.data.loader.ColorTypeDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorFamily;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.model.PaintedFile;
import com.priviren.bergerpaintsnepal.model.ProductType;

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
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Exterior3ActivityTest {
    private static final int RED = 0xC62828, BLUE = 0x1565C0;

    @Test
    public void paintsOnlyTouchedWallsUndoesAndSaves() throws Exception {
        seedColour(1, "Red", "#C62828");
        seedColour(2, "Blue", "#1565C0");
        Exterior3Activity activity = Robolectric.buildActivity(Exterior3Activity.class).setup().get();
        ImageView[] walls = new ImageView[12];
        for (int i = 0; i < 12; i++)
            walls[i] = activity.findViewById(activity.getResources().getIdentifier(String.format("ivWall%02d", i + 1), "id", activity.getPackageName()));
        waitFor(() -> { for (ImageView w : walls) if (!(w.getDrawable() instanceof BitmapDrawable)) return false; return true; });
        int[] plain = new int[12];
        for (int i = 0; i < 12; i++) plain[i] = centre(walls, i);

        RecyclerView grid = colourGrid(activity.findViewById(R.id.vpColors));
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

    private static void seedColour(int id, String title, String hex) {
        if (id == 1) {
            ColorFamily group = new ColorFamily();
            group.setGroupId(1);
            group.setTitle("Reds");
            new ColorGroupDao(RuntimeEnvironment.getApplication()).insertColorGroup(group);
            ProductType type = new ProductType();
            type.setColorTypeId(1);
            type.setTitle("Matt");
            new ColorTypeDao(RuntimeEnvironment.getApplication()).insertColorType(type);
        }
        PaintColor colour = new PaintColor();
        colour.setColorId(id);
        colour.setTitle(title);
        colour.setColorCode("C" + id);
        colour.setColorHexCode(hex);
        colour.setGroupId(1);
        colour.setColorTypeId(1);
        new ColorDao(RuntimeEnvironment.getApplication()).insertColor(colour);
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
        float[] point = {80 * (i % 4) + 40, 80 * (i / 4) + 40};
        walls[0].getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
        walls[0].dispatchTouchEvent(down);
        down.recycle();
    }

    private static RecyclerView colourGrid(ViewPager pager) throws InterruptedException {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        waitFor(() -> page.getView() != null && ((RecyclerView) page.getView().findViewById(R.id.rvColors)).findViewHolderForAdapterPosition(1) != null);
        return page.getView().findViewById(R.id.rvColors);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
