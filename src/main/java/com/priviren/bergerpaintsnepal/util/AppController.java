package com.priviren.bergerpaintsnepal.util;

import android.app.Application;
import android.graphics.Bitmap;

import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.priviren.bergerpaintsnepal.model.PaintColor;

import java.util.ArrayList;

public final class AppController extends Application {

    public d_2 imageLoader;
    /**
     * getItems returns this list itself, not a copy, so every caller reads and changes the same
     * list.
     */
    private ArrayList<PaintColor> items = new ArrayList<>();

    public final d_2 getImageLoader() {
        return this.imageLoader;
    }

    public final ArrayList<PaintColor> getItems() {
        return items;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c_2 displayOptions = new c_2.a_2().a(true).b(true).c(true).a(Bitmap.Config.ARGB_8888).a();
        e_2 configuration = new e_2.a_2(this).a(displayOptions).a();
        d_2 instance = d_2.a();
        // Assigned before configuration, so getImageLoader is non-null once onCreate returns.
        this.imageLoader = instance;
        d_2 loader = this.imageLoader;
        loader.a(configuration);
    }
}
