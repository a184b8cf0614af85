/*
 * Lets the user try paint colors on a kitchen picture: four overlay images (left wall, middle
 * wall, ceiling, right wall) sit over a main image. A touch on ivRight is mapped into image pixels
 * and passed, with the chosen PaintColor, to ImageUtil.tintSurfaceByType, which reports the
 * overlay it painted and the color used. A bottom sheet holds the color groups, a pager of product
 * types for the chosen group, and a strip of picked colors backed by the shared
 * AppController.items list. Each paint result updates wallPaints and is appended to undoHistory,
 * which undo walks backwards. Save hands the parent layout and wallPaints to
 * ImageUtil.saveDrawingCache once storage permission is granted.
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
import android.widget.ImageView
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
import kotlinx.android.synthetic.main.activity_kitchen_2.*
import kotlin.math.floor

class Kitchen2Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
        ColorGridFragment.ColorGridCallback {
    /**
     * Index into colorGroupList of the highlighted group; the group listener clears this entry's
     * flag before moving it.
     */
    private var selectedPosition: Int = 0
    /**
     * Stays null until a color in the selected strip is tapped; while null, touches on the image
     * paint nothing.
     */
    private var selectedPaint: PaintColor? = null
    private var colorGroupList = ArrayList<ColorFamily>()
    private var paintTypeList = ArrayList<ProductType>()

    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private lateinit var selectedColorAdapter: SelectedColorAdapter

    /**
     * Paint steps as (overlay view id, color). The first step for a wall is preceded by a (id,
     * null) entry, so undo can return that wall to its plain image.
     */
    private val undoHistory = ArrayList<Pair<Int, PaintColor?>>()
    /**
     * Current color per overlay, in the slot order left, mid, ceiling, right; null means
     * unpainted. It is passed to saveDrawingCache.
     */
    private val wallPaints = arrayOfNulls<PaintColor>(4)

    private val colorSelectListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Only one shared item may be marked selectedForPaint, so every flag is cleared before
            // the tapped one is set.
            for (it in (applicationContext as AppController).items)
                it.selectedForPaint = false

            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    private val colorGroupSelectListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Moves the highlight from the old group to the tapped one and rebuilds the pager so
            // its type tabs show colors of the new group.
            colorGroupList[selectedPosition].isSelected = false
            selectedPosition = position
            colorGroupList[selectedPosition].isSelected = true
            tvColorTitle.text = colorGroupList[selectedPosition].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                    colorGroupList[position], paintTypeList)
            vpColors.adapter = colorTypeFragmentPagerAdapter
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen_2)

        // initColorPanels may call finish(); onCreate still goes on to bindClickListeners, because
        // finish() does not end this method.
        loadWallImages()
        initColorPanels()
        bindClickListeners()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (v?.id == R.id.ivRight) {
            logMessage("on touch")
            // Inside apply, this is the PaintColor, so the selected color is what
            // tintSurfaceByType receives.
            selectedPaint?.apply {
                // map the touch point into the image's own coordinates
                val invert = Matrix()
                // The image matrix maps drawable pixels to view coordinates, so its inverse maps
                // the touch back. For example, with a plain 2x scale a touch at (200, 100) becomes
                // pixel (100, 50). If the matrix cannot be inverted, invert stays identity and the
                // view coordinates are used as they are.
                ivRight.imageMatrix.invert(invert)
                val points = floatArrayOf(event.x, event.y)
                invert.mapPoints(points)
                // Floor turns the fractional position into a whole pixel index, for example 100.7
                // to 100.
                val imageX = floor(points[0].toDouble())
                val imageY = floor(points[1].toDouble())
                val paintedWall = ImageUtil.tintSurfaceByType(applicationContext, 14, imageX.toInt(), imageY.toInt(), rlParent, this, ivLeft,
                        ivMid, ivCeiling, ivRight)
                updateWallPaint(paintedWall)
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

    /**
     * The returned pair's id picks the wallPaints slot. A null pair or an unknown id leaves
     * wallPaints unchanged, and recordUndoStep then ignores a null pair.
     */
    private fun updateWallPaint(pair: Pair<Int, PaintColor?>?) {
        when (pair?.first) {
            R.id.ivLeft -> wallPaints[0] = pair?.second
            R.id.ivMid -> wallPaints[1] = pair?.second
            R.id.ivCeiling -> wallPaints[2] = pair?.second
            R.id.ivRight -> wallPaints[3] = pair?.second
        }
        recordUndoStep(pair)
    }

    private fun logMessage(message: String) =
            LogHelper.log(Kitchen2Activity::class.java.simpleName, message)


    /**
     * ColorGridFragment calls this when the picked colors change; the strip adapter shares the
     * AppController.items list, so a refresh is enough.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Back first collapses an expanded color sheet; only a second press leaves the activity.
     */
    override fun onBackPressed() =
            if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else {
                super.onBackPressed()
            }

    /**
     * Example: paint left red, mid blue, then left green. The history becomes (left, null), (left,
     * red), (mid, null), (mid, blue), (left, green), because a baseline goes in only the first
     * time each wall appears.
     */
    private fun recordUndoStep(pair: Pair<Int, PaintColor?>?) {
        if (pair == null) {
            logMessage("Paint info is null")
            return
        }
        if (!undoHistory.isEmpty()) {
            if (!undoHistory.any { it.first == pair.first }) {
                logMessage("not painted yet")
                undoHistory.add(Pair(pair.first, null))
            }
        } else {
            logMessage("First wall info")
            undoHistory.add(Pair(pair.first, null))
        }
        undoHistory.add(pair)
        logMessage("undo color list size: ${undoHistory.size}")
        for (item in undoHistory)
            // The whole history is logged after each step, so logging cost grows with the number
            // of paints.
            logMessage("${resources.getResourceName(item.first)}, color: ${item.second?.title}")
    }

    private fun bindClickListeners() {
        llAddMore.setOnClickListener(this)
        // Camera and gallery are hidden on this screen; only add more, undo, save, done and
        // touches on ivRight respond.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.llUndo -> undoLastPaint()
            R.id.llSave -> {
                // Saving waits for write storage permission. Once granted here or in
                // onRequestPermissionsResult, it saves straight away with the current wallPaints.
                if (PermissionPrefs.hasStoragePermission(this)) {
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                } else {
                    // The stored flag is true only after a denial where the system would no longer
                    // show a rationale, which is taken as a permanent denial.
                    val storagePermissionFlag = PermissionPrefs.getStoragePermissionFlag(this)
                    if (!storagePermissionFlag) {
                        // A rationale is shown only after an earlier plain denial; otherwise the
                        // system prompt is requested directly.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this@Kitchen2Activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppUtil.showDialog(this, null, "In order to take picture and " +
                                    "paint, you should permit this app.", "OK", Runnable {
                                ActivityCompat.requestPermissions(this@Kitchen2Activity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        9001)
                            })
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001)
                        }
                    } else
                    //permission denied for good, show dialog and redirect to app settings
                        AppUtil.showDialog(this, null, "In order to take picture and " +
                                "paint, you should permit this app.", "Ok", Runnable {
                            // Opens this app's details page in system settings, the only place a
                            // permanently denied permission can be turned back on.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        })
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only one permission is ever requested under 9001, so the first result decides.
        if (requestCode == 9001 && grantResults.isNotEmpty()) {
            when {
                grantResults[0] == PackageManager.PERMISSION_DENIED -> {
                    val storageRationale = ActivityCompat.shouldShowRequestPermissionRationale(this@Kitchen2Activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // With no rationale offered after a denial, the user chose not to be asked
                    // again, so the flag is set and the next save goes to settings.
                    PermissionPrefs.setStoragePermissionFlag(this, !storageRationale)
                }
                else -> {
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                }
            }
        }
    }

    /**
     * Steps back one entry in undoHistory and redraws the wall of the undone step from its newest
     * remaining entry.
     */
    private fun undoLastPaint() {
        // Example, continuing the history from recordUndoStep: the first undo drops (left, green)
        // and redraws left red. The next drops (mid, blue) and resets mid. The next drops (mid,
        // null) and also (left, red), leaving left plain. The last empties the list.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        val maxIndex = undoHistory.size.minus(1)
        val removedColor = undoHistory[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")

        undoHistory.removeAt(maxIndex)
        // When only one entry was left, nothing remains to restore and no view is redrawn.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        val undoStep: Pair<Int, PaintColor?>
        //a painted step was removed, go back to the latest remaining step of the same wall
        if (removedColor.second != null) {
            // Search for the newest remaining entry of the same wall. The baseline entry added by
            // recordUndoStep means one always exists; the start value 0 covers a match at index 0.
            var lastMatchIndex: Int = 0
            undoHistory.mapIndexed { index, entry ->
                if (entry.first == removedColor.first && index > lastMatchIndex) {
                    lastMatchIndex = index
                }
            }
            logMessage("max index of removedColor: $lastMatchIndex")
            undoStep = undoHistory[lastMatchIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(undoStep.first)}, color: ${undoStep.second?.title}")
        } else {
            // A baseline was removed, so the step before it is dropped too, and that step's wall
            // is redrawn from its newest remaining entry, or plain if none remains.
            val removedWall = undoHistory.removeAt(undoHistory.size - 1).first
            if (undoHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            undoStep = undoHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }
        val image: ImageView
        val paintedImage: String
        val listIndex: Int
        when (undoStep.first) {
            R.id.ivLeft -> {
                listIndex = 0
                image = ivLeft
                paintedImage = AssetPaths.kitchen2LeftWall()
            }
            R.id.ivMid -> {
                listIndex = 1
                image = ivMid
                paintedImage = AssetPaths.kitchen2MidWall()
            }
            R.id.ivCeiling -> {
                listIndex = 2
                image = ivCeiling
                paintedImage = AssetPaths.kitchen2Ceiling()
            }
            R.id.ivRight -> {
                listIndex = 3
                image = ivRight
                paintedImage = AssetPaths.kitchen2RightWall()
            }
            else -> return
        }
        // wallPaints is set directly rather than through updateWallPaint, so undo adds nothing to
        // undoHistory.
        wallPaints[listIndex] = undoStep.second
        if (undoStep.second == null) {
            // An unpainted step reloads the plain asset; a painted one tints that asset with the
            // stored color.
            ImageUtil.loadImageInto(this, image, "assets://$paintedImage")
        } else {
            ImageUtil.tintImageFromAsset(this, image, paintedImage, undoStep.second!!)
        }
    }

    private fun initColorPanels() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        //start with an empty selected color list
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(colorSelectListener)
        rvSelectedColors.adapter = selectedColorAdapter
        // A peek height of 0 hides the collapsed sheet completely, and it opens expanded so colors
        // can be picked first.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED


        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory
                .addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        colorGroupList = ColorGroupDao(this).getAllColorGroups()

        // Without downloaded color groups there is nothing to paint with, so the user is sent to
        // the catalogue and this screen closes.
        if (colorGroupList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        // The first group starts highlighted, which matches selectedPosition's initial 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupSelectListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        paintTypeList = ColorTypeDao(this).getAllColorTypes()

        if (paintTypeList.isNotEmpty()) {
            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                    colorGroupList[0], paintTypeList)
            vpColors.adapter = colorTypeFragmentPagerAdapter
            //setup tablayout
            tlType.setupWithViewPager(vpColors)
        } else {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()
            // Here the activity closes without opening the catalogue, unlike the empty group case.
            finish()
        }
    }

    private fun loadWallImages() {
        // Overlays start as their plain assets; undo reloads these same paths to return a wall to
        // unpainted.
        ImageUtil.loadImageInto(this, ivMainImage, "assets://" + AssetPaths.kitchen2MainImage())
        ImageUtil.loadImageInto(this, ivLeft, "assets://" + AssetPaths.kitchen2LeftWall())
        ImageUtil.loadImageInto(this, ivMid, "assets://" + AssetPaths.kitchen2MidWall())
        ImageUtil.loadImageInto(this, ivCeiling, "assets://" + AssetPaths.kitchen2Ceiling())
        ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.kitchen2RightWall())
    }
}
