/*
 * Lets the user load a photo from the camera or gallery and recolour it, either by tapping regions
 * that a flood fill repaints or by marking walls on a separate wall view, then undo steps or save
 * the result. onCreate reads the source type, initColorViews fills the colour pickers and starts
 * the permission chain, and once camera and storage are granted openImageSource launches the
 * picker. Its result reaches onActivityResult, which runs prepareImage on a worker thread to build
 * a scaled bitmap plus per-pixel smoothed colours and luminance. Each tap runs floodFill on
 * another worker, which repaints pixels in place and pushes a snapshot onto layers, with its
 * colour on paintedColors. The painted flag gates taps and undo so only one fill or load runs at a
 * time.
 */
package com.priviren.bergerpaintsnepal.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.ColorGroupAdapter
import com.priviren.bergerpaintsnepal.adapter.ColorTypeFragmentPagerAdapter
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.SelectedColorAdapter
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.category.ColorGridFragment
import com.priviren.bergerpaintsnepal.customviews.WallImageView
import com.priviren.bergerpaintsnepal.data.loader.ColorGroupDao
import com.priviren.bergerpaintsnepal.data.loader.ColorTypeDao
import com.priviren.bergerpaintsnepal.data.loader.PaintedColorDao
import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.ColorImage
import com.priviren.bergerpaintsnepal.model.PaintColor
import com.priviren.bergerpaintsnepal.model.PaintedFile
import com.priviren.bergerpaintsnepal.model.ProductType
import com.priviren.bergerpaintsnepal.util.AppController
import com.priviren.bergerpaintsnepal.util.AppUtil
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.PermissionPrefs
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isVisible
import com.priviren.bergerpaintsnepal.util.show
import kotlinx.android.synthetic.main.activity_paint_v2.*
import java.io.FileOutputStream
import java.util.ArrayList

/**
 * Serves as the click listener for every button wired in setupListeners, and as the callback that
 * colour grid fragments use to refresh the strip of selected colours.
 */
class PaintActivity : AppCompatActivity(), View.OnClickListener, ColorGridFragment.ColorGridCallback {

    /**
     * Colour used by the next flood fill and handed to the wall view. It stays null until the user
     * taps an entry in the selected-colours strip, and floodFill refuses to paint while it is
     * null.
     */
    private var selectedColor: PaintColor? = null
    /**
     * Read from the "METHOD_TYPE" extra. Only "FROM_GALLERY" and "FROM_CAMERA" make
     * openImageSource launch anything; null or any other value launches nothing.
     */
    private var methodType: String? = null
    /**
     * For the camera this is set before launch and read back in onActivityResult, because the
     * capture app writes to EXTRA_OUTPUT and the result intent is not read. For the gallery it
     * comes from the result data.
     */
    private var imageUri: Uri? = null
    /**
     * Starts false and is set true only at the end of prepareImage, after each fill or early
     * return in floodFill, and after an undo. Taps and auto-mode undo act only while it is true.
     */
    private var painted: Boolean = false
    /**
     * Mutable ARGB_8888 bitmap shown in ivImage and changed in place by floodFill. Its pixel count
     * matches the sizes of luminance and quantizedColors, which prepareImage builds at the same
     * dimensions.
     */
    private var paintBitmap: Bitmap? = null
    private var wallBitmap: Bitmap? = null
    /**
     * Luminance of each smoothed pixel, indexed x + y * width. Because the weights in luminance()
     * sum to 1.0004, values run from 0 up to about 255.1.
     */
    private var luminance: DoubleArray? = null
    /**
     * 3x3 mean colour of each pixel of the loaded image. Fills only read it and never change it,
     * so every fill compares neighbours against the smoothed original, not against colours painted
     * earlier.
     */
    private var quantizedColors: IntArray? = null
    /**
     * Recomputed by every fill from white times white per channel: 65025 * 1.0004, which gives
     * about 65051.
     */
    private var luminanceScale: Double = 0.toDouble()
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Index into colorGroups of the highlighted group. It starts at 0 to match the group that
     * initColorViews marks selected.
     */
    private var selectedIndex: Int = 0
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private var colorGroups: ArrayList<ColorFamily> = ArrayList()
    /**
     * Snapshots of paintBitmap. Index 0 is the smoothed base image added by prepareImage, and each
     * finished fill appends one. Low-memory paths may clear the whole list.
     */
    private var layers: ArrayList<Bitmap> = ArrayList()
    private val cameraRequestCode: Int = 1001
    private val galleryRequestCode: Int = 1002
    /**
     * Product types loaded once in initColorViews and passed to every pager adapter built for a
     * colour group.
     */
    private var colorItems: ArrayList<ProductType> = ArrayList()
    /**
     * Colour of each fill, appended in step with layers. Save writes the distinct entries to the
     * database.
     */
    private val paintedColors = ArrayList<PaintColor>()
    /**
     * Moves the selected flag from the old group to the tapped one, updates the title, and
     * rebuilds the pager so its tabs show that group.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroups[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroups[position].isSelected = true
            tvColorTitle.text = colorGroups[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            // A fresh adapter is built for each tap instead of updating the existing one; the tab
            // layout stays linked through setupWithViewPager from initColorViews.
            val adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[position], colorItems)
            vpColors.adapter = adapter
        }
    }

    /**
     * The strip lists the app-wide AppController.items. Exactly one entry is flagged
     * selectedForPaint, and that entry becomes the active colour.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            (applicationContext as AppController).items.forEach { it.selectedForPaint = false }
            ((applicationContext as AppController).items)[position].selectedForPaint = true
            // The same colour goes to the wall view, so both tap mode and wall mode paint with the
            // latest pick.
            selectedColor = (application as AppController).items[position]
            ivWallImage.setWallColor(selectedColor!!)
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs on a worker thread started by the touch listener. The seed is the touch point taken as
     * pixel coordinates of paintBitmap, so it must lie inside the bitmap. Pixels are grown breadth
     * first from the seed and each is repainted from its stored luminance.
     */
    private fun floodFill(seedX: Int, seedY: Int) {

        // UI work is posted with runOnUiThread because this runs off the main thread. painted
        // stays false on this path.
        if (paintBitmap == null) {
            runOnUiThread {
                Toast.makeText(this, "No image to paint", Toast.LENGTH_SHORT).show()
                finish()
            }
            return
        }

        // Setting painted back to true lets the user pick a colour and tap again.
        if (selectedColor == null) {
            painted = true
            runOnUiThread {
                Toast.makeText(this, "Please select color to paint.", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val width = paintBitmap!!.width
        val height = paintBitmap!!.height

        // painted doubles as a busy flag. Taps start a fill only while it is true; the tap clears
        // it and it stays false until this fill ends. The missing colour return above sets it back.
        painted = false

        // Two memory checks. If fewer than 8 bytes per pixel are free, the undo history is dropped
        // so the collector can reclaim those snapshots. Example: 1000x800 is 800,000 px, so the
        // threshold is 6.4 MB. If 5 bytes per pixel plus 500 are still not free (4,000,500 bytes
        // here), the fill is abandoned.
        run {
            Runtime.getRuntime().gc()

            var free = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
            val area = height.toLong() * width.toLong()

            if (free < 8 * area) {
                layers.clear()
                paintedColors.clear()
            }

            Runtime.getRuntime().gc()

            // Abandoning sets painted to true so later taps are not blocked forever.
            if (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) <= area * 5 + 500) {
                painted = true
                runOnUiThread {
                    Toast.makeText(this, "Out of memory", Toast.LENGTH_SHORT).show()
                }
                return
            }
        }


        Runtime.getRuntime().gc()

        // Starts from the current paintBitmap, so earlier fills outside this region are kept.
        val pixels = IntArray(height * width)
        paintBitmap!!.getPixels(pixels, 0, width, 0, 0, width, height)

        //Color to fill
        val fillRed = Color.red(Color.WHITE)
        val fillGreen = Color.green(Color.WHITE)
        val fillBlue = Color.blue(Color.WHITE)
        // The fill base is white, so each fill channel is 255 and luminanceScale is about 65051.
        // The scale turns a 0..255 selected channel into a factor near 0..1.
        luminanceScale = luminance(Color.red(Color.WHITE) * fillRed, Color.green(Color.WHITE) * fillGreen,
                Color.blue(Color.WHITE) * fillBlue)
        // colorValue must be a string that Color.parseColor accepts, such as "#RRGGBB". Example:
        // for #FF8000, redBy is 255*255/65051, about 0.9996, greenBy is 255*128/65051, about
        // 0.5018, and blueBy is 0.
        val redBy = (fillRed * Color.red(Color.parseColor(selectedColor!!.colorValue))) / luminanceScale
        val greenBy = (fillGreen * Color.green(Color.parseColor(selectedColor!!.colorValue))) / luminanceScale
        val blueBy = (fillBlue * Color.blue(Color.parseColor(selectedColor!!.colorValue))) / luminanceScale

        // Current wave of the breadth-first search. Each pass of the outer loop empties it and
        // refills it from foundList.
        val toDoColors = ArrayList<Int>()

        // Marks indices already queued, so each pixel is painted at most once and the loop ends.
        val processed = BooleanArray(height * width)
        //Our first pixel to start with

        val initIdx = seedX + seedY * width

        //Adding our first pixel to the list
        toDoColors.add(initIdx)
        // The seed is marked before the loop so neighbours never queue it again.
        processed[initIdx] = true

        //Loop all neighbour pixels
        while (toDoColors.isNotEmpty()) {

            val foundList = ArrayList<Int>()

            while (toDoColors.size > 0) {

                val idx = toDoColors[0]

                val x = idx % width
                val y = idx / width


                // Neighbours are compared with this pixel's smoothed colour, not the seed's, so a
                // region can creep along a gradual gradient in many small steps.
                val currentColor = quantizedColors!![idx]

                // Shading is kept by scaling the colour with the pixel's luminance. Example:
                // luminance 200 with the #FF8000 factors gives red round(199.9) = 200, green
                // round(100.4) = 100, blue 0.
                pixels[idx] = packColor(luminance!![idx], redBy, greenBy, blueBy)

                toDoColors.removeAt(0)

                // Bounds checks keep idx + 1 and idx - 1 on the same row and keep idx ± width
                // inside the array.
                if (x < width - 1)
                    // The tolerance of 1.5 applies to a weighted sum of squared channel
                    // differences. Green off by 1 gives 0.7156 and joins; green off by 2 gives
                    // 2.86 and stops; red off by 2 gives 0.85 and joins; blue off by 4 gives 1.155
                    // and joins.
                    enqueueNeighbor(quantizedColors!!, idx + 1, 1.5, currentColor, processed, foundList)

                if (y < height - 1)
                    enqueueNeighbor(quantizedColors!!, idx + width, 1.5, currentColor, processed, foundList)

                if (x > 0)
                    enqueueNeighbor(quantizedColors!!, idx - 1, 1.5, currentColor, processed, foundList)

                if (y > 0)
                    enqueueNeighbor(quantizedColors!!, idx - width, 1.5, currentColor, processed, foundList)

            }

            //Add the found neighbour nodes
            toDoColors.addAll(foundList)
        }

        // Writes the whole array back, including untouched pixels, which keep their earlier
        // values.
        paintBitmap!!.setPixels(pixels, 0, width, 0, 0, width, height)
        println(System.currentTimeMillis())

        // After the fill, if fewer than 10 bytes per pixel are free, history is dropped before a
        // new snapshot is taken, so undo cannot step past this fill.
        if (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < height.toLong() * width.toLong() * 10) {
            layers.clear()
            paintedColors.clear()
        }

        val config = paintBitmap!!.config//this will give bitmap Config
        // The snapshot is a separate bitmap, so later in-place fills on paintBitmap leave the
        // stored layer unchanged.
        val imageBitmap = paintBitmap!!.copy(config, paintBitmap!!.isMutable)
        layers.add(imageBitmap)
        // Kept in step with layers so undo can pop both lists together.
        paintedColors.add(selectedColor!!)
        painted = true
    }

    /**
     * Multiplies luminance by each channel factor and rounds. Any channel of 256 or more (shr 8 >
     * 0) is clamped to 255. Inputs are never negative, so no lower clamp is needed.
     */
    private fun packColor(origin: Double, redBy: Double, greenBy: Double, blueBy: Double): Int {
        val red = Math.round(redBy  * origin).toInt()
        val green = Math.round(greenBy  * origin).toInt()
        val blue = Math.round(blueBy  * origin).toInt()


        // Example: factor 0.9996 times luminance 255.1 gives 255 and passes unchanged, while a
        // result of 256 would clamp to 255.
        return packRgb(if (red shr 8 > 0) 255 else red, if (green shr 8 > 0) 255 else green, if (blue shr 8 > 0) 255 else blue)
    }

    /**
     * Packs fully opaque ARGB with alpha 255 in the top byte. Channels must be 0..255, otherwise
     * their bits spill into the next channel.
     */
    private fun packRgb(red: Int, green: Int, blue: Int): Int {
        return 255 shl 24 or (red shl 16) or (green shl 8) or blue
    }

    private fun enqueueNeighbor(image: IntArray, idx: Int, tolerance: Double, currentColor: Int, processed: BooleanArray, toDo: ArrayList<Int>) {

        val neighborColor = image[idx]

        val redDiff = Color.red(currentColor) - Color.red(neighborColor)
        val greenDiff = Color.green(currentColor) - Color.green(neighborColor)
        val blueDiff = Color.blue(currentColor) - Color.blue(neighborColor)

        // The luminance weights are reused on squared differences, so green gaps count about ten
        // times more than blue ones.
        val distance = luminance(redDiff * redDiff, greenDiff * greenDiff, blueDiff * blueDiff)

        // The processed check keeps a pixel reachable from several sides from entering the queue
        // twice.
        if (distance < tolerance && !processed[idx]) { //If difference is smaller than tolerance and not processed yet
            toDo.add(idx)
            processed[idx] = true
        }
    }

    /**
     * Weights are 0.2126, 0.7156 and 0.0722, which sum to 1.0004, so white (255, 255, 255) gives
     * about 255.1 rather than 255.
     */
    private fun luminance(red: Int, green: Int, blue: Int): Double {
        return red * 0.2126 + green * 0.7156 + blue * 0.0722

    }

    /**
     * Clears the app-wide list behind the strip, so every new activity starts with no selected
     * colours. The colour views are set up first. The chain to checkPermissions, and from there to
     * image picking, runs only when both colour groups and colour types exist.
     */
    private fun initColorViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        // A peek height of 0 makes the collapsed sheet fully hidden. It opens expanded.
        BottomSheetBehavior.from(llColors).setPeekHeight(0)
        BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        // With no groups the user is sent to the catalogue screen and this activity finishes.
        // setupListeners still runs afterwards from onCreate.
        colorGroups = ColorGroupDao(this@PaintActivity).getAllColorGroups()
        if (colorGroups.isEmpty()) {
            Toast.makeText(this@PaintActivity, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this@PaintActivity, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        // Group 0 is marked selected to match selectedIndex, which starts at 0.
        colorGroups[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroups[0].title!!.toUpperCase()

        colorItems = ColorTypeDao(this@PaintActivity).getAllColorTypes()

        // Unlike the empty-groups case, this path finishes without opening the catalogue screen.
        if (colorItems.isEmpty()) {
            Toast.makeText(this@PaintActivity, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            finish()
            return
        } else {
            val adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorItems)
            vpColors.adapter = adapter
            tlType.setupWithViewPager(vpColors)
        }
        // Called last, so the pickers are filled before any permission dialog or image picker
        // appears.
        checkPermissions()
    }

    /**
     * Wires all touch and click handling. The wall-view toolbar starts hidden and is shown by wall
     * mode or when the wall view enables closing a path.
     */
    private fun setupListeners() {
        mlToolbar.hide()
        llAddMore.setOnClickListener(this)
        llCamera.setOnClickListener(this)
        llGallery.setOnClickListener(this)
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        // Only ACTION_DOWN starts work. Returning true consumes every event on ivImage. The
        // view-relative touch point goes straight to floodFill as the seed.
        ivImage.setOnTouchListener { _: View, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (painted) {
                        // Cleared here, before the worker starts, so a second quick tap starts no fill.
                        painted = false
                        val tX = motionEvent.x.toInt()
                        val tY = motionEvent.y.toInt()
                        // The fill runs off the UI thread behind the progress bar. The bitmap is
                        // set on ivImage again once it has been repainted in place.
                        Thread(Runnable {
                            runOnUiThread {
                                pbLoading.show()
                            }
                            floodFill(tX, tY)
                            runOnUiThread {
                                ivImage.setImageBitmap(paintBitmap)
                                pbLoading.hide()
                            }
                        }).start()

                    }
                }
            }
            true
        }
        tvAutoColor.setOnClickListener(this)
        tvSelectWall.setOnClickListener(this)
        // The wall view reports through these callbacks. The no-colour callback may arrive off the
        // main thread, so its toast is posted.
        ivWallImage.setClosePathEnableListener(object : WallImageView.ClosePathEnableListener {
            override fun onClosePathEnabled() {
                mlToolbar.show()
            }

            override fun onNoColorSelected() {
                runOnUiThread {
                    Toast.makeText(this@PaintActivity, "Please select color to paint.", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Called by the wall view when it has nothing left to undo.
        ivWallImage.setOnUndoListener(object : WallImageView.UndoListener {
            override fun onUndo() {
                Toast.makeText(this@PaintActivity, "Nothing to undo", Toast.LENGTH_SHORT).show()
            }
        })
        llClosePath.setOnClickListener {
            ivWallImage.closePath()
        }
        tvDone.setOnClickListener(this)
    }

    /**
     * Camera is checked before storage, and each missing permission ends the method. After a
     * denial, onRequestPermissionsResult stores a flag meaning the system will no longer ask, and
     * in that case the dialog sends the user to app settings instead. Codes 9001 (storage) and
     * 9002 (camera) carry the chain on in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        if (!PermissionPrefs.hasCameraPermission(this)) {
            if (PermissionPrefs.getCameraPermissionFlag(this)) {
                AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                        positiveText = "Ok",
                        positiveAction = Runnable {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        })

            } else {
                // Rationale is false on the first request, so the permission is asked for
                // directly. After a plain denial it is true, so an explanation dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 9002)
                } else {
                    AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "OK",
                            positiveAction = Runnable {
                                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 9002)
                            })
                }
            }
            // Picking waits for the permission result; openImageSource is reached again from
            // onRequestPermissionsResult.
            return
        }

        // Same three branches as the camera block, but for storage with code 9001.
        if (!PermissionPrefs.hasStoragePermission(this)) {

            if (PermissionPrefs.getStoragePermissionFlag(this)) {
                AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                        positiveText = "Ok",
                        positiveAction = Runnable {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        })
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                } else

                    AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "OK",
                            positiveAction = Runnable {
                                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                            })
            }
            return
        }
        // Reached only when both permissions are held.
        openImageSource()
    }

    /**
     * Launches the picker chosen by methodType. The result is handled in onActivityResult under
     * galleryRequestCode or cameraRequestCode.
     */
    private fun openImageSource() {
        when (methodType) {
            "FROM_GALLERY" -> {
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose Image..."), galleryRequestCode)
            }

            "FROM_CAMERA" -> {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The file is named by the current time in milliseconds, so each capture gets its
                // own name. A null file ends the activity with a toast.
                val file = AppUtil.getCaptureFile(System.currentTimeMillis().toString() + ".jpg")

                if (file != null) {
                    // Stored before launch, because onActivityResult for the camera decodes from
                    // imageUri and ignores the returned intent.
                    imageUri = AppUtil.getUriForFile(this, file)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Choose Camera..."), cameraRequestCode)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, "No camera app.", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Decodes and prepares on a worker thread, then shows both bitmaps on the UI thread. If
     * prepareImage fails, the views get whatever paintBitmap and wallBitmap held before.
     */
    private fun loadImageInBackground() {
        Thread(Runnable {
            runOnUiThread {
                pbLoading.show()
            }
            prepareImage()
            runOnUiThread {
                ivImage.setImageBitmap(paintBitmap)
                ivWallImage.setImageBitmap(wallBitmap)
                pbLoading.hide()
            }
        }).start()
    }

    /**
     * Reads only the image bounds first, picks a display size that fits the screen and memory,
     * decodes with a sample size, scales to that size exactly, then builds the smoothed colour and
     * luminance arrays that floodFill relies on.
     */
    private fun prepareImage() {
        try {

            // A new image starts a fresh history.
            layers.clear()
            paintedColors.clear()

            val metrics = Resources.getSystem().displayMetrics
            val bmpFactoryOption = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            bmpFactoryOption.inJustDecodeBounds = true
            var inputStream = contentResolver.openInputStream(imageUri)
            BitmapFactory.decodeStream(inputStream, null, bmpFactoryOption)

            val iw = bmpFactoryOption.outWidth.toDouble()
            val ih = bmpFactoryOption.outHeight.toDouble()

            val ratio: Double = iw / ih

            var ivWidth: Int
            var ivHeight: Int

            // Portrait example: 3000x4000 gives ratio 0.75; on a 1920 px tall screen at density 3,
            // 250 dp is 750 px, so ivHeight is 1170 and ivWidth 877. Landscape 4000x3000 on a 1080
            // px wide screen: 1080 - 60 gives 1020 wide and 765 high.
            if (ratio < 1) {  // portrait
                ivHeight = metrics.heightPixels - (250 * resources.displayMetrics.density).toInt()
                ivWidth = (ivHeight * ratio).toInt()
            } else {
                ivWidth = metrics.widthPixels - (20 * resources.displayMetrics.density).toInt()
                ivHeight = (ivWidth.toDouble() / ratio).toInt()
            }

            var free = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())

            // free is measured once, and both sides are halved until 16 bytes per pixel fit.
            // Example: 1020x765 needs about 12.5 MB; if only 8 MB are free, one halving to 510x382
            // (about 3.1 MB) is enough.
            while (free < ivHeight.toLong() * ivWidth * 16) {
                ivWidth /= 2
                ivHeight /= 2
            }

            // Integer division of the source width by the target width, at least 1. For 4000 into
            // 1020 that is 3. The decoder may round it down to a power of two, and
            // createScaledBitmap then fixes the exact size.
            val scaleFactor = Math.max(Math.floor((bmpFactoryOption.outWidth / ivWidth).toDouble()), 1.0).toInt()
            bmpFactoryOption.inSampleSize = scaleFactor

            bmpFactoryOption.inJustDecodeBounds = false

            val area = ivWidth * ivHeight
            inputStream!!.close()

            // The bounds decode used up the first stream, so a new one is opened for the pixel
            // decode.
            inputStream = contentResolver.openInputStream(imageUri)

            // If 4 bytes per source pixel are not free, the history is cleared before decoding.
            if (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < bmpFactoryOption.outHeight.toLong() * bmpFactoryOption.outWidth * 4) {
                layers.clear()
                paintedColors.clear()
            }

            val bitmap = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOption)
            inputStream!!.close()

            // Taps are ignored while the arrays are rebuilt.
            painted = false

            // Two scaled, mutable ARGB_8888 copies: paintBitmap is smoothed and filled, while
            // wallBitmap keeps the unsmoothed scaled photo for the wall view.
            paintBitmap = Bitmap.createScaledBitmap(bitmap, ivWidth, ivHeight, true).copy(Bitmap.Config.ARGB_8888, true)
            wallBitmap = Bitmap.createScaledBitmap(bitmap, ivWidth, ivHeight, true).copy(Bitmap.Config.ARGB_8888, true)

            val pixels = IntArray(area)
            luminance = DoubleArray(area)

            quantizedColors = IntArray(area)

            paintBitmap?.getPixels(pixels, 0, ivWidth, 0, 0, ivWidth, ivHeight)

            var i: Int
            var j: Int

            // Box-averages each pixel over its 3x3 neighbourhood, counting only samples strictly
            // inside the outer border. An interior pixel averages 9 samples, corner (0,0) takes
            // only (1,1), and edge pixel (0,5) averages three samples from column 1.
            for (z in 0 until area) {

                // Local 3x3 area
                var r = 0
                var g = 0
                var b = 0

                var matrixCount = 0

                i = 0
                while (i < 3) {
                    j = 0
                    while (j < 3) {

                        val x = (z % ivWidth + i) - 1
                        val y = (z / ivWidth + j) - 1

                        // An image under 3 px in either direction has no qualifying sample, so the
                        // count is 0. 0.0/0.0 is NaN, which Math.round turns into 0, giving black.
                        if (x < ivWidth - 1 && x > 0 && y < ivHeight - 1 && y > 0) {
                            val rgb = pixels[x + y * ivWidth]

                            r += Color.red(rgb)
                            g += Color.green(rgb)
                            b += Color.blue(rgb)
                            ++matrixCount
                        }
                        j++
                    }
                    i++

                }

                // Rounded means keep each channel within 0..255 for packRgb.
                r = Math.round((r.toDouble() / matrixCount.toDouble())).toInt()
                g = Math.round((g.toDouble() / matrixCount.toDouble())).toInt()
                b = Math.round((b.toDouble() / matrixCount.toDouble())).toInt()

                // Neighbour tests in floodFill compare these smoothed colours, which suppress
                // single-pixel noise that would otherwise stop the fill.
                quantizedColors!![z] = packRgb(r, g, b)

                // This value drives shading in packColor, so painted areas keep the light and dark
                // of the smoothed photo.
                luminance!![z] = luminance(r, g, b)

            }

            // The displayed base image is the smoothed one, so unpainted areas also look softened.
            paintBitmap?.setPixels(quantizedColors, 0, ivWidth, 0, 0, ivWidth, ivHeight)

            // Layer 0 is the base. Undo requires more than one layer, so this layer is never
            // popped.
            val m = paintBitmap!!.copy(paintBitmap!!.config, paintBitmap!!.isMutable)
            layers.add(m)
            painted = true

        } catch (e: Exception) {
            // The user is told. painted keeps its last value, so if the error came after it was
            // set false, taps on ivImage start no fill until another image loads.
            e.printStackTrace()
            runOnUiThread {
                Toast.makeText(this, "Cannot open this image. Please choose another.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fragments change the shared AppController.items list, and only the strip needs refreshing.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Camera results reload from the stored imageUri. Gallery results take the Uri from the data.
     * Result codes other than OK and CANCELED are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == cameraRequestCode) {
            when {
                // data is not read here, because the capture app wrote to the Uri passed in
                // EXTRA_OUTPUT.
                resultCode == android.app.Activity.RESULT_OK -> loadImageInBackground()
                resultCode == android.app.Activity.RESULT_CANCELED -> {
                    // Cancelling the camera or the gallery closes the activity only when no image
                    // has been loaded yet.
                    if (paintBitmap == null) {
                        Toast.makeText(this, "Take picture to paint", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        } else if (requestCode == galleryRequestCode) {
            when {
                resultCode == android.app.Activity.RESULT_OK -> {
                    if (data != null) {
                        imageUri = data.data
                        LogHelper.log(PaintActivity::class.java.simpleName, "image uri: $imageUri")
                        loadImageInBackground()
                    } else {
                        Toast.makeText(this, "Select image to paint", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                resultCode == android.app.Activity.RESULT_CANCELED -> {
                    if (paintBitmap == null) {
                        Toast.makeText(this, "Select picture to paint", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        } else {
            // Request codes this activity does not own go to the superclass.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * With a peek height of 0, collapsing fully hides the colour sheet, so the first back press
     * only closes it.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).getState() == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dispatches on the clicked view's id. A null view matches no branch.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            }

            R.id.tvAutoColor -> {
                // The getDrawable overload that takes a theme exists only from API 21, so older
                // devices use the form without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvAutoColor.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvSelectWall.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvAutoColor.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvSelectWall.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }

                tvAutoColor.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvSelectWall.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                // Tap mode: the fill view is shown and the wall view and its toolbar are hidden.
                // Save and undo check which view is visible.
                ivImage.show()
                ivWallImage.hide()
                mlToolbar.hide()
            }

            R.id.tvSelectWall -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvSelectWall.background = resources.getDrawable(R.drawable.bg_purple_gradient, theme)
                    tvAutoColor.background = resources.getDrawable(R.drawable.bordered_grey_textview, theme)
                } else {
                    tvSelectWall.setBackgroundDrawable(resources.getDrawable(R.drawable.bg_purple_gradient))
                    tvAutoColor.setBackgroundDrawable(resources.getDrawable(R.drawable.bordered_grey_textview))
                }

                tvSelectWall.setTextColor(ContextCompat.getColor(this, android.R.color.white))
                tvAutoColor.setTextColor(ContextCompat.getColor(this, R.color.colorTextPurple))
                // Wall mode: the reverse of tap mode, with the wall toolbar shown.
                ivImage.hide()
                ivWallImage.show()
                mlToolbar.show()
            }

            // Reopens the colour sheet after Done or back collapsed it.
            R.id.llAddMore -> BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)

            // Same launch as the camera branch of openImageSource but with no permission check. A
            // cancel keeps the activity open once an image is loaded.
            R.id.llCamera -> {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val file = AppUtil.getCaptureFile(System.currentTimeMillis().toString() + ".jpg")

                if (file != null) {
                    imageUri = AppUtil.getUriForFile(this, file)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    try {
                        startActivityForResult(Intent.createChooser(intent, "Choose Camera..."), cameraRequestCode)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this, "No camera app.", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            R.id.llGallery -> {
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose Image..."), galleryRequestCode)
            }

            // The visible view picks what is saved. Wall mode renders the wall view at its
            // on-screen size, and tap mode writes paintBitmap at its scaled size. Both insert the
            // file row first, then one colour row per distinct colour linked by that file's id.
            R.id.llSave -> {

                if (ivWallImage.isVisible()) {
                    if (ivWallImage.hasWalls()) {

                        // The view is drawn into an off-screen bitmap, so the saved PNG shows
                        // exactly what the wall view draws.
                        val bitmap = Bitmap.createBitmap(ivWallImage.width, ivWallImage.height, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap);
                        ivWallImage.layout(0, 0, ivWallImage.width, ivWallImage.height);
                        ivWallImage.draw(canvas);
                        var out: FileOutputStream? = null
                        try {
                            val file = AppUtil.getPaintedFile(System.currentTimeMillis().toString() + ".png")
                            out = FileOutputStream(file)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)

                            val distinctColors: ArrayList<PaintColor> = ArrayList()
                            val colorImage = ColorImage()
                            colorImage.imagePath = file?.absolutePath

                            // The row must exist before the colour rows, because each looks up its
                            // id by absolute path.
                            PaintedFileDao(this@PaintActivity).insertPaintedFile(colorImage)

                            // Distinct colours are gathered from each wall's listener value;
                            // contains() decides duplicates by PaintColor equality.
                            ivWallImage.getWallList().forEach { if (!distinctColors.contains(it.listener)) distinctColors.add(it.listener!!) }

                            distinctColors.forEach {
                                val colorItem = PaintedFile()
                                colorItem.paintedColor = it
                                // A failed lookup throws and lands in the catch below, after the
                                // PNG and the file row have already been written.
                                colorItem.paintedFileId = PaintedFileDao(this@PaintActivity).getByName(file?.absolutePath!!)?.id!!
                                PaintedColorDao(this@PaintActivity).insertPaintedColor(colorItem)
                            }
                            Toast.makeText(this@PaintActivity, "Saved Successfully", Toast.LENGTH_SHORT).show()
                            finish()
                        } catch (e: Exception) {
                            Toast.makeText(this@PaintActivity, "Cannot save. Try again", Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        } finally {
                            out?.close()
                        }
                    } else {
                        Toast.makeText(this@PaintActivity, "Please paint image first", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // The base layer counts, so a loaded but unpainted image can be saved too; it
                    // then gets no colour rows.
                    if (layers.size > 0) {
                        var out: FileOutputStream? = null
                        try {
                            val file = AppUtil.getPaintedFile(System.currentTimeMillis().toString() + ".png")
                            out = FileOutputStream(file)
                            paintBitmap?.compress(Bitmap.CompressFormat.PNG, 100, out)

                            val distinctColors: ArrayList<PaintColor> = ArrayList()
                            val colorImage = ColorImage()
                            colorImage.imagePath = file?.absolutePath

                            PaintedFileDao(this@PaintActivity).insertPaintedFile(colorImage)

                            // Only fills since the last low-memory clear remain in paintedColors,
                            // so only their colours are recorded.
                            this.paintedColors.forEach { if (!distinctColors.contains(it)) distinctColors.add(it) }
                            distinctColors.forEach {
                                val colorItem = PaintedFile()
                                colorItem.paintedColor = it
                                colorItem.paintedFileId = PaintedFileDao(this@PaintActivity).getByName(file?.absolutePath!!)?.id!!
                                PaintedColorDao(this@PaintActivity).insertPaintedColor(colorItem)
                            }
                            Toast.makeText(this@PaintActivity, "Saved Successfully", Toast.LENGTH_SHORT).show()
                            finish()
                        } catch (e: Exception) {
                            Toast.makeText(this@PaintActivity, "Cannot save. Try again", Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        } finally {
                            out?.close()
                        }
                    } else {
                        Toast.makeText(this, "Nothing to save, please load an image first!", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            R.id.llUndo -> {
                // Wall mode delegates to the wall view, which reports an empty history through the
                // undo listener.
                if (ivWallImage.isVisible()) {
                    ivWallImage.undo()
                } else {
                    // More than one layer is required so the base is never removed. While a fill
                    // is running painted is false, so undo does nothing.
                    if (layers.size > 1) {
                        if (painted) {
                            painted = false
                            layers.removeAt(layers.size - 1)
                            // The last fill's colour goes with its layer. After a low-memory
                            // clear, layers and paintedColors have equal counts, so the index is
                            // taken from paintedColors itself.
                            paintedColors.removeAt(paintedColors.size - 1)

                            // Example: layers [base, f1, f2] become [base, f1] and paintBitmap
                            // becomes a copy of f1. The copy keeps the stored f1 unchanged when
                            // later fills paint in place.
                            paintBitmap = layers[layers.size - 1].copy(layers[layers.size - 1].config, layers[layers.size - 1].isMutable)
                            ivImage.setImageBitmap(paintBitmap)
                            painted = true
                        }
                    } else {
                        Toast.makeText(this, "Nothing to undo!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * methodType is read before initColorViews, because that call can reach openImageSource
     * through checkPermissions, and openImageSource reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paint_v2)

        methodType = intent.getStringExtra("METHOD_TYPE")

        // Colour setup can finish the activity early. setupListeners still runs afterwards.
        initColorViews()
        setupListeners()
    }

    /**
     * Carries on the chain from checkPermissions: after storage (9001) is granted it checks the
     * camera, and after the camera (9002) is granted it checks storage. When both are held it
     * opens the image source.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {

            9001 -> {
                // An interrupted or cancelled request gives no results and does nothing.
                if (grantResults.isEmpty()) return
                // The rationale is false after "don't ask again", so the stored flag becomes true
                // and the next checkPermissions sends the user to settings.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this@PaintActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // A denial stops the chain, and nothing is picked until checkPermissions runs
                    // again.
                    PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
                    return
                } else {
                    if (!PermissionPrefs.hasCameraPermission(this)) {
                        if (PermissionPrefs.getCameraPermissionFlag(this)) {
                            AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                                    positiveText = "Ok",
                                    positiveAction = Runnable {
                                        val intent = Intent()
                                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                                        intent.data = Uri.parse("package:" + packageName)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                        startActivity(intent)
                                    })

                        } else {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this@PaintActivity, android.Manifest.permission.CAMERA)) {
                                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 9002)
                            } else
                                AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                                        positiveText = "OK",
                                        positiveAction = Runnable {
                                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 9002)
                                        })
                        }
                        return
                    }

                    // Storage was just granted and the camera is already held, so the picker
                    // opens.
                    openImageSource()
                }
            }

            9002 -> {
                // Mirror of the 9001 branch for the camera result.
                if (grantResults.isEmpty()) return
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this@PaintActivity, android.Manifest.permission.CAMERA)
                    PermissionPrefs.setCameraPermissionFlag(this, !showRationale)
                    return
                } else {
                    // Camera was just granted, so storage is the remaining check before
                    // openImageSource.
                    if (!PermissionPrefs.hasStoragePermission(this)) {
                        if (PermissionPrefs.getStoragePermissionFlag(this)) {
                            AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                                    positiveText = "Ok",
                                    positiveAction = Runnable {
                                        val intent = Intent()
                                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                                        intent.data = Uri.parse("package:" + packageName)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                        startActivity(intent)
                                    })

                        } else {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this@PaintActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                            } else
                                AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                                        positiveText = "OK",
                                        positiveAction = Runnable {
                                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                                        })
                        }
                        return
                    }

                    openImageSource()
                }

            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }
}
