/*
 * Checks the gallery of saved paintings and its preview screen. Paintings are saved the way a room
 * painter saves them. The gallery then lists them, shows the selected one large, and opens the
 * preview with that painting's colours, which shares the picture through the media store. Other
 * tests cover a missing storage grant, a colour that no longer exists, a share the media store
 * refuses, a painting whose file was deleted, and an empty gallery. Every test starts with storage
 * granted and FileProvider's cached roots cleared.
 */
package com.priviren.bergerpaintsnepal.ui;

import static com.priviren.bergerpaintsnepal.TestSupport.storageRootHoldsPictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.data.loader.ColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.util.ImageUtil;
import com.priviren.bergerpaintsnepal.util.PermissionPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityV2Test {
    /**
     * The test application, set in grantStorage before each test.
     */
    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        // Storage is granted by default; withoutStorageItWaitsForTheGrant revokes it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Points external storage at the parent of Pictures and clears FileProvider's cached roots
        // for this test.
        storageRootHoldsPictures();
    }

    private PaintColor color(int id, String title) {
        PaintColor c = new PaintColor();
        c.setColorId(id);
        c.setTitle(title);
        // All colours share one hex code, so the tests tell them apart by id and title.
        c.setColorHexCode("#1E88E5");
        // Written to the colour table so the preview can look the colour up by id.
        new ColorDao(app).insertColor(c);
        return c;
    }

    // Saves a laid-out room as a room painter does; file names are the save time in ms, so wait a little after.
    private void savePainting(PaintColor... paints) throws InterruptedException {
        RelativeLayout room = new RelativeLayout(app);
        // Measured and laid out at exactly 60 × 40, so the view has a size when its drawing is
        // captured.
        room.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        room.layout(0, 0, 60, 40);
        // Passes along the colours used, which the preview later lists.
        ImageUtil.INSTANCE.saveDrawingCache(app, room, paints);
        Thread.sleep(5);
    }

    // Robolectric's MediaStore.getBitmap names the URI it decoded, which ends with the file name.
    private static void assertShows(String path, View imageView) {
        // The gallery and preview images must hold a BitmapDrawable; any other drawable fails the
        // cast.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
        String shown = Shadows.shadowOf(bitmap).getDescription();
        // On failure, the message shows the description that did not match.
        assertTrue(shown, shown.endsWith(new File(path).getName()));
    }

    @Test
    public void browsesPreviewsAndSharesSavedPaintings() throws InterruptedException {
        // The first painting uses two colours and the second uses one.
        savePainting(color(11, "Rose"), color(12, "Cream"));
        savePainting(color(13, "Sky"));
        // The DAO's order fixes which painting is index 0 and which is index 1 below.
        List<ColorImage> saved = new PaintedFileDao(app).getAllPaintedFiles();

        GalleryActivityV2 gallery = Robolectric.buildActivity(GalleryActivityV2.class).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rvPainted = gallery.findViewById(R.id.rvPainted);
        // Both saved paintings appear as rows.
        assertEquals(2, rvPainted.getChildCount());
        // The large image starts on the first painting.
        assertShows(saved.get(0).getImagePath(), gallery.findViewById(R.id.ivPainted));

        // Tapping the second row selects it.
        rvPainted.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertShows(saved.get(1).getImagePath(), gallery.findViewById(R.id.ivPainted));
        // llBlack is shown on the row that is not selected and hidden on the selected one.
        assertEquals(View.VISIBLE, rvPainted.getChildAt(0).findViewById(R.id.llBlack).getVisibility());
        assertEquals(View.GONE, rvPainted.getChildAt(1).findViewById(R.id.llBlack).getVisibility());

        // Tapping the large image starts PreviewActivityV2, and that intent is used to build the
        // preview here.
        gallery.findViewById(R.id.ivPainted).performClick();
        Intent previewIntent = Shadows.shadowOf(gallery).getNextStartedActivity();
        PreviewActivityV2 preview = Robolectric.buildActivity(PreviewActivityV2.class, previewIntent).setup().get();
        ShadowLooper.idleMainLooper();
        assertShows(saved.get(1).getImagePath(), preview.findViewById(R.id.ivPreview));
        RecyclerView rvColors = preview.findViewById(R.id.rvColors);
        // The preview lists only the selected painting's colour, Sky.
        assertEquals(1, rvColors.getChildCount());
        assertEquals("Sky", ((TextView) rvColors.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // Robolectric has no media store: the share's insertImage gets the first id of the screen's resolver,
        // and its copy of the picture is caught here.
        Uri mediaImage = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the share writes to that URI are captured in written.
        Shadows.shadowOf(preview.getContentResolver()).registerOutputStream(mediaImage, written);
        // Triggers the share action from the options menu.
        Shadows.shadowOf(preview).clickMenuItem(R.id.action_share);
        Intent chooser = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The attached stream is the media store URI, not a file path.
        assertEquals(mediaImage, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The picture bytes were actually copied.
        assertTrue(written.size() > 0);
    }

    @Test
    public void withoutStorageItWaitsForTheGrant() throws InterruptedException {
        // The painting is saved while storage is still granted, and the grant is revoked before
        // the gallery opens.
        savePainting(color(11, "Rose"));
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryActivityV2 gallery = Robolectric.buildActivity(GalleryActivityV2.class).setup().get();
        RecyclerView rvPainted = gallery.findViewById(R.id.rvPainted);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The gallery asks for storage with request code 9001 when it starts.
        assertEquals(9001, Shadows.shadowOf(gallery).getLastRequestedPermission().requestCode);
        Shadows.shadowOf(gallery).getNextStartedActivity(); // the system's prompt

        // a cancelled request answers with no results: nothing loads and no "don't ask again" is stored
        gallery.onRequestPermissionsResult(9001, storage, new int[0]);
        assertFalse(PermissionPrefs.INSTANCE.getStoragePermissionFlag(app));
        // nothing loaded yet: a tap on the empty preview opens nothing
        gallery.findViewById(R.id.ivPainted).performClick();
        // Null means no activity was started.
        assertNull(Shadows.shadowOf(gallery).getNextStartedActivity());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0, which is PERMISSION_GRANTED, makes the gallery load its paintings.
        gallery.onRequestPermissionsResult(9001, storage, new int[]{0});
        ShadowLooper.idleMainLooper();
        // The one saved painting is listed.
        assertEquals(1, rvPainted.getAdapter().getItemCount());
    }

    @Test
    public void previewOfAPaintingWhoseColourIsGoneAndAShareTheStoreRefuses() throws InterruptedException {
        // Colour 99 is never written to the colour table, so the painting refers to a colour that
        // cannot be found.
        PaintColor gone = new PaintColor();
        gone.setColorId(99);
        savePainting(gone);
        GalleryActivityV2 gallery = Robolectric.buildActivity(GalleryActivityV2.class).setup().get();
        // The single painting is already selected, so a tap opens its preview.
        gallery.findViewById(R.id.ivPainted).performClick();
        PreviewActivityV2 preview = Robolectric.buildActivity(PreviewActivityV2.class, Shadows.shadowOf(gallery).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View row = ((RecyclerView) preview.findViewById(R.id.rvColors)).getChildAt(0);
        // A colour that cannot be found leaves the title empty and the swatch transparent.
        assertEquals("", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.viewColor).getBackground()).getColor());

        Uri mediaImage = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        // Opening the output stream throws, as a media store that cannot take the copy would.
        Shadows.shadowOf(preview.getContentResolver()).registerOutputStreamSupplier(mediaImage, () -> {
            throw new IllegalStateException("media store full");
        });
        Shadows.shadowOf(preview).clickMenuItem(R.id.action_share);
        // The failed share ends in a toast rather than a crash.
        assertEquals("Cannot share. Try again", ShadowToast.getTextOfLatestToast());
        // No chooser is started.
        assertNull(Shadows.shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void aPaintingWhoseFileWasDeletedIsLeftOut() throws InterruptedException {
        savePainting(color(11, "Rose"));
        savePainting(color(12, "Cream"));
        List<ColorImage> saved = new PaintedFileDao(app).getAllPaintedFiles();
        // Removes the first painting's file while its database row remains.
        assertTrue(new File(saved.get(0).getImagePath()).delete());

        GalleryActivityV2 gallery = Robolectric.buildActivity(GalleryActivityV2.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Only the painting whose file still exists is listed.
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.rvPainted)).getAdapter().getItemCount());
        // The remaining painting is also the one shown large.
        assertShows(saved.get(1).getImagePath(), gallery.findViewById(R.id.ivPainted));
    }

    @Test
    public void withNothingSavedItSaysSoAndCloses() {
        // No painting has been saved in this test.
        Activity gallery = Robolectric.buildActivity(GalleryActivityV2.class).setup().get();
        assertEquals("No saved image yet. Try painting.", ShadowToast.getTextOfLatestToast());
        // The gallery finishes itself after the toast.
        assertTrue(gallery.isFinishing());
    }
}
