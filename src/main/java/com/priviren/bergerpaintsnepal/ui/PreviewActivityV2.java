/*
 * Shows a painted image, passed in as a ColorImage under the "PAINTED_FILE" extra, in a zoomable
 * view above a horizontal list of the colours used, and lets the user share it. onCreate reads the
 * extra before setupToolbar, loadPreviewImage and setupColorList, and the last two both read
 * paintedFile, so that order is required. The share action decodes the image from its file again,
 * copies it into the shared media store and sends the returned content URI through a chooser.
 * Checked exceptions from decoding are rethrown unchanged through rethrowUnchecked.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.PaintedColorAdapter;
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration;
import com.priviren.bergerpaintsnepal.customviews.ZoomableImageView;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.util.AppUtil;
import com.priviren.bergerpaintsnepal.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class PreviewActivityV2 extends AppCompatActivity {
    /**
     * Holds the image path and the colour list. It is set once in onCreate from the launching
     * intent, or to null when there is no intent.
     */
    private ColorImage paintedFile;
    private HashMap viewCache;

    /**
     * Turns the stored file path into a content Uri through AppUtil and decodes the whole bitmap
     * through the content resolver into the zoomable view.
     */
    private final void loadPreviewImage() {
        try {
            ZoomableImageView ivPreview = (ZoomableImageView)this.findCachedView(R.id.ivPreview);
            ContentResolver contentResolver = this.getContentResolver();
            String filePath = this.paintedFile.getImagePath();
            Uri fileUri = AppUtil.INSTANCE.getUriForFile(this, new File(filePath));
            ivPreview.setImageBitmap(MediaStore.Images.Media.getBitmap(contentResolver, fileUri));
        } catch (Throwable throwable) {
            // rethrowUnchecked always throws on its own; the throw keyword here only tells the
            // compiler that this path ends.
            throw rethrowUnchecked(throwable);
        }
    }

    private final void setupToolbar() {
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton)findCachedView(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PreviewActivityV2.this.finish();
            }
        });
    }

    private final void setupColorList() {
        RecyclerView colorList = (RecyclerView)this.findCachedView(R.id.rvColors);
        // The colours scroll sideways, in normal order.
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The margin dimension is converted to whole pixels for the decoration.
        int spacing = this.getResources().getDimensionPixelSize(R.dimen.margin_8dp);
        // Only the spacing matters here; the span count is the default 1
        colorList.addItemDecoration(new SpacingItemDecoration(spacing, 1));
        // The colour list from the painted file is handed straight to the adapter, one item per
        // colour.
        ArrayList colors = this.paintedFile.getColors();
        colorList.setAdapter(new PaintedColorAdapter(this, colors));
    }

    // Looks up a view by id once and caches it
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.INSTANCE.log(this.getClass().getSimpleName(), "on Create");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_preview_v2);
        Intent intent = this.getIntent();
        // getParcelableExtra returns null when "PAINTED_FILE" is absent, and paintedFile is then
        // null.
        this.paintedFile = intent != null ? (ColorImage)intent.getParcelableExtra("PAINTED_FILE") : null;
        this.setupToolbar();
        this.loadPreviewImage();
        this.setupColorList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu, which holds the share action, appear.
        this.getMenuInflater().inflate(R.menu.menu_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            Integer itemId;
            if (item != null) {
                itemId = item.getItemId();
            } else {
                itemId = null;
            }

            // Only action_share is handled here. Every other item, or a null item, goes straight
            // to the default handling.
            if (itemId != null && itemId == R.id.action_share) {
                ContentResolver contentResolver = this.getContentResolver();
                String filePath = this.paintedFile.getImagePath();
                Uri fileUri = AppUtil.INSTANCE.getUriForFile(this, new File(filePath));
                // The bitmap is decoded from the file again here, not taken from the preview view.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, fileUri);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // insertImage stores a copy of the bitmap in the shared media store with the title
                // "Title" and no description, and returns the copy's URI as a string.
                String inserted = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, "Title", null);
                // insertImage returns null when the media store refuses the copy.
                if (inserted == null) {
                    Toast.makeText(this, "Cannot share. Try again", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }
                Uri imageUri = Uri.parse(inserted);
                Intent shareIntent = new Intent();
                shareIntent.setAction("android.intent.action.SEND");
                shareIntent.setType("image/*");
                shareIntent.putExtra("android.intent.extra.SUBJECT", this.getResources().getString(R.string.app_name));
                shareIntent.putExtra("android.intent.extra.STREAM", imageUri);
                startActivity(Intent.createChooser(shareIntent, "Share via..."));
            }

            // After a share, the default handling still runs and its result is returned.
            return super.onOptionsItemSelected(item);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
