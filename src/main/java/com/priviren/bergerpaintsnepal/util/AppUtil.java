package com.priviren.bergerpaintsnepal.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class AppUtil {
    public static final AppUtil instance = new AppUtil();

    private AppUtil() {
    }

    // Replaces the arguments whose bit is set in mask with their default (null).
    public static void showDialog$default(AppUtil appUtil, Context context, String title, String message, String positiveText, Runnable positiveAction, String negativeText, Runnable negativeAction, int mask, Object marker) {
        int flags = mask;
        // Bits: 2 title, 16 positiveAction, 32 negativeText, 64 negativeAction. Context, message
        // and positiveText always pass through, and marker is unused. For example, mask 96 (32+64)
        // gives a dialog with no negative button.
        appUtil.showDialog(context, (flags & 2) != 0 ? null : title, message, positiveText, (flags & 16) != 0 ? null : positiveAction, (flags & 32) != 0 ? null : negativeText, (flags & 64) != 0 ? null : negativeAction);
    }

    /**
     * The oval fills the drawable's bounds, so it is round only when those bounds are square.
     */
    public final ShapeDrawable createCircleDrawable(int color) {
        ShapeDrawable shapeDrawable = new ShapeDrawable((Shape) new OvalShape());
        Paint paint = shapeDrawable.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        return shapeDrawable;
    }

    /**
     * From API 23 a content URI comes from FileProvider, whose authority must be the package name
     * plus ".provider" as declared for the provider, or the call fails. Older versions get a plain
     * file URI.
     */
    public final Uri getUriForFile(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= 23) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * Builds Pictures/Berger-Paints/Painted/fileName; only the directories are created, never the
     * file. mkdirs results are ignored, so they may still be missing. Null comes back only if
     * building the path throws, and the no-op log leaves no trace.
     */
    public final File getPaintedFile(String fileName) {
        File file = null;
        try {
            File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints");
            if (!file2.exists()) {
                file2.mkdirs();
            }
            File file3 = new File(file2, "Painted");
            if (!file3.exists()) {
                file3.mkdirs();
            }
            file = new File(file3, fileName);
        } catch (Exception e) {
            LogHelper logHelper = LogHelper.instance;
            String simpleName = AppUtil.class.getSimpleName();
            StringBuilder sb = new StringBuilder();
            sb.append("Error fetching file: ");
            sb.append(fileName);
            sb.append(", ");
            sb.append(e.getLocalizedMessage());
            logHelper.log(simpleName, sb.toString());
        }
        return file;
    }

    /**
     * The positive button is always added. A null title or negativeText leaves that part out, and
     * negativeAction is then never used.
     */
    public final void showDialog(Context context, String title, String message, String positiveText, Runnable positiveAction, String negativeText, Runnable negativeAction) {
        android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(context);
        if (title != null) {
            builder.a((CharSequence) title);
        }
        builder.b((CharSequence) message);
        builder.a((CharSequence) positiveText, (android.content.DialogInterface.OnClickListener) new PositiveClickListener(positiveAction));
        if (negativeText != null) {
            builder.b((CharSequence) negativeText, (android.content.DialogInterface.OnClickListener) new NegativeClickListener(negativeAction));
        }
        builder.b().show();
    }

    /**
     * Same rules as getPaintedFile, but under Berger-Paints/Shared.
     */
    public final File getSharedFile(String fileName) {
        File file = null;
        try {
            File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints");
            if (!file2.exists()) {
                file2.mkdirs();
            }
            File file3 = new File(file2, "Shared");
            if (!file3.exists()) {
                file3.mkdirs();
            }
            file = new File(file3, fileName);
        } catch (Exception e) {
            LogHelper logHelper = LogHelper.instance;
            String simpleName = AppUtil.class.getSimpleName();
            StringBuilder sb = new StringBuilder();
            sb.append("Error fetching file: ");
            sb.append(fileName);
            sb.append(", ");
            sb.append(e.getLocalizedMessage());
            logHelper.log(simpleName, sb.toString());
        }
        return file;
    }

    /**
     * Same rules as getPaintedFile, but directly under Berger-Paints.
     */
    public final File getBergerPaintsFile(String fileName) {
        File file = null;
        try {
            File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints");
            if (!file2.exists()) {
                file2.mkdirs();
            }
            file = new File(file2, fileName);
        } catch (Exception e) {
            LogHelper logHelper = LogHelper.instance;
            String simpleName = AppUtil.class.getSimpleName();
            StringBuilder sb = new StringBuilder();
            sb.append("Error fetching file: ");
            sb.append(fileName);
            sb.append(", ");
            sb.append(e.getLocalizedMessage());
            logHelper.log(simpleName, sb.toString());
        }
        return file;
    }
}
