/*
 * Lets the user pick saved paint colours from a bottom sheet and tap a layered house exterior to
 * tint its walls, with undo and save to storage. The chosen colour lives in `selectedPaint`, set
 * from the shared `AppController.items` list shown in `rvSelectedColors`. A touch on `ivTop` is
 * mapped into image coordinates and handed to `ImageUtil.tintSurfaceByType`. The wall id and
 * colour that come back are stored in `paintedWalls` and appended to `undoHistory`. Undo rebuilds
 * a wall from that history. Save passes `paintedWalls` to `ImageUtil.saveDrawingCache` once
 * storage permission is held.
 */
package com.priviren.bergerpaintsnepal.ui.exterior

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
import com.priviren.bergerpaintsnepal.util.ImageUtil
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.PermissionPrefs
import com.priviren.bergerpaintsnepal.util.hide
import kotlinx.android.synthetic.main.activity_exterior_1.*
import kotlin.math.floor

class Exterior1Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener, ColorGridFragment.ColorGridCallback {
    /**
     * Index into `colorGroups` of the highlighted group; the group listener clears this entry's
     * flag before moving it.
     */
    private var selectedPosition = 0
    private var colorGroups = ArrayList<ColorFamily>()
    private var colorItems = ArrayList<ProductType>()
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private var selectedPaint: PaintColor? = null
    /**
     * Ordered wall edits as (view id, colour) pairs. A null colour marks a wall's unpainted state
     * and is inserted before the first real paint of that wall.
     */
    private val undoHistory = ArrayList<Pair<Int, PaintColor?>>()
    /**
     * Current colour per wall, by slot: 0 `ivFront`, 1 `ivBorderTop`, 2 `ivBack`, 3 `ivTop`. Null
     * means the wall shows its untinted asset.
     */
    private val paintedWalls = arrayOfNulls<PaintColor>(4)

    private fun logMessage(message: String) {
        LogHelper.log(Exterior1Activity::class.java.simpleName, message)
    }

    /**
     * Makes the tapped chip the only item flagged `selectedForPaint` in the shared list, and makes
     * it the colour later touches will apply.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            for (item in (applicationContext as AppController).items)
                item.selectedForPaint = false
            (applicationContext as AppController).items[position].selectedForPaint = true

            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Moves the highlight from the old group to the tapped one and updates the title. It then
     * rebuilds the pager so its tabs show colour types for the new group.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroups[selectedPosition].isSelected = false
            selectedPosition = position
            colorGroups[selectedPosition].isSelected = true
            tvColorTitle.text = colorGroups[selectedPosition].title!!.toUpperCase()

            colorGroupAdapter.notifyDataSetChanged()

            // A new adapter is built rather than refreshed, because the group is passed in at
            // construction.
            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[selectedPosition], colorItems)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exterior_1)
        logMessage("Exterior 1 activity")

        // Loads the base picture and the four wall layers; the undo code reloads these same wall
        // assets to clear a tint.
        ImageUtil.loadImageInto(
            this,
            ivMainImage,
            "assets://Exterior/exterior1/exterior1_main.png"
        )
        ImageUtil.loadImageInto(
            this,
            ivFront,
            "assets://Exterior/exterior1/exterior1_front.png"
        )
        ImageUtil.loadImageInto(
            this,
            ivBorderTop,
            "assets://Exterior/exterior1/exterior1_border_top.png"
        )
        ImageUtil.loadImageInto(
            this,
            ivBack,
            "assets://Exterior/exterior1/exterior1_back.png"
        )
        ImageUtil.loadImageInto(
            this,
            ivTop,
            "assets://Exterior/exterior1/exterior1_top.png"
        )

        // `setupViews` may call `finish()` when no colours are stored, but `setupClickListeners`
        // still runs afterwards; the listeners it sets only act on later user input.
        setupViews()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this)
        // Camera and gallery entries are hidden here, so this screen paints only the bundled
        // exterior image.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        // Only `ivTop` takes touches; the tint call receives all four wall views and decides which
        // surface the point falls on.
        ivTop.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    private fun setupViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        // A peek height of 0 means a collapsed sheet is fully hidden. The sheet opens expanded so
        // the user picks colours first.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        // With no stored groups, the user is sent to the catalogue and this screen closes. The
        // early return leaves `colorGroupAdapter` uninitialised, and nothing else reads it.
        colorGroups = ColorGroupDao(this).getAllColorGroups()
        if (colorGroups.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }
        // Highlights the first group to match `selectedPosition`'s initial value of 0.
        colorGroups[0].isSelected = true

        colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroups[0].title!!.toUpperCase()

        colorItems = ColorTypeDao(this).getAllColorTypes()
        // Unlike the empty-group case, this branch closes the screen without opening the
        // catalogue.
        if (colorItems.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorItems)
        // Builds the tabs from the pager adapter's pages.
        tlType.setupWithViewPager(vpColors)
    }

    /**
     * Called by `ColorGridFragment`; `selectedColorAdapter` reads the shared list, so a refresh
     * shows the fragment's change.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Back first hides an expanded colour sheet; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llUndo -> undoLastPaint()

            // Saving needs storage permission. The stored flag is set in
            // `onRequestPermissionsResult` once a denial comes back with no rationale to show. In
            // that case a request would not prompt, so the dialog opens this app's system settings
            // page instead.
            R.id.llSave -> {
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    if (PermissionPrefs.getStoragePermissionFlag(this))
                        AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.", positiveText = "Ok", positiveAction = Runnable {
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                addCategory(Intent.CATEGORY_DEFAULT)
                                data = Uri.parse("package:$packageName")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            }
                            startActivity(intent)
                        })
                    else {
                        // With no rationale due (for example, the first request), permission is
                        // requested directly. Saving resumes in `onRequestPermissionsResult` if it
                        // is granted.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                            return
                        }

                        // After an earlier denial, an explanation dialog is shown and the request
                        // is made only when OK is tapped.
                        AppUtil.showDialog(
                            this,
                            message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "OK",
                            positiveAction = Runnable { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001) }
                        )
                    }
                    return
                }

                // `paintedWalls` is passed with the parent layout.
                ImageUtil.saveDrawingCache(this, rlParent, paintedWalls)
            }

            R.id.llAddMore -> BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

            R.id.tvDone -> BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Pops the newest edit and repaints that wall from its newest remaining entry. For example,
     * [(front,null),(front,red),(front,blue)]: the first undo removes blue and retints front red.
     * The next undo removes red, finds (front,null) at index 0 and reloads the plain front asset.
     */
    private fun undoLastPaint() {
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val maxIndex = undoHistory.size - 1
        val removedColor = undoHistory[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoHistory.removeAt(maxIndex)

        // When the pop empties the history, the method returns before any wall is redrawn or any
        // `paintedWalls` slot is changed.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        var colorToBePainted: Pair<Int, PaintColor?>? = null
        if (removedColor.second != null) {
            // Latest remaining entry for the same wall becomes its current paint
            var maxIndexOfRemovedColor = 0
            // Scans for the highest index with the same view id. The search starts at 0, so if no
            // later match exists, entry 0 is used.
            for ((index, color) in undoHistory.withIndex()) {
                if (color.first == removedColor.first && index > maxIndexOfRemovedColor) {
                    maxIndexOfRemovedColor = index
                }
            }

            logMessage("max index of removedColor: $maxIndexOfRemovedColor")
            colorToBePainted = undoHistory[maxIndexOfRemovedColor]
            logMessage("to be painted => image id: ${resources.getResourceName(colorToBePainted.first)}, color: ${colorToBePainted.second?.title}")
        } else {
            // An unpainted marker was removed, so drop the entry before it as well and restore that
            // entry's wall from its newest remaining entry
            val removedWall = undoHistory.removeAt(undoHistory.size - 1).first
            if (undoHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            // If that wall has no entry left, it falls back to a null colour, which reloads the
            // untinted asset.
            colorToBePainted = undoHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }

        // Updates the slot for the chosen wall, then either reloads the plain asset (null colour)
        // or tints that asset with the colour.
        when (colorToBePainted.first) {
            R.id.ivFront -> {
                paintedWalls[0] = colorToBePainted.second
                if (colorToBePainted.second == null) {
                    ImageUtil.loadImageInto(
                        this,
                        ivFront,
                        "assets://Exterior/exterior1/exterior1_front.png"
                    )
                } else
                    ImageUtil.tintImageFromAsset(
                        this,
                        ivFront,
                        "Exterior/exterior1/exterior1_front.png",
                        colorToBePainted.second!!
                    )
            }
            R.id.ivBorderTop -> {
                paintedWalls[1] = colorToBePainted.second
                if (colorToBePainted.second == null) {
                    ImageUtil.loadImageInto(
                        this,
                        ivBorderTop,
                        "assets://Exterior/exterior1/exterior1_border_top.png"
                    )
                } else
                    ImageUtil.tintImageFromAsset(
                        this,
                        ivBorderTop,
                        "Exterior/exterior1/exterior1_border_top.png",
                        colorToBePainted.second!!
                    )
            }
            R.id.ivBack -> {
                paintedWalls[2] = colorToBePainted.second
                if (colorToBePainted.second == null) {
                    ImageUtil.loadImageInto(
                        this,
                        ivBack,
                        "assets://Exterior/exterior1/exterior1_back.png"
                    )
                } else
                    ImageUtil.tintImageFromAsset(
                        this,
                        ivBack,
                        "Exterior/exterior1/exterior1_back.png",
                        colorToBePainted.second!!
                    )
            }
            R.id.ivTop -> {
                paintedWalls[3] = colorToBePainted.second
                if (colorToBePainted.second == null) {
                    ImageUtil.loadImageInto(
                        this,
                        ivTop,
                        "assets://Exterior/exterior1/exterior1_top.png"
                    )
                } else
                    ImageUtil.tintImageFromAsset(
                        this,
                        ivTop,
                        "Exterior/exterior1/exterior1_top.png",
                        colorToBePainted.second!!
                    )
            }
        }
    }

    /**
     * Ignores touches while no colour is chosen, showing a hint. It does not filter by
     * `MotionEvent` action, so every event delivered here runs the tint call.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {
            R.id.ivTop -> {
                if (selectedPaint != null) {
                    // Map the touch point into image coordinates
                    val inverseMatrix = Matrix()
                    // The image matrix maps bitmap pixels to view pixels, so its inverse turns a
                    // touch into bitmap coordinates. For example, with a uniform 2x scale and no
                    // offset, a touch at (200,100) becomes (100,50).
                    ivTop.imageMatrix.invert(inverseMatrix)
                    val pts = floatArrayOf(event.x, event.y)
                    inverseMatrix.mapPoints(pts)
                    // Floors to whole pixel indices, so 100.7 becomes 100.
                    val tx = floor(pts[0].toDouble())
                    val ty = floor(pts[1].toDouble())

                    // The result names which wall view was painted and with what colour. It may be
                    // null, in which case `pushUndoPaint` only logs.
                    saveWallPaint(
                        ImageUtil.tintSurfaceByType(
                            applicationContext,
                            0,
                            tx.toInt(),
                            ty.toInt(),
                            rlParent,
                            selectedPaint!!,
                            ivFront,
                            ivBorderTop,
                            ivBack,
                            ivTop
                        )
                    )
                } else {
                    Toast.makeText(this, "Please select the color below to paint the room.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Returning false leaves the event unconsumed.
        return false
    }

    /**
     * Records a tint result in the matching `paintedWalls` slot and the undo history. A null pair
     * or an unknown id leaves every slot untouched.
     */
    private fun saveWallPaint(wallPaint: Pair<Int, PaintColor?>?) {
        when (wallPaint?.first) {
            R.id.ivFront -> paintedWalls[0] = wallPaint.second

            R.id.ivBorderTop -> paintedWalls[1] = wallPaint.second

            R.id.ivBack -> paintedWalls[2] = wallPaint.second

            R.id.ivTop -> paintedWalls[3] = wallPaint.second
        }
        pushUndoPaint(wallPaint)
    }


    /**
     * Before a wall's first entry, adds (id, null) so undoing its first paint restores the
     * untinted image. For example, painting front red and then back green gives
     * [(front,null),(front,red),(back,null),(back,green)].
     */
    private fun pushUndoPaint(info: Pair<Int, PaintColor?>?) {
        if (info == null) {
            logMessage("Paint info is null")
        } else {
            // The first paint of a wall is preceded by an unpainted marker so it can be undone
            if (undoHistory.isNotEmpty()) {
                // Any earlier entry for the wall, marker or paint, counts as present, so the
                // marker is added only once per wall.
                var isPresent = false
                for (color in undoHistory) {
                    if (color.first == info.first) {
                        isPresent = true
                        break
                    }
                }

                if (!isPresent) {
                    logMessage("not painted yet")
                    undoHistory.add(Pair(info.first, null))
                }
            } else {
                logMessage("First wall info")
                undoHistory.add(Pair(info.first, null))
            }
            // The new paint is always appended last, and `undoLastPaint` relies on that order.
            undoHistory.add(info)

            logMessage("undo color list size: ${undoHistory.size}")
            for (undoInfo in undoHistory) {
                logMessage("${resources.getResourceName(undoInfo.first)}, color: ${undoInfo.second?.title}")
            }
        }
    }

    /**
     * Handles only the storage request started from save. A denial stores whether the system will
     * still show a rationale, which selects the settings dialog branch next time; a grant saves at
     * once.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The flag is true when no rationale is due after a denial; that value sends
                    // the next save press to the settings dialog.
                    PermissionPrefs.setStoragePermissionFlag(this, !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                } else {
                    ImageUtil.saveDrawingCache(this, rlParent, paintedWalls)
                }
            }
        }
    }
}
