/*
 * Helpers the screen tests call: a polling wait that drives the main looper, a seeder for one
 * colour group and type with their colours, a lookup of the colour grid on the pager's current
 * page, a synthetic touch at a picture point, a storage-root setup for FileProvider, and a check
 * that cancelled permission results are harmless. The helpers share no state of their own; the
 * seeder and the storage setup act on the test application's database and environment.
 */
package com.priviren.bergerpaintsnepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.data.loader.ColorDao;
import com.priviren.bergerpaintsnepal.data.loader.ColorGroupDao;
import com.priviren.bergerpaintsnepal.data.loader.ColorTypeDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorFamily;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.model.ProductType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the screen tests share: waiting on the main looper, seeding colours, touching a picture, storage. */
public final class TestSupport {
    /**
     * The class holds only static helpers and has no instances.
     */
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, reading it once a round (it may click), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with a 50 ms sleep make up the 10 s limit.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // The condition is read after the looper is idle, so results that background work
            // posted are already applied.
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // One last reading after the final sleep: a condition met in that sleep still passes, and
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Colour group 1 and colour type 1, holding one colour for each hex code, with ids from 1. */
    public static void seedColours(String... hex) {
        ColorFamily group = new ColorFamily();
        group.setGroupId(1);
        group.setTitle("Reds");
        // The group and type rows are written before the colours that refer to them.
        new ColorGroupDao(RuntimeEnvironment.getApplication()).insertColorGroup(group);
        ProductType type = new ProductType();
        type.setColorTypeId(1);
        type.setTitle("Matt");
        new ColorTypeDao(RuntimeEnvironment.getApplication()).insertColorType(type);
        for (int i = 0; i < hex.length; i++) {
            PaintColor colour = new PaintColor();
            // Ids, titles and codes follow the argument position: seedColours("#E53935",
            // "#1E88E5") gives ids 1 and 2, titled C1 and C2.
            colour.setColorId(i + 1);
            colour.setTitle("C" + (i + 1));
            colour.setColorCode("C" + (i + 1));
            colour.setColorHexCode(hex[i]);
            colour.setGroupId(1);
            colour.setColorTypeId(1);
            new ColorDao(RuntimeEnvironment.getApplication()).insertColor(colour);
        }
    }

    /** The colour grid on the sheet's current page, or null until it is made. */
    public static RecyclerView colourGrid(ViewPager pager) {
        // Before the page adapter is set there is no page to ask.
        if (pager.getAdapter() == null) return null;
        // instantiateItem hands back the fragment for the current position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // A page whose view is not created yet also yields null, so callers poll with waitFor.
        return page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.rvColors);
    }

    /** A touch on the view where its picture's point (x, y) is drawn. */
    public static void touchImagePoint(ImageView view, float x, float y) {
        float[] point = {x, y};
        // The image matrix maps picture coordinates to view coordinates; with a matrix that scales
        // by 2, the point (10, 5) lands at (20, 10).
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with no up, so the view sees a press at that spot.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * One storage root per test, as on a device: Pictures/ lies under it (the provider's external-path),
     * and FileProvider forgets the roots it cached for earlier tests.
     */
    public static void storageRootHoldsPictures() {
        // The root becomes the parent of the public Pictures directory, so Pictures/ sits directly
        // under it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        try {
            // FileProvider keeps its resolved path roots in the static field sCache; clearing it
            // makes the next lookup rebuild them from the new root.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than leaving the old roots in place.
            throw new AssertionError(e);
        }
    }

    /** Hands each room a cancelled storage request (empty results): none may crash, and nothing is saved. */
    @SafeVarargs
    public static void assertAnEmptyPermissionResultDoesNothing(Class<? extends Activity>... rooms) {
        List<String> crashed = new ArrayList<>();
        for (Class<? extends Activity> room : rooms) {
            try {
                // Request code 9001 with empty permission and result arrays, as a cancelled dialog
                // delivers.
                Robolectric.buildActivity(room).setup().get().onRequestPermissionsResult(9001, new String[0], new int[0]);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Only an index-out-of-bounds crash is collected; any other exception fails the
                // test at once.
                crashed.add(room.getSimpleName());
            }
        }
        // Comparing with an empty list makes a failure name every room that crashed.
        assertEquals(new ArrayList<String>(), crashed);
        // No room may have stored a painted-file row.
        assertEquals(0, new PaintedFileDao(RuntimeEnvironment.getApplication()).getAllPaintedFiles().size());
    }
}
