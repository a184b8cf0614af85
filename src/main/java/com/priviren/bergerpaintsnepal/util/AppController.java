/*
 * Application subclass that, at process start, configures and initializes the library-wide
 * ImageLoader singleton and holds one mutable list of paint colors exposed through a getter.
 */
package com.priviren.bergerpaintsnepal.util;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.priviren.bergerpaintsnepal.model.PaintColor;

import java.util.ArrayList;

public final class AppController extends Application {

    public ImageLoader imageLoader;
    private ArrayList<PaintColor> items = new ArrayList<>();

    public final ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    /**
     * Returns the field itself rather than a copy, so changes one caller makes are seen by every
     * other caller.
     */
    public final ArrayList<PaintColor> getItems() {
        return items;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults for each display call: cache in memory and on disk, apply EXIF orientation, and
        // decode as ARGB_8888.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(displayOptions).build();
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(configuration);
    }
}
