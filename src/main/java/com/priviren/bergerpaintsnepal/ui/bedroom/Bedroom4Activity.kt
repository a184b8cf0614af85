/*
 * Lets the user paint the three walls of a bedroom picture. The full scene and separate left,
 * ceiling and right layers are loaded from assets. A bottom sheet offers color groups and
 * product-type pages, and the colors the user picks collect in a horizontal strip backed by the
 * application's shared items list. Tapping a chip in that strip makes it the current paint;
 * touching the right-wall layer then hands the touch point, in image coordinates, to
 * ImageUtil.tintSurfaceByType, whose returned wall-and-paint pair updates a per-wall paint array
 * and an undo history that undo walks back. Save first makes sure storage permission is held,
 * asking or sending the user to settings when not, then passes the parent layout and the wall
 * paints to ImageUtil.saveDrawingCache.
 */
package com.priviren.bergerpaintsnepal.ui.bedroom

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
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
import kotlinx.android.synthetic.main.activity_bedroom_4.*
import kotlin.math.floor

/**
 * Serves as its own click, touch and color-grid callback; selectedColorAdapter and
 * colorGroupAdapter are lateinit, so setupViews must have bound them before any of these callbacks
 * or listeners run.
 */
class Bedroom4Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    /**
     * Position in colorGroupList of the highlighted group; it starts at 0 to match the group
     * setupViews highlights first.
     */
    private var selectedIndex: Int = 0
    private var colorGroupList = ArrayList<ColorFamily>()
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Product types loaded once in setupViews and reused for every pager adapter built when the
     * group changes.
     */
    private var colorList = ArrayList<ProductType>()
    /**
     * Stays null until a chip in the selected-colors strip is tapped; touches on the right wall
     * are ignored while it is null.
     */
    private var selectedPaint: PaintColor? = null
    private val selectedPaintListener = object : OnItemClickListener {
        // Leaves only the tapped shared item flagged for painting: every flag is cleared before
        // the tapped one is set, then the strip is redrawn to show the new choice.
        override fun onItemClick(position: Int) {
            (applicationContext as AppController).items.forEach { it.selectedForPaint = false }
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }

    }
    private lateinit var selectedColorAdapter: SelectedColorAdapter

    private val colorGroupListener = object : OnItemClickListener {
        // Moves the highlight from the old group to the tapped one, then builds a fresh pager
        // adapter for that group with the same product types, so the type tabs show the new
        // group's colors.
        override fun onItemClick(position: Int) {
            colorGroupList[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            val typeFragmentPagerAdapter =
                ColorTypeFragmentPagerAdapter(
                    supportFragmentManager,
                    colorGroupList[position],
                    colorList
                )
            vpColors.adapter = typeFragmentPagerAdapter
        }

    }

    /**
     * Each entry pairs a wall view id with its paint, and a null paint is a baseline meaning that
     * wall's unpainted asset. Painting L red, L blue, then C green gives
     * [L,null],[L,red],[L,blue],[C,null],[C,green], because logUndoHistory puts one baseline
     * before each wall's first paint.
     */
    private val undoColorHistory = ArrayList<Pair<Int, PaintColor?>>()
    /**
     * Current paint of each wall, index 0 left, 1 ceiling, 2 right; null means unpainted. This
     * array is what saveDrawingCache receives.
     */
    private val wallPaints = arrayOfNulls<PaintColor>(3)

    private fun recordPaintedWall(pair: Pair<Int, PaintColor?>?) {
        // A null pair or an id of any other view leaves the array unchanged; the pair still goes
        // on to logUndoHistory, which drops a null pair.
        when (pair?.first) {
            R.id.ivLeft -> wallPaints[0] = pair.second
            R.id.ivCeiling -> wallPaints[1] = pair.second
            R.id.ivRight -> wallPaints[2] = pair.second
        }
        logUndoHistory(pair)
    }

    private fun logDebug(s: String) {
        LogHelper.log(Bedroom4Activity::class.java.simpleName, s)
    }

    private fun logUndoHistory(pair: Pair<Int, PaintColor?>?) {
        if (pair == null) {
            logDebug("Paint info is null")
            return
        }
        if (undoColorHistory.isEmpty()) {
            logDebug("First wall info")
            undoColorHistory.add(Pair(pair.first, null))
        } else {
            // A wall id not yet in the history gets its baseline first, so undo can always find an
            // unpainted state for that wall.
            if (!undoColorHistory.any { it.first == pair.first }) {
                logDebug("not painted yet")
                undoColorHistory.add(Pair(pair.first, null))
            }
        }

        // The new pair is appended last, so the end of the list is always the latest change.
        undoColorHistory.add(pair)
        logDebug("undo color list size: ${undoColorHistory.size}")
        // Logs the whole history after each paint, resolving each view id to its resource name.
        undoColorHistory.forEach {
            val paintColor: PaintColor? = it.second
            logDebug("${resources.getResourceName(it.first)}, color: ${paintColor?.title}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bedroom_4)

        // The scene and all three wall layers start unpainted from assets; undo reuses the same
        // wall paths to restore a wall.
        ImageUtil.loadImageInto(
            this,
            ivMainImage,
            "assets://" + AssetPaths.getMainImagePath()
        )
        ImageUtil.loadImageInto(this, ivLeft, "assets://" + AssetPaths.getLeftImagePath())
        ImageUtil.loadImageInto(
            this,
            ivCeiling,
            "assets://" + AssetPaths.getCeilingImagePath()
        )

        ImageUtil.loadImageInto(
            this,
            ivRight,
            "assets://" + AssetPaths.getRightImagePath()
        )

        // setupViews may call finish() when no colors are stored, and setupButtons still runs
        // afterwards.
        setupViews()
        setupButtons()
    }

    private fun setupButtons() {
        llAddMore.setOnClickListener(this)
        // Camera and gallery options are hidden on this screen.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        // Only the right-wall layer receives touches; whichever wall id the returned pair names is
        // what gets recorded.
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    /**
     * Pops the latest history entry and restores the state the affected wall should go back to,
     * reloading the plain asset for a null paint or tinting with the paint otherwise, and keeping
     * wallPaints in step with the view.
     */
    private fun undoLastColor() {
        if (undoColorHistory.isNotEmpty()) {
            val historyToUndo = undoColorHistory[undoColorHistory.size - 1]
            logDebug(
                "max index: ${undoColorHistory.size - 1}"
            )
            logDebug(
                "removed => image id: ${resources.getResourceName(historyToUndo.first)}, color: ${historyToUndo.second?.title}"
            )
            undoColorHistory.removeAt(undoColorHistory.size - 1)
            // When the popped entry was the only one, nothing is redrawn and the toast below is
            // shown.
            if (undoColorHistory.isNotEmpty()) {
                val previous: Pair<Int, PaintColor?>
                if (historyToUndo.second != null) {
                    // The loop finds the highest remaining index for the same wall, falling back
                    // to 0, which is correct when that wall's only remaining entry is its baseline
                    // at index 0. With [L,null],[L,red],[L,blue], popping blue leaves index 1, so
                    // the left wall is tinted red again.
                    var maxIndex: Int = 0
                    var currentIndex: Int = 0
                    undoColorHistory.forEach {
                        if (it.first == historyToUndo.first && currentIndex > maxIndex) {
                            maxIndex = currentIndex
                        }
                        currentIndex++
                    }
                    logDebug("max index of removedColor: $maxIndex")
                    previous = undoColorHistory[maxIndex]
                    logDebug(
                        "to be painted => image id: ${resources.getResourceName(previous.first)}, color: ${previous.second?.title}"
                    )
                } else {
                    // If the popped pair was a baseline, the pair before it is dropped too, and
                    // that pair's wall is restored from its latest remaining pair. For example,
                    // [L,null],[L,red],[C,null] drops both (C,null) and (L,red), then restores (L,null).
                    val removedWall = undoColorHistory.removeAt(undoColorHistory.size - 1).first
                    // If the pair just dropped was the last one, the history is empty and no wall
                    // is restored.
                    if (undoColorHistory.isEmpty()) {
                        Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // A wall with no entry left falls back to its unpainted asset.
                    previous = undoColorHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
                }
                // Every branch updates wallPaints and its image view the same way; only the slot
                // index, the view and the asset path differ.
                when (previous.first) {
                    R.id.ivLeft -> {
                        if (previous.second == null) {
                            wallPaints[0] = null
                            ImageUtil.loadImageInto(
                                this,
                                ivLeft,
                                "assets://" + AssetPaths.getLeftImagePath()
                            )
                        } else {
                            wallPaints[0] = previous.second
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivLeft,
                                AssetPaths.getLeftImagePath(),
                                previous.second!!
                            )
                        }
                    }
                    R.id.ivCeiling -> {
                        if (previous.second == null) {
                            wallPaints[1] = null
                            ImageUtil.loadImageInto(
                                this,
                                ivCeiling,
                                "assets://" + AssetPaths.getCeilingImagePath()
                            )
                        } else {
                            wallPaints[1] = previous.second
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivCeiling,
                                AssetPaths.getCeilingImagePath(),
                                previous.second!!
                            )
                        }
                    }
                    R.id.ivRight -> {
                        if (previous.second == null) {
                            wallPaints[2] = null
                            ImageUtil.loadImageInto(
                                this,
                                ivRight,
                                "assets://" + AssetPaths.getRightImagePath()
                            )
                        } else {
                            wallPaints[2] = previous.second
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivRight,
                                AssetPaths.getRightImagePath(),
                                previous.second!!
                            )
                        }
                    }
                }
            } else {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        // The shared list was cleared just above, so the strip starts empty each time this screen
        // is created; the adapter reads the same list the chip listener flags.
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedPaintListener)
        rvSelectedColors.adapter = selectedColorAdapter

        val colorSheet = BottomSheetBehavior.from(llColors)
        // With peek height 0 a collapsed sheet is fully hidden; it opens expanded so colors can be
        // picked at once.
        colorSheet.peekHeight = 0

        colorSheet.state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(
            SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12))
        )

        // With no stored groups the user is sent to the catalogue and this screen closes; return
        // skips the adapter setup.
        colorGroupList = ColorGroupDao(this).getAllColorGroups()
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

        // The first group starts highlighted, matching selectedIndex 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)

        colorGroupAdapter.setOnItemClickListener(colorGroupListener)

        rvColorCategory.adapter = colorGroupAdapter
        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        colorList = ColorTypeDao(this).getAllColorTypes()
        // With no product types the screen closes without opening the catalogue.
        if (colorList.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        val typeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(
            supportFragmentManager,
            colorGroupList[0],
            colorList
        )
        vpColors.adapter = typeFragmentPagerAdapter
        // Binds the type tabs to the pager once; later group changes replace only the pager
        // adapter.
        tlType.setupWithViewPager(vpColors)
    }

    /**
     * Redraws the selected-colors strip when a grid fragment reports a selection change.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // Back first closes an expanded color sheet; only when it is not expanded does the
        // activity handle back normally.
        val colorSheet = BottomSheetBehavior.from(llColors)
        if (colorSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }

            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.llUndo -> {
                undoLastColor()
            }
            R.id.llSave -> {
                // Save needs storage permission. The stored flag, set after a denial with no
                // rationale due, sends the user to app settings; otherwise the system prompt comes
                // directly when no rationale is due, or after an explanatory dialog when one is.
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    val message: String
                    val buttonText: String
                    val callback: Runnable
                    if (PermissionPrefs.getStoragePermissionFlag(this)) {
                        message = "In order to take picture and paint, you should permit this app."
                        buttonText = "Ok"
                        callback = Runnable {
                            val intent = Intent()
                            // Opens this app's details page in system settings, where the
                            // permission can be granted by hand.
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:${this.packageName}")
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            )
                            startActivity(intent)
                        }
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // The request code 9001 is the one onRequestPermissionsResult checks.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                            return
                        }
                        message = "In order to take picture and paint, you should permit this app."
                        buttonText = "OK"
                        callback = Runnable {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                        }
                    }
                    AppUtil.showDialog(
                        this, message = message, positiveText = buttonText,
                        positiveAction = callback
                    )
                    // Saving waits for the permission result, and the result handler saves when it
                    // is granted.
                    return
                }
                // Saves the parent layout together with the current wall paints.
                ImageUtil.saveDrawingCache(
                    this, rlParent, wallPaints
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when {
            // Results with another request code or an empty grant array are ignored.
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageUtil.saveDrawingCache(
                        this, rlParent, wallPaints
                    )
                } else {
                    // After a denial, no rationale being due typically means the user chose not to
                    // be asked again; storing that makes the next save open settings instead of
                    // prompting.
                    val shouldShowRequest: Boolean = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    PermissionPrefs.setStoragePermissionFlag(this, !shouldShowRequest)
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {
            R.id.ivRight -> {
                logDebug("on touch")
                if (selectedPaint == null) {
                    return false
                }
                val matrix = Matrix()
                // Inverting the image matrix maps the touch from view coordinates into the
                // drawable's pixel coordinates, undoing the view's scaling; floor then gives whole
                // pixel indices. With a plain 2x scale, a touch at (300, 150) maps to (150, 75).
                ivRight.imageMatrix.invert(matrix)
                val points = floatArrayOf(event.x, event.y)
                matrix.mapPoints(points)

                val fromTouchedPointImageViewCoordsX = floor(points[0].toDouble())
                val fromTouchedPointImageViewCoordsY = floor(points[1].toDouble())
                //get touched point info or add undo info with particular id
                val pair = ImageUtil.tintSurfaceByType(
                    applicationContext,
                    10,
                    fromTouchedPointImageViewCoordsX.toInt(),
                    fromTouchedPointImageViewCoordsY.toInt(),
                    rlParent, selectedPaint!!,
                    ivLeft, ivCeiling, ivRight
                )
                //record all painted wall info and prepare undo list
                recordPaintedWall(pair)
            }
        }

        // Returning false leaves the event unconsumed.
        return false
    }

}
