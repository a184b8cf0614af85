/*
 * Image helpers for the painting screens: showing pictures, recolouring wall bitmaps, and saving a
 * painted layout with the colours used. tintImageFromAsset and tintSurfaceByType both go through
 * tint, which recolours every non-transparent pixel into a new bitmap. saveDrawingCache renders a
 * view to a PNG at the path from AppUtil.getPaintedFile, then writes the database rows that link
 * the image to its paints.
 */
package com.priviren.bergerpaintsnepal.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao
import com.priviren.bergerpaintsnepal.model.ColorImage
import com.priviren.bergerpaintsnepal.model.PaintColor
import com.priviren.bergerpaintsnepal.model.PaintedFile
import java.io.FileOutputStream

object ImageUtil {
    /** Shows [uri] (http://, assets://, file://) in [imageView] through the app's Universal Image Loader. */
    fun loadImageInto(context: Context, imageView: ImageView, uri: String) {
        (context.applicationContext as AppController).imageLoader.displayImage(uri, imageView)
    }

    /** Shows the wall image [assetImageName] (a path under assets/) in [color], keeping its shape. */
    fun tintImageFromAsset(context: Context, imageView: ImageView, assetImageName: String, color: PaintColor) {
        // use closes the asset stream once decoding is done, even if it throws.
        val bitmap = context.assets.open(assetImageName).use { BitmapFactory.decodeStream(it) }
        imageView.setImageBitmap(tint(bitmap, color))
    }

    /**
     * Paints the first of [walls] whose image is opaque at the image point ([x], [y]). The walls of the
     * room [type] all have the picture's size, so one point serves them all. Returns the wall's view id
     * with [paint], or null when no wall is there.
     */
    fun tintSurfaceByType(context: Context, type: Int, x: Int, y: Int, parent: RelativeLayout,
                          paint: PaintColor, vararg walls: ImageView): Pair<Int, PaintColor?>? {
        for (wall in walls) {
            // Walls without a bitmap drawable are skipped.
            val bitmap = (wall.drawable as? BitmapDrawable)?.bitmap ?: continue
            // getPixel throws outside the bitmap, so points off the picture skip this wall.
            if (x < 0 || y < 0 || x >= bitmap.width || y >= bitmap.height) continue
            // The top byte is alpha, so 0x80FF0000 gives 0x80; only fully transparent pixels count
            // as no wall.
            if (bitmap.getPixel(x, y) ushr 24 == 0) continue
            wall.setImageBitmap(tint(bitmap, paint))
            // Only the first hit is painted, so walls earlier in the argument list win where they
            // overlap.
            return Pair(wall.id, paint)
        }
        return null
    }

    /**
     * Saves [view] as a PNG in the painted folder and records it with each distinct paint of [paints],
     * as the photo painter's save does, so that the gallery lists it.
     */
    fun saveDrawingCache(context: Context, view: RelativeLayout, paints: Array<PaintColor?>) {
        try {
            // A view not laid out yet has zero size; createBitmap then throws, and the catch shows
            // the failure toast.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = AppUtil.getPaintedFile(System.currentTimeMillis().toString() + ".png")!!
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val colorImage = ColorImage()
            colorImage.imagePath = file.absolutePath
            PaintedFileDao(context).insertPaintedFile(colorImage)
            // The new row's id is looked up by the saved path, so the insert must come first.
            val paintedFileId = PaintedFileDao(context).getByName(file.absolutePath)!!.id
            paints.filterNotNull().distinct().forEach {
                val colorItem = PaintedFile()
                colorItem.paintedColor = it
                colorItem.paintedFileId = paintedFileId
                PaintedColorDao(context).insertPaintedColor(colorItem)
            }
            Toast.makeText(context, "Saved Successfully", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Cannot save. Try again", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    // Every visible pixel takes the colour; its alpha keeps the shape.
    private fun tint(source: Bitmap, color: PaintColor): Bitmap {
        // Masking with 0xFFFFFF drops the parsed alpha, so each pixel keeps its own alpha.
        val rgb = android.graphics.Color.parseColor(color.colorValue) and 0xFFFFFF
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        for (i in pixels.indices) {
            // -0x1000000 is the mask 0xFF000000: pixel 0x80123456 with paint 0xAABBCC becomes
            // 0x80AABBCC, keeping its alpha.
            if (pixels[i] ushr 24 != 0) pixels[i] = (pixels[i] and -0x1000000) or rgb
        }
        return Bitmap.createBitmap(pixels, source.width, source.height, Bitmap.Config.ARGB_8888)
    }
}
