/*
 * Checks the painting screen end to end on real pixels. A 200x100 PNG with a white left half and a
 * blue right half is fed in, either as a gallery pick or as a camera capture written behind a
 * content URI. One colour, id 7 with hex 20A040, is seeded into the local colour tables. Touches
 * on the image are then checked pixel by pixel. Every start seeds the colours and grants camera
 * and storage permissions before the activity is built. After each fill the tests wait for the
 * ImageView to get a new drawable, because the result arrives later.
 */
package com.priviren.bergerpaintsnepal.ui;

import static com.priviren.bergerpaintsnepal.TestSupport.colourGrid;
import static com.priviren.bergerpaintsnepal.TestSupport.storageRootHoldsPictures;
import static com.priviren.bergerpaintsnepal.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * NATIVE graphics mode makes Bitmap and Canvas draw real pixels, which every getPixel check here
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintActivityTest {

    /**
     * The seeded hex 20A040 with full alpha, the value a filled pixel must read back.
     */
    private static final int GREEN = 0xFF20A040;

    @Test
    public void fillsTouchedRegionUndoesItAndSavesAWall() throws Exception {
        PaintActivity activity = startWithPickedPhoto();
        ImageView ivImage = activity.findViewById(R.id.ivImage);
        // The picked photo loads asynchronously, so the test waits before it reads any pixels.
        waitFor(() -> ivImage.getDrawable() != null);
        // These points fall in the white and blue halves of the bitmap on screen, which is larger
        // than the 200x100 source because x 250 is read from it.
        int white = pixel(ivImage, 50, 75);
        int blue = pixel(ivImage, 250, 75);
        assertEquals(Color.WHITE, white);
        // A colour has to be picked and chosen in the strip before a touch paints anything.
        pickAndSelectColour(activity);

        // auto fill: a touch in the left half paints it and leaves the right half as it was
        Drawable before = ivImage.getDrawable();
        touch(ivImage, 50, 75);
        waitFor(() -> ivImage.getDrawable() != before);
        assertEquals(GREEN, pixel(ivImage, 50, 75));
        // (10, 140) is far from the touch but in the same white region, so the fill covers the
        // whole connected region and not just a patch.
        assertEquals(GREEN, pixel(ivImage, 10, 140));
        assertEquals(blue, pixel(ivImage, 250, 75));

        // Undo must restore both halves exactly, which shows it brings back the earlier image.
        activity.findViewById(R.id.llUndo).performClick();
        assertEquals(white, pixel(ivImage, 50, 75));
        assertEquals(blue, pixel(ivImage, 250, 75));

        // wall mode: outline a triangle, close it, save
        activity.findViewById(R.id.tvSelectWall).performClick();
        View wall = activity.findViewById(R.id.ivWallImage);
        assertEquals(View.GONE, ivImage.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mlToolbar).getVisibility());
        // Lets the wall view lay out before touches are sent to it.
        ShadowLooper.idleMainLooper();
        // Three taps mark the triangle's corners; each tap is a single ACTION_DOWN sent by touch.
        touch(wall, 20, 20);
        touch(wall, 200, 20);
        touch(wall, 110, 130);
        activity.findViewById(R.id.llClosePath).performClick();
        // Saving writes the PNG, records the colour used and finishes the activity, as the checks
        // below expect.
        activity.findViewById(R.id.llSave).performClick();

        // Exactly one saved record, with a non-empty file and one colour, the seeded id 7.
        ArrayList<ColorImage> files = new PaintedFileDao(activity).getAllPaintedFiles();
        assertEquals(1, files.size());
        File png = new File(files.get(0).getImagePath());
        assertTrue(png.length() > 0);
        ArrayList<PaintedFile> colours = new PaintedColorDao(activity).getByPaintedFile(files.get(0));
        assertEquals(1, colours.size());
        assertEquals(7, colours.get(0).getPaintedColor().getColorId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoTheCameraWroteThroughTheProviderShowsAndFills() throws Exception {
        // The camera's output is copied into this directory by hand below.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageRootHoldsPictures();
        // Starting from the hub's camera tile gives the exact intent PaintActivity receives on the
        // camera path.
        Activity hub = Robolectric.buildActivity(VirtualPainterActivity.class).setup().get();
        hub.findViewById(R.id.rlCamera).performClick();
        PaintActivity activity = start(shadowOf(hub).getNextStartedActivity());

        // The capture request goes out inside a chooser, as its EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI, not a file URI, so the activity must read the photo back
        // through the provider.
        assertEquals("content", output.getScheme());
        // the camera app writes its picture to the file behind the provider's URI
        Files.copy(twoHalvesPng().toPath(), new File(pictures, output.getPath().substring("/pictures/".length())).toPath());
        // The camera returns no data intent, so the image can only come from the URI the activity
        // handed out.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        ImageView ivImage = activity.findViewById(R.id.ivImage);
        // Waits for a real bitmap, not just any drawable, before pixels are read.
        waitFor(() -> ivImage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ivImage.getDrawable()).getBitmap() != null);
        assertEquals(Color.WHITE, pixel(ivImage, 50, 75));
        pickAndSelectColour(activity);
        Drawable before = ivImage.getDrawable();
        touch(ivImage, 50, 75);
        waitFor(() -> ivImage.getDrawable() != before);
        assertEquals(GREEN, pixel(ivImage, 50, 75));
    }

    /**
     * Colours are seeded and permissions granted before the build, so both are in place when the
     * activity is set up.
     */
    private static PaintActivity start(Intent start) {
        seedColours();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(PaintActivity.class, start).setup().get();
    }

    private PaintActivity startWithPickedPhoto() throws Exception {
        PaintActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), PaintActivity.class)
                .putExtra("METHOD_TYPE", "FROM_GALLERY"));

        // The gallery request is also wrapped in a chooser; its inner intent is the ACTION_PICK.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers with a file URI to a fresh temporary PNG as the picked image.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(twoHalvesPng())));
        return activity;
    }

    // 200x100: left half white, right half blue
    private static File twoHalvesPng() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Clipping to the right half limits the second drawColor to x 100 through 199.
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.rgb(30, 60, 200));
        // A new temporary file on every call, so each test gets its own copy.
        File file = File.createTempFile("halves", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Colour 7 refers to group 1 and type 2 by id, so all three rows are inserted.
     */
    private static void seedColours() {
        ColorFamily group = new ColorFamily();
        group.setGroupId(1);
        group.setTitle("Greens");
        group.setColorCode("#20A040");
        new ColorGroupDao(RuntimeEnvironment.getApplication()).insertColorGroup(group);
        ProductType type = new ProductType();
        type.setColorTypeId(2);
        type.setTitle("Matt");
        new ColorTypeDao(RuntimeEnvironment.getApplication()).insertColorType(type);
        PaintColor colour = new PaintColor();
        colour.setColorId(7);
        colour.setTitle("Leaf");
        colour.setColorCode("G-7");
        // Given without '#', unlike the group's code.
        colour.setColorHexCode("20A040");
        colour.setGroupId(1);
        colour.setColorTypeId(2);
        new ColorDao(RuntimeEnvironment.getApplication()).insertColor(colour);
    }

    // tap the colour in the sheet's grid, then choose it in the strip
    private static void pickAndSelectColour(PaintActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.vpColors);
        // The click happens inside the wait, as soon as the grid's first cell is bound; returning
        // false keeps polling while the page or the cell is not there yet.
        waitFor(() -> {
            RecyclerView grid = colourGrid(pager);
            if (grid == null || grid.findViewHolderForAdapterPosition(0) == null) return false;
            grid.findViewHolderForAdapterPosition(0).itemView.performClick();
            return true;
        });
        // Picking in the grid adds the colour to this strip, and a second click there chooses it.
        RecyclerView strip = activity.findViewById(R.id.rvSelectedColors);
        waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Sends only ACTION_DOWN and no UP, so the views must act on the down event for these taps to
     * paint or add points.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * Reads from the drawable's bitmap, so x and y are bitmap pixels, not view pixels.
     */
    private static int pixel(ImageView view, int x, int y) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
    }
}
