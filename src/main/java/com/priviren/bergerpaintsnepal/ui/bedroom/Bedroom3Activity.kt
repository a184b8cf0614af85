/*
 * Shows a bedroom picture whose two wall images can be tinted with colors picked from a bottom
 * sheet, keeps an undo history of those tints and saves the composed view to storage. onCreate
 * loads the three asset images, then setupViews fills the color-family strip and the product-type
 * pager, and setupListeners wires the buttons. A color tapped in the selected-color strip becomes
 * selectedColor. A touch on the right image is mapped into image pixels and handed to
 * ImageUtil.tintSurfaceByType, whose returned surface id and color go into selectedPaints and the
 * undo list. Undo walks that list backwards, and Save writes the parent layout with selectedPaints
 * once storage permission is held.
 */
package com.priviren.bergerpaintsnepal.ui.bedroom

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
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
import com.priviren.bergerpaintsnepal.data.loader.ColorGroupDao
import com.priviren.bergerpaintsnepal.data.loader.ColorTypeDao
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.PaintColor
import com.priviren.bergerpaintsnepal.model.ProductType
import com.priviren.bergerpaintsnepal.ui.ColorCatalogueActivity
import com.priviren.bergerpaintsnepal.util.AppController
import com.priviren.bergerpaintsnepal.util.AppUtil
import com.priviren.bergerpaintsnepal.util.AssetPaths
import com.priviren.bergerpaintsnepal.util.ImageUtil
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.PermissionPrefs
import com.priviren.bergerpaintsnepal.util.hide
import kotlinx.android.synthetic.main.activity_bedroom_3.*

class Bedroom3Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    // Each entry pairs a surface view id with the color put on it. recordUndoHistory writes a
    // baseline with a null color before a surface's first real color, so undo can restore the
    // untinted asset.
    private val undoColorHistoryList = ArrayList<Pair<Int, PaintColor?>>()
    // Index in colorGroupList of the highlighted family; the group listener uses it to clear the
    // old highlight before setting the new one.
    private var selectedPosition: Int = 0
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private var colorGroupList = ArrayList<ColorFamily>()
    private var colorList = ArrayList<ProductType>()
    // Set only by tapping an entry in the selected-color strip; while it is null, touches on the
    // right image paint nothing.
    private var selectedColor: PaintColor? = null
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    // Slot 0 holds the left surface's current color and slot 1 the right one's, with null meaning
    // untinted; the save call receives the whole array.
    private val selectedPaints: Array<PaintColor?> = arrayOfNulls(2)

    private fun logMessage(msg: String) {
        LogHelper.log(Bedroom3Activity::class.java.simpleName, msg)
    }

    private fun setupViews() {

        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        // The adapter shares the application-wide items list cleared just above, so the strip
        // starts empty each time this screen is built and shows whatever is later put in that
        // list.
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter


        // With a peek height of zero, a collapsed sheet is fully hidden; the sheet opens expanded
        // so the colors are visible first.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

        //color group list
        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))
        colorGroupList = ColorGroupDao(this).allColorGroups

        // Index 0 is read right below, so an empty list must leave before that; the user is sent
        // to the catalogue screen and this one is finished.
        if (colorGroupList.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter
        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        //color type list
        colorList = ColorTypeDao(this).allColorTypes

        // Unlike the group check above, this case only finishes the activity without opening the
        // catalogue.
        if (colorList.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        // The pager shows the product types for the first family, matching the highlight set on
        // index 0.
        vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[0], colorList)
        tlType.setupWithViewPager(vpColors)
    }

    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[selectedPosition].isSelected = false
            selectedPosition = position
            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            // A new adapter is built rather than the old one updated, so the pages are recreated
            // for the chosen family.
            vpColors.adapter =
                    ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[position], colorList)
        }
    }

    // Clears the flag on every item and sets it on the tapped one, so at most one entry is marked;
    // that same item becomes selectedColor for painting.
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            (applicationContext as AppController).items.forEach {
                it.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedColor = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Called through ColorGridCallback; it only redraws the strip from the shared items list.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    private fun setupListeners() {
        llAddMore.setOnClickListener(this)
        // Camera and gallery are hidden on this screen, and only ivRight gets a touch listener, so
        // painting starts from touches on that image.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bedroom_3)


        // Images are loaded before setupViews, which may finish the activity when no colors exist.
        ImageUtil.loadImageInto(this, ivMainImage, "assets://${AssetPaths.bedroom3MainImage()}")
        ImageUtil.loadImageInto(this, ivRight, "assets://${AssetPaths.bedroom3RightImage()}")
        ImageUtil.loadImageInto(this, ivLeft, "assets://${AssetPaths.bedroom3LeftImage()}")
        setupViews()
        setupListeners()
    }

    // A back press first collapses an expanded color sheet; only a later press leaves the screen.
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }

            // Without permission there are three paths. On a first request the system prompt is
            // asked for directly. When a rationale is due, a dialog is shown whose OK then asks.
            // Once the stored flag is set, the dialog opens the app's settings page instead.
            R.id.llSave -> {
                if (!PermissionPrefs.hasStoragePermission(this)) {

                    val buttonText: String
                    val buttonAction: Runnable
                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            buttonText = "OK"
                            buttonAction = Runnable {
                                ActivityCompat.requestPermissions(
                                    this@Bedroom3Activity,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001
                                )
                            }
                        } else {
                            // The answer arrives in onRequestPermissionsResult under the same code
                            // 9001.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                            return
                        }
                    } else {
                        buttonText = "Ok"
                        buttonAction = Runnable {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            )
                            startActivity(intent)
                        }
                    }
                    // buttonText and buttonAction are assigned in both branches that reach here,
                    // so the dialog always has one action.
                    AppUtil.showDialog(
                        this,
                        message = "In order to take picture and paint, you should permit this app.",
                        positiveText = buttonText,
                        positiveAction = buttonAction
                    )
                } else {
                    ImageUtil.saveDrawingCache(this, rlParent, selectedPaints)
                }
            }

            R.id.llUndo -> {
                undoLastColor()
            }

            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    // Only code 9001 with a non-empty result is handled; an empty result array is ignored.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {

            requestCode == 9001 && grantResults.isNotEmpty() -> {


                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {


                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // After a denial with no rationale to show, the flag is set true, and the next
                    // Save takes the settings path; a plain denial stores false.
                    PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
                } else {

                    // On a grant, the save requested by the Save tap runs at once, without a
                    // second tap.
                    ImageUtil.saveDrawingCache(this@Bedroom3Activity, rlParent, selectedPaints)
                }
            }
        }
    }


    // Example: painting right blue and then left red gives [(R,null),(R,blue),(L,null),(L,red)].
    // The first undo removes (L,red), finds (L,null) and reloads the plain left image with slot 0
    // cleared. The next removes (L,null), takes the null branch, drops (R,blue) and restores right
    // from (R,null). A third removes (R,null), finds the list empty and only shows the toast.
    private fun undoLastColor() {
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        var maxIndex = undoColorHistoryList.size - 1
        val removedColor = undoColorHistoryList[maxIndex]
        logMessage("max index: $maxIndex")

        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")

        undoColorHistoryList.removeAt(maxIndex)

        // When the removed entry was the only one, the picture is left as it is.
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val toBeTinted: Pair<Int, PaintColor?>
        //find the latest remaining record for the same surface
        if (removedColor.second != null) {
            // If no remaining entry has this surface, maxIndex stays 0 and the first entry in the
            // list is used.
            maxIndex = 0
            undoColorHistoryList.forEachIndexed { index, pair ->
                if (pair.first == removedColor.first) {
                    if (index > maxIndex) {
                        maxIndex = index
                    }
                }
            }
            logMessage("max index of removedColor: $maxIndex")
            toBeTinted = undoColorHistoryList[maxIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(toBeTinted.first)}, color: ${toBeTinted.second?.title}")
        } else {

            // A null entry is a baseline whose paint was already undone. One more entry is
            // dropped, and its surface is restored from its latest remaining record, so each undo
            // press still changes the picture.
            val removedSurface = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first

            if (undoColorHistoryList.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            // If the surface has no remaining entry, a pair with a null color restores its plain
            // image.
            toBeTinted = undoColorHistoryList.lastOrNull { it.first == removedSurface } ?: Pair(removedSurface, null)
        }

        // Only the two wall ids are handled. A null color reloads the untouched asset; otherwise
        // the asset is tinted again from scratch with the stored color.
        when (toBeTinted.first) {
            R.id.ivLeft -> {
                if (toBeTinted.second == null) {
                    selectedPaints[0] = null
                    ImageUtil.loadImageInto(this, ivLeft, "assets://${AssetPaths.bedroom3LeftImage()}")
                    return
                }
                selectedPaints[0] = toBeTinted.second
                ImageUtil.tintImageFromAsset(this, ivLeft, AssetPaths.bedroom3LeftImage(), toBeTinted.second!!)
            }

            R.id.ivRight -> {
                if (toBeTinted.second == null) {
                    selectedPaints[1] = null
                    ImageUtil.loadImageInto(this, ivRight, "assets://${AssetPaths.bedroom3RightImage()}")
                    return
                }
                selectedPaints[1] = toBeTinted.second
                ImageUtil.tintImageFromAsset(this, ivRight, AssetPaths.bedroom3RightImage(), toBeTinted.second!!)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {

            R.id.ivRight -> {
                logMessage("on touch")
                if (selectedColor != null) {

                    // The image matrix maps drawable pixels to view coordinates, so its inverse
                    // turns the touch point into a bitmap pixel position. With a pure scale of 2,
                    // a touch at (100, 60) maps to (50, 30).
                    val inverse = Matrix()
                    ivRight.imageMatrix.invert(inverse)

                    val touchPoint = floatArrayOf(event.x, event.y)

                    inverse.mapPoints(touchPoint)

                    // floor keeps a point such as -0.5, left of the image, at -1 instead of
                    // letting toInt round it to 0.
                    val imageX = Math.floor(touchPoint[0].toDouble())
                    val imageY = Math.floor(touchPoint[1].toDouble())

                    // Whatever pair comes back, including null, goes to updatePaintSelection.
                    val pair = ImageUtil.tintSurfaceByType(
                        applicationContext,
                        9,
                        imageX.toInt(),
                        imageY.toInt(),
                        rlParent,
                        selectedColor!!,
                        ivLeft, ivRight
                    )

                    updatePaintSelection(pair)
                }
            }

        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }


    // A null pair or an id other than the two walls changes no slot; recordUndoHistory then logs
    // and skips a null pair.
    private fun updatePaintSelection(paint: Pair<Int, PaintColor?>?) {

        when (paint?.first) {
            R.id.ivLeft -> {
                selectedPaints[0] = paint?.second
            }

            R.id.ivRight -> {
                selectedPaints[1] = paint?.second
            }
        }
        recordUndoHistory(paint)
    }


    private fun recordUndoHistory(paint: Pair<Int, PaintColor?>?) {

        if (paint == null) {
            logMessage("Paint info is null")
            return
        }

        // The scan sets the flag when any entry already has this surface. return@forEach ends only
        // the current lambda call, so the loop still visits the rest without changing the result.
        if (undoColorHistoryList.isNotEmpty()) {

            //if not painted yet
            var alreadyRecorded = false
            undoColorHistoryList.forEach {
                if (it.first == paint.first) {
                    alreadyRecorded = true
                    return@forEach
                }
            }
            // A new surface first gets a baseline (id, null), so undoing its first color has an
            // untinted record to return to.
            if (!alreadyRecorded) {
                logMessage("not painted yet")
                undoColorHistoryList.add(Pair(paint.first, null))
            }

        } else {

            logMessage("First wall info")
            undoColorHistoryList.add(Pair(paint.first, null))
        }
        // The real entry is appended after any baseline, so the last entry is always the most
        // recent tint.
        undoColorHistoryList.add(paint)

        logMessage("undo color list size: ${undoColorHistoryList.size}")
        undoColorHistoryList.forEach {
            logMessage("${resources.getResourceName(it.first)}, color: ${it.second?.title}")
        }
    }
}
