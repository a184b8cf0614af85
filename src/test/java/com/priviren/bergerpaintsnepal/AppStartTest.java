/*
 * Boots the app from its manifest entry point under Robolectric, renders the first screen to a PNG
 * under target/screenshots, and checks that the dashboard shows six tiles. The launch intent
 * supplies the activity class. The activity is then driven through its start-up callbacks, and
 * pending main-thread work is flushed before drawing.
 */
package com.priviren.bergerpaintsnepal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The start command: launches the manifest's launcher activity as Android would and saves a PNG of its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void launcherActivityShowsTheHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the activity marked MAIN/LAUNCHER in the manifest; with no such activity this
        // is null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() carries the activity through create, start, resume and becoming visible, so its
        // views are laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks posted during start-up so the drawing includes their results.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the w360dp-h640dp qualifier; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory.
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen (" + launcher.getSimpleName() + ") saved to " + png.getAbsolutePath());
        // rvDashboard must hold six tiles, the same count DashboardActivityTest checks one by one.
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.rvDashboard)).getAdapter().getItemCount());
    }
}
