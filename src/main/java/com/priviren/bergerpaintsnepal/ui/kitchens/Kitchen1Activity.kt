/*
 * Lets the user pick paint colors and apply them by touch to the left and middle wall layers of a
 * kitchen photo, with undo and saving of the result. onCreate loads the three asset images, fills
 * the bottom-sheet color pickers from the local color group and type stores, and wires the
 * buttons. Touches on the middle layer are mapped into image coordinates and passed with the
 * current color to ImageUtil. The surface and color it returns go through applyPaint into
 * selectedPaints and the undo history. undoLastPaint walks that history back to redraw a surface,
 * and saving goes through a storage permission flow before ImageUtil captures rlParent.
 */
package com.priviren.bergerpaintsnepal.ui.kitchens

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
import kotlinx.android.synthetic.main.activity_kitchen_1.*

private const val WRITE_STORAGE_PERMISSION_REQUEST_CODE = 9001

class Kitchen1Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
        ColorGridFragment.ColorGridCallback {

    /**
     * Color most recently tapped in the selected-colors strip; touches paint nothing while it is
     * null.
     */
    private var selectedColor: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private lateinit var selectedColorAdapter: SelectedColorAdapter

    /**
     * Index into colorGroups of the highlighted group, so the group listener can clear the old
     * highlight before setting the new one; starts at 0 to match the group highlighted in
     * setupColorViews.
     */
    private var selectedColorIndex = 0

    private var colorGroups = arrayListOf<ColorFamily>()
    private var colorCategories = arrayListOf<ProductType>()

    //    <Pair<viewId, selectedColor>>
    private val undoHistory = arrayListOf<Pair<Int, PaintColor?>>()

    //    Current Paints on particular wall 0 = left, 1 = middle
    private val selectedPaints = arrayOfNulls<PaintColor>(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen_1)

        // Order matters: setupColorViews may call finish, but finish does not end onCreate, so
        // setupClickListeners still runs afterwards.
        loadWallImages()
        setupColorViews()
        setupClickListeners()
    }

    private fun loadWallImages() {
        val imageUtil = ImageUtil
        imageUtil.loadImageInto(this, ivMainImage, "assets://" + AssetPaths.kitchen1Main)
        imageUtil.loadImageInto(this, ivLeft, "assets://" + AssetPaths.kitchen1Left)
        imageUtil.loadImageInto(this, ivMid, "assets://" + AssetPaths.kitchen1Mid)
    }

    private fun setupColorViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()

        // The adapter is given the application-wide items list, which is cleared just above, so
        // the strip starts empty on each creation; onColorSelectionChanged refreshes it.
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(colorSelectListener)
        rvSelectedColors.adapter = selectedColorAdapter

        // With a peek height of 0 the collapsed sheet shows nothing, so collapsing it effectively
        // hides the pickers; it opens expanded.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        colorGroups = ColorGroupDao(this).allColorGroups
        // With no stored groups the user is sent to the catalogue and this screen closes; when
        // types are missing the same message is shown and the screen closes without a redirect.
        if (colorGroups.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
        } else {
            // The first group starts highlighted, matching selectedColorIndex 0, and its title is
            // shown upper-cased; the !! throws if that title is null.
            colorGroups[0].isSelected = true
            colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter
            tvColorTitle.text = colorGroups[0].title!!.toUpperCase()

            colorCategories = ColorTypeDao(this).allColorTypes
            if (colorCategories.isNotEmpty()) {
                // The pager pairs the chosen group with every color type, and the tab layout
                // mirrors its pages.
                val pagerAdapter =
                        ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorCategories)
                vpColors.adapter = pagerAdapter
                tlType.setupWithViewPager(vpColors)
            } else {
                Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun setupClickListeners() {

        llAddMore.setOnClickListener(this)

        // Camera and gallery entries are hidden here, so this screen paints only the bundled
        // kitchen images.
        llCamera.hide()
        llGallery.hide()

        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivMid.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }


    /**
     * Called from the color grid fragments; the strip adapter reads the shared items list
     * directly, so a full refresh is enough to show changes.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Back first collapses an expanded picker sheet and only leaves the screen when it is already
     * collapsed.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llAddMore -> BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

            // Saving needs write-storage permission. Without it and with the stored flag unset,
            // the system request is shown, preceded by an explanation dialog when Android asks for
            // a rationale; with the flag set, the dialog offers the app settings page instead.
            R.id.llSave ->
                if (!PermissionPrefs.hasStoragePermission(this))
                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppUtil.showDialog(this,
                                    message = "In order to take picture and paint, you should permit this app.",
                                    positiveText = "OK",
                                    positiveAction = Runnable {
                                        ActivityCompat.requestPermissions(this,
                                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                                WRITE_STORAGE_PERMISSION_REQUEST_CODE)
                                    })
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    WRITE_STORAGE_PERMISSION_REQUEST_CODE)
                        }
                    } else {
                        // Permission was permanently denied: send the user to the app settings
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "Ok",
                                positiveAction = Runnable {
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        // The package: URI points the settings screen at this
                                        // app's own details page.
                                        data = Uri.parse("package:$packageName")
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    }
                                    startActivity(intent)
                                })
                    }
                else
                    ImageUtil.saveDrawingCache(this, rlParent, selectedPaints)

            R.id.llUndo -> undoLastPaint()

            R.id.tvDone -> BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Only the storage request started from onClick is handled; an empty result array, as from
        // an interrupted request, is ignored.
        if (requestCode == WRITE_STORAGE_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // A denial with no rationale to show is stored as true, so the next save goes to
                // the settings dialog; a denial with a rationale stores false and the next save
                // asks again.
                PermissionPrefs.setStoragePermissionFlag(this, showRationale.not())

            } else {
                // When granted, the save that triggered the request continues right away.
                ImageUtil.saveDrawingCache(this, rlParent, selectedPaints)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (view?.id == R.id.ivMid) {
            logMessage("on touch")

            // No action filter is applied, so every event delivered here for ivMid, while a color
            // is picked, tints and adds a history entry.
            selectedColor?.let { paintColor ->
                val inverse = Matrix()
                // The inverse of the image matrix undoes the view's scaling and offset, so a touch
                // at a view point lands on the matching bitmap pixel; floor then truncates to
                // whole pixel indices.
                ivMid.imageMatrix.invert(inverse)

                // Map the touch point into the image's own coordinates
                val touchedPoint = floatArrayOf(event.x, event.y)
                inverse.mapPoints(touchedPoint)
                val newX = Math.floor(touchedPoint[0].toDouble())
                val newY = Math.floor(touchedPoint[1].toDouble())

                // The returned pair, if any, names the painted view by id and the color used,
                // which is how applyPaint and recordPaint read it.
                applyPaint(ImageUtil.tintSurfaceByType(applicationContext,
                        13,
                        newX.toInt(),
                        newY.toInt(),
                        rlParent,
                        paintColor,
                        ivLeft, ivMid))
            }
        }

        // Returning false leaves the event unconsumed by this listener.
        return false
    }

    private val colorSelectListener = object : OnItemClickListener { //Selecting color
        // Exactly one item in the shared list is marked for painting at a time: all flags are
        // cleared before the tapped one is set.
        override fun onItemClick(position: Int) {
            for (item in (applicationContext as AppController).items)
                item.selectedForPaint = false
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedColor = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    private val colorGroupListener = object : OnItemClickListener { //Selecting color group
        override fun onItemClick(position: Int) {

            colorGroups[selectedColorIndex].isSelected = false
            selectedColorIndex = position
            colorGroups[position].isSelected = true

            tvColorTitle.text = colorGroups[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            // A new pager adapter replaces the old one, rebuilding the type pages for the chosen
            // group.
            vpColors.adapter =
                    ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[position], colorCategories)
        }
    }


    /**
     * Each call removes the newest history entry and redraws the surface it touched from the
     * newest earlier entry for that surface, where a null color means the plain asset image.
     */
    private fun undoLastPaint() {
        if (undoHistory.isNotEmpty()) {
            val maxIndex = undoHistory.size - 1

            val removedRecord = undoHistory[maxIndex]
            logMessage("max index: $maxIndex")
            logMessage("removed => image id: ${resources.getResourceName(removedRecord.first)}, color: ${removedRecord.second?.title}")

            undoHistory.removeAt(maxIndex)

            if (undoHistory.isNotEmpty()) {

                val toDrawRecord = if (removedRecord.second != null) {
                    // Finds the last remaining entry for the same surface, falling back to index
                    // 0; recordPaint stores a null marker for a surface before its first color, so
                    // a match normally exists. Example: [(mid,null),(mid,red),(mid,blue)] minus
                    // blue gives index 1, so mid is redrawn red; [(mid,null),(mid,red)] minus red
                    // gives index 0, the marker, so mid reloads unpainted.
                    var maxIndexOfRemovedColor = 0
                    var index = 0
                    // The (first) pattern destructures only the view id of each pair.
                    for ((first) in undoHistory) {
                        if (first == removedRecord.first) {
                            if (index > maxIndexOfRemovedColor)
                                maxIndexOfRemovedColor = index
                        }
                        index++
                    }
                    logMessage("max index of removedColor: $maxIndexOfRemovedColor")

                    val drawRecord = undoHistory[maxIndexOfRemovedColor]
                    logMessage("to be painted => image id: ${resources.getResourceName(drawRecord.first)}, color: ${drawRecord.second?.title}")
                    drawRecord
                } else {
                    // The removed entry was a null marker, so the entry before it is dropped too
                    // and its surface is redrawn from its newest remaining entry. With
                    // [(left,null),(left,red),(mid,null)], undo removes (mid,null) and (left,red),
                    // then redraws left from (left,null).
                    val removedSurface = undoHistory.removeAt(undoHistory.size - 1).first
                    if (undoHistory.isEmpty()) {
                        Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                        return
                    }
                    undoHistory.lastOrNull { it.first == removedSurface } ?: (removedSurface to null)
                }

                // selectedPaints is kept in step with the redrawn layer so a later save uses the
                // restored colors.
                when (toDrawRecord.first) {
                    R.id.ivLeft -> {
                        selectedPaints[0] = toDrawRecord.second
                        if (toDrawRecord.second == null)
                            ImageUtil.loadImageInto(this, ivLeft, "assets://" + AssetPaths.kitchen1Left)
                        else
                            ImageUtil.tintImageFromAsset(this, ivLeft, AssetPaths.kitchen1Left, toDrawRecord.second!!)
                    }
                    R.id.ivMid -> {
                        selectedPaints[1] = toDrawRecord.second
                        if (toDrawRecord.second == null)
                            ImageUtil.loadImageInto(this, ivMid, "assets://" + AssetPaths.kitchen1Mid)
                        else
                            ImageUtil.tintImageFromAsset(this, ivMid, AssetPaths.kitchen1Mid, toDrawRecord.second!!)
                    }
                }
            } else
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
        } else
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Updates the current paint of the surface named by the result before recording it; a null
     * result changes nothing here and is only logged by recordPaint.
     */
    private fun applyPaint(painted: Pair<Int, PaintColor?>?) {
        if (painted != null) {
            when (painted.first) {
                R.id.ivLeft -> selectedPaints[0] = painted.second
                R.id.ivMid -> selectedPaints[1] = painted.second
            }
        }
        recordPaint(painted)
    }

    private fun recordPaint(painted: Pair<Int, PaintColor?>?) {
        if (painted == null)
            logMessage("Paint info is null")

        // The first time a surface is painted, a (surface, null) marker goes in before the color
        // so undo can return it to the plain image. Example: painting mid red then blue gives
        // [(mid,null),(mid,red),(mid,blue)]; painting left green next appends
        // (left,null),(left,green).
        painted?.let { p ->
            if (undoHistory.isNotEmpty()) {
                val paintedSurface = undoHistory.any { it.first == p.first }

                if (paintedSurface.not()) {
                    logMessage("not painted yet")
                    undoHistory.add(p.first to null)
                }

            } else {
                logMessage("First wall info")
                undoHistory.add(p.first to null)
            }

            undoHistory.add(p)
            logMessage("undo color list size: ${undoHistory.size}")

            // Writes the whole history to the log after each paint.
            for (entry in undoHistory)
                logMessage("${resources.getResourceName(entry.first)}, color: ${entry.second?.title}")
        }
    }

    /**
     * Tags every log line with this class's simple name.
     */
    private fun logMessage(message: String) {
        LogHelper.log(Kitchen1Activity::class.java.simpleName, message)
    }
}
