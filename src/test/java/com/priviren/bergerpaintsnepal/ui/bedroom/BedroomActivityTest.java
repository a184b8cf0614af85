package com.priviren.bergerpaintsnepal.ui.bedroom;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BedroomActivityTest {
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;
    // image points inside bedroom 1's walls (templates/walls.py): left x 0-90, right x 230-320, ceiling y 0-40
    private static final float[] LEFT = {45, 150}, RIGHT = {275, 150}, CEILING = {160, 20};

    @Test
    public void bedroom1PaintsUndoesAndSaves() throws Exception {
        Bedroom1Activity activity = openBedroom1(1);
        ImageView left = activity.findViewById(R.id.ivLeft);
        ImageView right = activity.findViewById(R.id.ivRight);
        int plainLeft = rgb(left, LEFT), plainRight = rgb(right, RIGHT);

        touch(activity, LEFT);
        assertEquals(RED, rgb(left, LEFT));
        assertEquals(plainRight, rgb(right, RIGHT));

        activity.findViewById(R.id.llUndo).performClick();
        waitFor(() -> rgb(left, LEFT) == plainLeft);

        touch(activity, LEFT);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.llSave).performClick();
        ArrayList<ColorImage> files = new PaintedFileDao(activity).getAllPaintedFiles();
        assertEquals(1, files.size());
        ArrayList<PaintedFile> colours = new PaintedColorDao(activity).getByPaintedFile(files.get(0));
        assertEquals(1, colours.size());
        assertEquals(1, colours.get(0).getPaintedColor().getColorId());
    }

    @Test
    public void undoAfterABaselineRestoresThatWallFromItsHistory() throws Exception {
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
        activity.findViewById(R.id.llUndo).performClick();
        activity.findViewById(R.id.llUndo).performClick();

        assertEquals(RED, rgb(left, LEFT));
        assertEquals(BLUE, rgb(ceiling, CEILING));
    }

    @Test
    public void withoutColourGroupsABedroomSendsTheUserToTheCatalogue() {
        Activity activity = Robolectric.buildActivity(Bedroom2Activity.class).setup().get();
        assertEquals("Please go to color catalogue page and download some colors.", ShadowToast.getTextOfLatestToast());
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorCatalogueActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // Seeds one group and type with red and blue, opens bedroom 1, picks the first `colours` of the grid and
    // selects the first one in the strip.
    private static Bedroom1Activity openBedroom1(int colours) throws Exception {
        seedColours("#FF0000", "#0000FF");
        Bedroom1Activity activity = Robolectric.buildActivity(Bedroom1Activity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vpColors);
        waitFor(() -> loaded(activity, R.id.ivLeft) && loaded(activity, R.id.ivCeiling) && loaded(activity, R.id.ivRight)
                && colourGrid(pager) != null);
        for (int i = 0; i < colours; i++) {
            pick(colourGrid(pager), i);
        }
        activity.findViewById(R.id.tvDone).performClick();
        pick(activity.findViewById(R.id.rvSelectedColors), 0);
        return activity;
    }

    private static void pick(RecyclerView strip, int position) throws Exception {
        waitFor(() -> strip.findViewHolderForAdapterPosition(position) != null);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // touches the touch view (ivRight) where the given image point is drawn
    private static void touch(Activity activity, float[] imagePoint) {
        touchImagePoint(activity.findViewById(R.id.ivRight), imagePoint[0], imagePoint[1]);
    }

    private static int rgb(ImageView wall, float[] imagePoint) {
        return ((BitmapDrawable) wall.getDrawable()).getBitmap().getPixel((int) imagePoint[0], (int) imagePoint[1]) & 0xFFFFFF;
    }

    private static boolean loaded(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }
}
