/*
 * Shared helpers for screens: a coloured oval drawable, a URI for a file that suits the running
 * Android version, an alert dialog builder, and File objects inside the app's folder under the
 * public Pictures directory. The path helpers all follow one pattern: build the path, create
 * missing directories, catch errors and return null, so callers must check for null.
 * getCaptureFile builds on getBergerPaintsFile instead of repeating it.
 */
package com.priviren.bergerpaintsnepal.util

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog

import java.io.File

object AppUtil {
    /**
     * The oval fills the drawable's bounds, so it is round only when those bounds are square.
     */
    fun createCircleDrawable(color: Int): ShapeDrawable {
        val shapeDrawable = ShapeDrawable(OvalShape())
        val paint = shapeDrawable.paint
        // Anti-aliasing smooths the oval's edge.
        paint.setAntiAlias(true)
        // The colour is a packed ARGB int, so its alpha also sets the oval's opacity.
        paint.setColor(color)
        return shapeDrawable
    }

    /**
     * From API 23 a content URI comes from FileProvider, whose authority must be the package name
     * plus ".provider" as declared for the provider, or the call fails. Older versions get a plain
     * file URI.
     */
    fun getUriForFile(context: Context, file: File): Uri {
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
        } else {
            uri = Uri.fromFile(file)
        }
        return uri
    }

    /**
     * Builds Pictures/Berger-Paints/Painted/fileName; only the directories are created, never the
     * file. mkdirs results are ignored, so they may still be missing. Null comes back only if
     * building the path throws, and the no-op log leaves no trace.
     */
    fun getPaintedFile(fileName: String): File? {
        var file: File? = null
        try {
            val bergerPaintsFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints")
            if (!bergerPaintsFolder.exists()) {
                // mkdirs also creates any missing parent, so the first call on a new device builds
                // the whole chain.
                bergerPaintsFolder.mkdirs()
            }
            val paintedFolder = File(bergerPaintsFolder, "Painted")
            if (!paintedFolder.exists()) {
                paintedFolder.mkdirs()
            }
            // The returned File may name a file that does not exist yet; the caller creates it by
            // writing to it.
            file = File(paintedFolder, fileName)
        } catch (e: Exception) {
            LogHelper.log(AppUtil::class.java.simpleName, "Error fetching file: $fileName, ${e.localizedMessage}")
        }
        return file
    }

    // Like getPaintedFile, but in the Captured sub-folder of the same folder.
    fun getCaptureFile(fileName: String): File? {
        // getBergerPaintsFile returns the Captured directory itself, so its null case ends here
        // too; the mkdirs below is outside any try, and its result is ignored as well.
        val folder = getBergerPaintsFile("Captured") ?: return null
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return File(folder, fileName)
    }

    /**
     * The positive button is always added. A null title or negativeText leaves that part out, and
     * negativeAction is then never used.
     */
    fun showDialog(context: Context, title: String? = null, message: String, positiveText: String, positiveAction: Runnable? = null, negativeText: String? = null, negativeAction: Runnable? = null) {
        val builder = AlertDialog.Builder(context)
        // Without a title the dialog shows only the message and the buttons.
        if (title != null) {
            builder.setTitle(title)
        }
        builder.setMessage(message)
        // positiveAction may be null; it is handed to PositiveClickListener as is.
        builder.setPositiveButton(positiveText, PositiveClickListener(positiveAction))
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, NegativeClickListener(negativeAction))
        }
        // create() and show() run together, so each call opens a new dialog and returns nothing
        // that could close it from code.
        builder.create().show()
    }

    /**
     * Same rules as getPaintedFile, but under Berger-Paints/Shared.
     */
    fun getSharedFile(fileName: String): File? {
        var file: File? = null
        try {
            // Same base folder as getPaintedFile, so painted and shared images sit side by side.
            val bergerPaintsFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints")
            if (!bergerPaintsFolder.exists()) {
                bergerPaintsFolder.mkdirs()
            }
            val sharedFolder = File(bergerPaintsFolder, "Shared")
            if (!sharedFolder.exists()) {
                sharedFolder.mkdirs()
            }
            file = File(sharedFolder, fileName)
        } catch (e: Exception) {
            LogHelper.log(AppUtil::class.java.simpleName, "Error fetching file: $fileName, ${e.localizedMessage}")
        }
        return file
    }

    /**
     * Same rules as getPaintedFile, but directly under Berger-Paints.
     */
    fun getBergerPaintsFile(fileName: String): File? {
        var file: File? = null
        try {
            val bergerPaintsFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Berger-Paints")
            if (!bergerPaintsFolder.exists()) {
                bergerPaintsFolder.mkdirs()
            }
            file = File(bergerPaintsFolder, fileName)
        } catch (e: Exception) {
            LogHelper.log(AppUtil::class.java.simpleName, "Error fetching file: $fileName, ${e.localizedMessage}")
        }
        return file
    }
}
