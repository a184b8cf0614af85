/*
 * Shows the user's saved paintings as a large preview of the selected one above a three-column
 * grid of thumbnails. onCreate sets up the collapsing toolbar and back buttons and then the grid.
 * It loads the paintings only when storage permission is already held or once it is granted; until
 * then paintedFileList stays null. The grid click listener moves the selection, and a tap on the
 * preview opens PreviewActivityV2. Both share paintedFileList and selectedIndex. If no painting is
 * left after loading, a toast is shown and the screen closes.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.ImageAdapter;
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener;
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration;
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView;
import com.priviren.bergerpaintsnepal.data.loader.ColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao;
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.model.PaintedFile;
import com.priviren.bergerpaintsnepal.util.AppUtil;
import com.priviren.bergerpaintsnepal.util.LogHelper;
import com.priviren.bergerpaintsnepal.util.PermissionPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class GalleryActivityV2 extends AppCompatActivity implements View.OnClickListener {
    /**
     * This adapter is created only after a load that finds at least one painting.
     * itemClickListener redraws it whenever the selection changes.
     */
    private ImageAdapter imageAdapter;
    /**
     * The paintings in grid order. Files that no longer exist on disk are removed during loading.
     * It stays null until permission allows loading.
     */
    private ArrayList<ColorImage> paintedFileList;
    /**
     * The index in paintedFileList of the painting shown in ivPainted and marked as selected. It
     * starts at 0, which matches the first item selected after loading.
     */
    private int selectedIndex;
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The grid's layout manager is set before checkStoragePermission, because that method can
        // attach the adapter right away.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gallery);
        this.setupToolbarAndBack();
        this.setupRecyclerView();
        this.checkStoragePermission();
        this.setupPaintedClick();
    }

    private final void setupPaintedClick() {
        ImageView ivPainted = (ImageView) this.findCachedViewById(R.id.ivPainted);
        ivPainted.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A boxed Integer is used so that a null view gives null here instead of an id.
        Integer id;
        if (view != null) {
            id = view.getId();
        } else {
            id = null;
        }

        // The list is null until the storage permission lets it load.
        if (id != null && id == R.id.ivPainted && this.paintedFileList != null) {
            Intent intent = new Intent(this, PreviewActivityV2.class);
            // Passes the painting at selectedIndex, which is the one shown in the large preview.
            intent.putExtra("PAINTED_FILE", this.paintedFileList.get(this.selectedIndex));
            this.startActivity(intent);
        }

    }

    private final void setupToolbarAndBack() {
        ((AppBarLayout) this.findCachedViewById(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                CustomRegularTextView tvTitle = (CustomRegularTextView) GalleryActivityV2.this.findCachedViewById(R.id.tvTitle);
                // verticalOffset runs from 0 when the bar is expanded to minus the total scroll
                // range when it is collapsed. With a range of 300 and an offset of -150, alpha is
                // |-150/300| = 0.5. The title, back button and logo therefore fade in as the bar
                // collapses. The offset is a float so that the division is not integer division.
                float offset = verticalOffset;
                tvTitle.setAlpha(Math.abs(offset / layout.getTotalScrollRange()));
                ImageButton ibToolbarBack = (ImageButton) GalleryActivityV2.this.findCachedViewById(R.id.ibToolbarBack);
                ibToolbarBack.setAlpha(Math.abs(offset / layout.getTotalScrollRange()));
                ImageView ivToolbarLogo = (ImageView) GalleryActivityV2.this.findCachedViewById(R.id.ivToolbarLogo);
                ivToolbarLogo.setAlpha(Math.abs(offset / layout.getTotalScrollRange()));
            }
        });
        // The toolbar becomes the action bar, and its default title text is turned off.
        this.setSupportActionBar((Toolbar) this.findCachedViewById(R.id.toolbar));
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton) this.findCachedViewById(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GalleryActivityV2.this.finish();
            }
        });
        ((ImageButton) this.findCachedViewById(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                GalleryActivityV2.this.finish();
            }
        });

    }

    /**
     * Painted files load at once when storage permission is held, otherwise after it is granted
     * (onRequestPermissionsResult).
     */
    private final void checkStoragePermission() {
        if (!PermissionPrefs.INSTANCE.hasStoragePermission(this)) {
            // When the stored flag is false, the app asks through the system dialog, either
            // directly or after an explanation. When it is true, the system dialog would not
            // appear, so the user is sent to the app's settings page instead.
            if (!PermissionPrefs.INSTANCE.getStoragePermissionFlag(this)) {
                // When no rationale is suggested, the request is made directly. Otherwise the
                // dialog explains first, and its OK action makes the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                    // The answer arrives in onRequestPermissionsResult with the same request code,
                    // 9001.
                    ActivityCompat.requestPermissions(this, permissions, 9001);
                    return;
                }

                AppUtil.INSTANCE.showDialog(this, null, "In order to view saved picture, you must allow app to read your card", "OK", new Runnable() {
                    @Override
                    public final void run() {
                        String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                        ActivityCompat.requestPermissions(GalleryActivityV2.this, permissions, 9001);
                    }
                }, null, null);
            } else {
                AppUtil.INSTANCE.showDialog(this, null, "In order to view saved picture, you must allow app to read your card", "Ok", new Runnable() {
                    @Override
                    public final void run() {
                        Intent myAppSettings = new Intent();
                        myAppSettings.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        myAppSettings.addCategory("android.intent.category.DEFAULT");
                        // The package: URI points the settings screen at this app's details page.
                        myAppSettings.setData(Uri.parse("package:" + GalleryActivityV2.this.getPackageName()));
                        // The settings screen runs in a new task, is not kept once the user leaves
                        // it, and does not appear in recents.
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        GalleryActivityV2.this.startActivity(myAppSettings);
                    }
                }, null, null);
            }

        } else {
            this.loadPaintedFiles();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled, so the length check comes before
        // reading index 0.
        if (requestCode == 9001 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.loadPaintedFiles();
            } else {
                // Denied with "don't ask again": the next visit offers the settings page instead.
                PermissionPrefs.INSTANCE.setStoragePermissionFlag(this, !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"));
            }
        }
    }

    /**
     * Builds the list in passes. It attaches each file's colors, replaces each color with the full
     * record from ColorDao by its id, clears every selection and leaves out deleted files, then
     * logs each file.
     */
    private final void loadPaintedFiles() {
        try {
            this.paintedFileList = (new PaintedFileDao(this)).getAllPaintedFiles();
            Iterator<ColorImage> fileIterator = this.paintedFileList.iterator();

            while (fileIterator.hasNext()) {
                ColorImage paintedFile = fileIterator.next();
                PaintedColorDao paintedColorDao = new PaintedColorDao(this);
                // Each file gets its color list from PaintedColorDao, looked up by that file.
                paintedFile.setColors(paintedColorDao.getByPaintedFile(paintedFile));
            }

            fileIterator = this.paintedFileList.iterator();

            while (fileIterator.hasNext()) {
                // The color list is iterated untyped, and each element is cast to PaintedFile.
                Iterator colorIterator = fileIterator.next().getColors().iterator();

                while (colorIterator.hasNext()) {
                    PaintedFile paintedColor = (PaintedFile) colorIterator.next();
                    ColorDao colorDao = new ColorDao(this);
                    PaintColor color = paintedColor.getPaintedColor();
                    Integer id = null;
                    if (color != null) {
                        id = color.getColorId();
                    }
                    paintedColor.setPaintedColor(colorDao.findByColorId(id.intValue()));
                }
            }

            fileIterator = this.paintedFileList.iterator();

            while (fileIterator.hasNext()) {
                ColorImage paintedFile = fileIterator.next();
                // Every selection is cleared before filtering, so the only selected item
                // afterwards is the one set at index 0 below.
                paintedFile.setSelected(false);
                // A painting whose file was deleted can't be decoded by getBitmap below: it is left out.
                if (!new File(paintedFile.getImagePath()).exists()) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that calling list.remove during iteration would throw.
                    fileIterator.remove();
                }
            }

            fileIterator = this.paintedFileList.iterator();

            while (fileIterator.hasNext()) {
                ColorImage paintedFile = fileIterator.next();
                LogHelper.INSTANCE.log(GalleryActivityV2.this.getClass().getSimpleName(), "painted file: " + paintedFile);
            }

            // If every painting was filtered out, or none was saved, there is nothing to show, so
            // the screen closes.
            if (this.paintedFileList.isEmpty()) {
                Toast.makeText(this, "No saved image yet. Try painting.", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                ImageView ivPainted = (ImageView) this.findCachedViewById(R.id.ivPainted);
                ContentResolver contentResolver = this.getContentResolver();
                // The first painting fills the preview, which agrees with selectedIndex starting
                // at 0.
                Uri uri = AppUtil.INSTANCE.getUriForFile(this, new File(this.paintedFileList.get(0).getImagePath()));
                // getBitmap decodes the whole image through the content resolver and declares
                // IOException.
                ivPainted.setImageBitmap(MediaStore.Images.Media.getBitmap(contentResolver, uri));
                this.paintedFileList.get(0).setSelected(true);
                // The adapter is built after the selection flag is set, so the grid's first draw
                // already shows item 0 as selected.
                this.imageAdapter = new ImageAdapter(this, this.paintedFileList);
                this.imageAdapter.setListener(this.itemClickListener);
                RecyclerView rvPainted = (RecyclerView) this.findCachedViewById(R.id.rvPainted);
                rvPainted.setAdapter(this.imageAdapter);
            }
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, is thrown on unchanged.
            throw sneakyThrow(throwable);
        }

    }

    private final void setupRecyclerView() {
        RecyclerView rvPainted = (RecyclerView) this.findCachedViewById(R.id.rvPainted);
        // Three columns, with the margin_8dp dimension as pixel spacing for the same column count.
        rvPainted.setLayoutManager(new GridLayoutManager(this, 3));
        int pixel = this.getResources().getDimensionPixelSize(R.dimen.margin_8dp);
        rvPainted.addItemDecoration(new SpacingItemDecoration(pixel, 3));
    }

    /**
     * Suppose selectedIndex is 0 and item 2 is tapped. The preview loads item 2, item 0 is
     * unselected, item 2 is selected, selectedIndex becomes 2, the grid is redrawn and scrolled to
     * 2. The bitmap is decoded first, so if getBitmap throws, the selection stays as it was.
     */
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            try {
                ImageView ivPainted = (ImageView) GalleryActivityV2.this.findCachedViewById(R.id.ivPainted);
                ContentResolver contentResolver = GalleryActivityV2.this.getContentResolver();
                Uri uri = AppUtil.INSTANCE.getUriForFile(GalleryActivityV2.this, new File(paintedFileList.get(position).getImagePath()));
                ivPainted.setImageBitmap(MediaStore.Images.Media.getBitmap(contentResolver, uri));
                paintedFileList.get(selectedIndex).setSelected(false);
                paintedFileList.get(position).setSelected(true);
                selectedIndex = position;
                imageAdapter.notifyDataSetChanged();
                RecyclerView rvPainted = (RecyclerView) GalleryActivityV2.this.findCachedViewById(R.id.rvPainted);
                rvPainted.smoothScrollToPosition(position);
            } catch (Throwable throwable) {
                throw GalleryActivityV2.sneakyThrow(throwable);
            }
        }
    };

    /**
     * Works the same way as the dashboard's cache: findViewById is called on the first request for
     * an id, and later requests are served from the map.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    // Rethrows checked exceptions (such as the IOException of getBitmap) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...), so the compiler sees that path end.
        throw (T) thrown;
    }
}
