/*
 * Lets the user paint a two-layer exterior picture: a base image plus top and bottom overlay
 * images loaded from assets, recoloured with colours picked from a bottom sheet. The sheet's
 * colour groups drive a pager of colour-type fragments, and the selected-colour strip below is
 * built over the list held by AppController; tapping a strip item sets the active paint. A touch
 * on the top overlay is mapped into image pixels and handed to ImageUtil.tintSurfaceByType, and
 * the returned (view id, colour) pair is stored in wallPaints and appended to an undo history.
 * Undo walks that history backwards, and Save writes the composed layout once storage permission
 * is held, asking for it first when needed.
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
import android.widget.LinearLayout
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
import kotlinx.android.synthetic.main.activity_exterior_2.*

class Exterior2Activity : AppCompatActivity(), ColorGridFragment.ColorGridCallback, View.OnClickListener,
    View.OnTouchListener {
    // Callback from the colour grid fragments; the strip adapter is built over
    // AppController.items, so a redraw is all this does to show a changed selection.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    private lateinit var selectedColorAdapter: SelectedColorAdapter
    // Colour applied by the next touch; null until a strip item is tapped, and touches do nothing
    // while it is null.
    private var selectedPaint: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    // Index into colorGroups of the highlighted group; it starts at 0 to match setupViews, which
    // marks group 0 selected.
    private var selectedGroupPosition: Int = 0
    private var colorGroups = arrayListOf<ColorFamily>()
    private var colorItems = arrayListOf<ProductType>()
    // Clears selectedForPaint on every item in the shared list and then sets it on the tapped one,
    // so exactly one item is flagged; that item becomes the paint for the next touch.
    private val colorSelectListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            for (item in (applicationContext as AppController).items) {
                item.selectedForPaint = false
            }

            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }
    // Moves the highlight from the old group to the tapped one and rebuilds the pager for that
    // group with the same colour types, since the pager adapter is built per group. A null group
    // title throws here.
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroups[selectedGroupPosition].isSelected = false
            selectedGroupPosition = position
            colorGroups[position].isSelected = true
            tvColorTitle.text = colorGroups[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[position], colorItems)
        }
    }

    private fun logMessage(message: String) {
        LogHelper.log(Exterior2Activity::class.java.simpleName, message)
    }

    // Index 0 of wallPaints holds the bottom wall and index 1 the top. A null pair or an unknown
    // view id leaves wallPaints untouched but still goes to addUndoStep, which logs or records it.
    private fun savePaintToWall(paintInfo: Pair<Int, PaintColor?>?) {
        when (paintInfo?.first) {
            R.id.ivBottom -> {
                wallPaints[0] = paintInfo?.second
            }

            R.id.ivTop -> {
                wallPaints[1] = paintInfo?.second
            }
        }
        addUndoStep(paintInfo)
    }

    // Builds the undo history as (view id, colour) pairs. Before a wall's first paint a (wall,
    // null) baseline is inserted, so undo can bring that wall back to its plain image. Example:
    // painting top red and then top blue gives [(top, null), (top, red), (top, blue)]; painting
    // bottom green next appends (bottom, null) and (bottom, green).
    private fun addUndoStep(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo == null) {
            logMessage("Paint info is null")
        } else {
            // Record the unpainted state of a wall before its first paint so it can be restored
            if (undoColorHistory.isEmpty()) {
                logMessage("First wall info")
                undoColorHistory.add(Pair(paintInfo.first, null))
            } else {
                // Only a wall with no entry yet gets a baseline; any earlier entry for it means
                // its baseline is already in the list.
                var wallIsPainted = false
                for (colorPair in undoColorHistory) {
                    if (colorPair.first == paintInfo.first) {
                        wallIsPainted = true
                        break
                    }
                }
                if (!wallIsPainted) {
                    logMessage("not painted yet")
                    undoColorHistory.add(Pair(paintInfo.first, null))
                }
            }
            undoColorHistory.add(paintInfo)
            logMessage("undo color list size: ${undoColorHistory.size}")
            // Logs the whole history after every step, resolving each view id to its resource
            // name.
            for (colorPair in undoColorHistory) {
                logMessage("${resources.getResourceName(colorPair.first)}, color: ${colorPair.second?.title}")
            }
        }
    }

    // Camera and gallery entries are hidden, so on this screen only the bundled picture can be
    // painted. Only ivTop gets the touch listener, and onTouch passes both layers on when
    // painting.
    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivTop.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Removes the newest history entry and redraws the affected wall from what remains. Example:
    // [(top, null), (top, red), (top, blue)] drops blue, finds (top, red) as the latest top entry
    // and tints top red; a further undo drops red, finds the baseline and reloads the plain top.
    private fun undoLastPaint() {
        if (undoColorHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
        } else {
            val lastIndex = undoColorHistory.size - 1
            val removedColor = undoColorHistory[lastIndex]
            var lastColoredIndex = 0
            logMessage("max index: $lastIndex")
            logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
            undoColorHistory.removeAt(lastIndex)

            // Reached when the last remaining entry was just removed. Entries only ever leave from
            // the end and the first entry is always a baseline, so that wall already shows its
            // plain image and only the toast is needed.
            if (undoColorHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            } else {

                var forUndo: Pair<Int, PaintColor?>

                if (removedColor.second != null) {
                    // Find the latest remaining entry for the same wall
                    undoColorHistory.forEachIndexed { index, pair ->
                        if (pair.first == removedColor.first && index > lastColoredIndex) {
                            lastColoredIndex = index
                        }
                    }
                    logMessage("max index of removedColor: $lastColoredIndex")
                    forUndo = undoColorHistory[lastColoredIndex]
                    logMessage("to be painted => image id: ${resources.getResourceName(forUndo.first)}, color: ${forUndo.second?.title}")
                } else {
                    // The removed entry was a baseline, so its wall already shows the plain image.
                    // The entry before it is dropped too, and that entry's wall is repainted from
                    // its newest remaining entry, so one tap always changes something on screen.
                    // Example: [(top, null), (top, red), (bottom, null)] becomes [(top, null)],
                    // which restores the unpainted top.
                    val removedWall = undoColorHistory.removeAt(undoColorHistory.size - 1).first
                    if (undoColorHistory.isEmpty()) {
                        Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                        return
                    }
                    forUndo = undoColorHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
                }

                when (forUndo.first) {
                    R.id.ivBottom -> {
                        wallPaints[0] = forUndo.second
                        if (forUndo.second == null) {
                            ImageUtil.loadImageInto(
                                this,
                                ivBottom,
                                "assets://Exterior/exterior2/exterior2_bottom.png"
                            )
                        } else {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivBottom,
                                "Exterior/exterior2/exterior2_bottom.png",
                                forUndo.second!!
                            )
                        }
                    }
                    R.id.ivTop -> {
                        wallPaints[1] = forUndo.second
                        if (forUndo.second == null) {
                            ImageUtil.loadImageInto(
                                this,
                                ivTop,
                                "assets://Exterior/exterior2/exterior2_top.png"
                            )
                        } else {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivTop,
                                "Exterior/exterior2/exterior2_top.png",
                                forUndo.second!!
                            )
                        }
                    }
                }

            }
        }
    }

    // Runs once from onCreate. It empties the shared selected-colour list so the strip starts
    // blank, builds both horizontal lists and opens the colour sheet. With no stored groups or no
    // colour types it shows a toast and finishes; only the no-groups case also opens the catalogue
    // screen.
    private fun setupViews() {

        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter =
                SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(colorSelectListener)
        rvSelectedColors.adapter = selectedColorAdapter
        // A peek height of 0 makes the collapsed sheet fully hidden; it starts expanded.
        BottomSheetBehavior.from(llColors).setPeekHeight(0)
        BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)
        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(
            SpacingItemDecoration(
                resources.getDimensionPixelSize(
                    R.dimen.margin_12
                )
            )
        )
        val colorGroupDao = ColorGroupDao(this)
        colorGroups = colorGroupDao.allColorGroups
        if (colorGroups.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()

            startActivity(Intent(this, ColorCatalogueActivity::class.java))

            finish()

        } else {
            // Group 0 starts highlighted, matching the initial selectedGroupPosition, and the
            // first pager is built for it.
            colorGroups[0].isSelected = true
            colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter
            tvColorTitle.text = colorGroups[0].title!!.toUpperCase()
            colorItems = ColorTypeDao(this).allColorTypes
            if (!colorItems.isEmpty()) {
                vpColors.adapter =
                        ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorItems)
                // Tabs are filled from the pager's adapter.
                tlType.setupWithViewPager(vpColors)
            } else {
                Toast.makeText(
                    this,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    // Undo history of (view id, colour) pairs, oldest first; a null colour marks a wall's
    // unpainted baseline. Only addUndoStep appends to it and only undoLastPaint removes from it.
    private val undoColorHistory = arrayListOf<Pair<Int, PaintColor?>>()
    // Current colour of each wall: index 0 is the bottom, index 1 the top, and null means
    // unpainted. The array is handed to saveDrawingCache on save.
    private val wallPaints: Array<PaintColor?> = Array(2) { i -> null }

    // Back first closes an open colour sheet; only a press with the sheet not expanded leaves the
    // screen.
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).getState() == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exterior_2)

        // The base image and both overlay layers start from their untinted assets.
        ImageUtil.loadImageInto(
            this,
            ivMainImage,
            "assets://Exterior/exterior2/exterior2_main.png"
        )

        ImageUtil.loadImageInto(
            this,
            ivBottom,
            "assets://Exterior/exterior2/exterior2_bottom.png"
        )

        ImageUtil.loadImageInto(this, ivTop, "assets://Exterior/exterior2/exterior2_top.png")

        // The views must exist before setupViews, which may finish the activity; click listeners
        // are still attached after it returns.
        setupViews()

        setupClickListeners()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            }

            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)
            }

            // Saving needs WRITE_EXTERNAL_STORAGE. Without it, if the stored flag is unset and no
            // rationale is due, the system prompt is shown directly; if a rationale is due, a
            // dialog explains and its button asks again. If the flag is set, the button opens this
            // app's settings page instead.
            R.id.llSave -> {
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    val buttonText: String
                    val callback: Runnable
                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Request code 9001 is matched in onRequestPermissionsResult, which
                            // saves right away on grant.
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                            return
                        } else {
                            buttonText = "OK"
                            callback = Runnable {
                                ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001
                                )
                            }
                        }
                    } else {
                        buttonText = "Ok"
                        callback = Runnable {
                            val intent = Intent()
                            // Opens the system details screen for this package, where the
                            // permission can be granted by hand; NO_HISTORY and
                            // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the
                            // recents list.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }

                    }

                    AppUtil.showDialog(
                        this,
                        message = "In order to take picture and paint, you should permit this app.",
                        positiveText = buttonText,
                        positiveAction = callback
                    )

                } else {
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                }
            }

            R.id.llUndo -> {
                undoLastPaint()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when {
            // The empty check covers an interrupted request, which delivers no results.
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // After a denial, no rationale being due means the system will not prompt
                    // again, so the stored flag sends the next save to the settings page.
                    PermissionPrefs.setStoragePermissionFlag(
                        this,
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                } else {
                    // On grant the save runs at once, so the tap that asked for it is not lost.
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                }
            }

        }
    }

    // Handles touches on the top overlay only. The inverse of imageMatrix maps view coordinates to
    // the drawable's pixels; for example, if the image is drawn at half scale with no offset, a
    // touch at (200, 100) maps to (400, 200). The mapped point is floored to ints and passed with
    // both layers to tintSurfaceByType, and the result goes to savePaintToWall. It acts on any
    // motion event it receives, not only taps.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (view?.id) {
            R.id.ivTop -> {
                logMessage("on touch")
                if (selectedPaint != null) {
                    // Map the touch point into the image's own coordinates
                    val matrix = Matrix()
                    ivTop.imageMatrix.invert(matrix)
                    val points = floatArrayOf(event.x, event.y)
                    matrix.mapPoints(points)
                    savePaintToWall(
                        ImageUtil.tintSurfaceByType(
                            applicationContext,
                            1,
                            Math.floor(points[0].toDouble()).toInt(),
                            Math.floor(points[1].toDouble()).toInt(),
                            rlParent,
                            selectedPaint!!,
                            ivTop,
                            ivBottom
                        )
                    )
                }

            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
