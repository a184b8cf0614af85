/*
 * Shows a house exterior built from a main image and twelve separate wall layers, and lets the
 * user tint those walls with paint colours chosen from a bottom sheet. Colour groups and colour
 * types are loaded from the DAOs into a group strip and a view pager, and colours picked there
 * collect in the shared AppController.items list shown in the selected-colour strip. Tapping an
 * entry in that strip sets selectedPaint, and a touch on the first wall layer is mapped into image
 * pixels and passed to ImageUtil.tintSurfaceByType, whose returned (wall id, colour) pair feeds
 * the undo history and the per-wall colour array. Undo replays that history to retint or reload
 * one wall, and Save writes the composed layout with the wall colours once storage permission is
 * granted.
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
import kotlinx.android.synthetic.main.activity_exterior_3.*
import kotlin.math.floor

/**
 * The activity is its own click, touch and ColorGridFragment callback target, so onClick and
 * onTouch switch on the view id to tell the sources apart.
 */
class Exterior3Activity : AppCompatActivity(), ColorGridFragment.ColorGridCallback, View.OnClickListener, View.OnTouchListener {


    /**
     * Replaced by the DAO result in setupViews; colorGroupListener and the pager adapter index
     * into it with selectedColorIndex.
     */
    private var colorGroupList = ArrayList<ColorFamily>()
    /**
     * Every colour type, handed whole to each ColorTypeFragmentPagerAdapter alongside the current
     * group.
     */
    private var colorShadeList = ArrayList<ProductType>()
    /**
     * Index into colorGroupList of the highlighted group; starts at 0 to match the group
     * setupViews marks selected.
     */
    private var selectedColorIndex: Int = 0
    /**
     * Stays null until an entry in the selected-colour strip is tapped, and onTouch does nothing
     * while it is null.
     */
    private var selectedPaint: PaintColor? = null
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Colour per wall layer, where slot i belongs to ivWall(i+1) and null means the wall shows its
     * original image; this array is what Save passes along with the layout.
     */
    private val wallPaints = arrayOfNulls<PaintColor>(12)
    /**
     * Each wall's first entry is a (wallId, null) baseline standing for its original image,
     * followed by its paint entries in order. Painting A red, then B blue, then A green gives
     * [(A,null),(A,red),(B,null),(B,blue),(A,green)].
     */
    private val undoHistory: ArrayList<Pair<Int, PaintColor?>> = ArrayList()

    /**
     * Keeps exactly one shared item flagged selectedForPaint and makes it the colour used by the
     * next wall touch.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            (applicationContext as AppController).items.forEach {
                it.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            val selectedColor = (application as AppController).items[position]
            selectedPaint = selectedColor
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Moves the selected flag from the old group to the tapped one, then builds a new pager
     * adapter so the pages show that group's colour types.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Must clear the old flag before selectedColorIndex is overwritten, or two groups
            // would stay highlighted.
            colorGroupList[selectedColorIndex].isSelected = false
            selectedColorIndex = position
            colorGroupList[selectedColorIndex].isSelected = true
            tvColorTitle.text = colorGroupList[selectedColorIndex].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            vpColors.adapter =
                ColorTypeFragmentPagerAdapter(
                    supportFragmentManager,
                    colorGroupList[selectedColorIndex],
                    colorShadeList
                )
        }
    }

    /**
     * The image loads come before setupViews so the walls are in place even if setupViews later
     * closes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exterior_3)

        // The main image is loaded first, then the twelve wall layers, each from its own asset in
        // the same folder.
        ImageUtil.loadImageInto(this@Exterior3Activity, ivMainImage, "assets://Exterior/exterior3/exterior3_main.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall01, "assets://Exterior/exterior3/exterior3_1.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall02, "assets://Exterior/exterior3/exterior3_2.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall03, "assets://Exterior/exterior3/exterior3_3.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall04, "assets://Exterior/exterior3/exterior3_4.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall05, "assets://Exterior/exterior3/exterior3_5.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall06, "assets://Exterior/exterior3/exterior3_6.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall07, "assets://Exterior/exterior3/exterior3_7.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall08, "assets://Exterior/exterior3/exterior3_8.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall09, "assets://Exterior/exterior3/exterior3_9.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall10, "assets://Exterior/exterior3/exterior3_10.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall11, "assets://Exterior/exterior3/exterior3_11.png")
        ImageUtil.loadImageInto(this@Exterior3Activity, ivWall12, "assets://Exterior/exterior3/exterior3_12.png")

        // setupViews may call finish(), but finish only schedules the close, so bindClickListeners
        // still runs afterwards.
        setupViews()
        bindClickListeners()
    }

    /**
     * Camera and gallery entries are hidden because this screen works only on its fixed asset
     * images.
     */
    private fun bindClickListeners() {
        llAddMore.setOnClickListener(this)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        // Only ivWall01 receives touches; the wall that is actually painted is decided by
        // tintSurfaceByType from the touch point and all twelve layers.
        ivWall01.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    /**
     * Order matters: the selected strip is emptied and bound first, the bottom sheet is opened,
     * and then colour groups and types are loaded; empty data ends the activity.
     */
    private fun setupViews() {
        // The shared AppController.items list is cleared before the adapter wraps it, so each
        // visit starts with no chosen colours while the adapter and the fragments keep sharing one
        // list.
        with(rvSelectedColors) {
            layoutManager = LinearLayoutManager(
                    this@Exterior3Activity,
                    LinearLayoutManager.HORIZONTAL,
                    false
            )
            (applicationContext as AppController).items.clear()
            selectedColorAdapter =
                SelectedColorAdapter(
                    this@Exterior3Activity,
                    (applicationContext as AppController).items
                )
            selectedColorAdapter.setOnItemClickListener(selectedColorListener)
            adapter = selectedColorAdapter
        }

        // A zero peek height makes the collapsed state hide the sheet completely, so Done and Back
        // close it entirely.
        with(BottomSheetBehavior.from(llColors)) {
            peekHeight = 0
        }

        // The sheet opens expanded so the user sees the colour choices straight away.
        with(BottomSheetBehavior.from(llColors)) {
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        rvColorCategory.layoutManager =
                LinearLayoutManager(
                        this@Exterior3Activity,
                        LinearLayoutManager.HORIZONTAL,
                        false
                )
        rvColorCategory.addItemDecoration(
                SpacingItemDecoration(
                        resources.getDimensionPixelSize(R.dimen.margin_12)
                )
        )
        // With no groups the code sends the user to the catalogue and returns early, because
        // everything below reads colorGroupList[0].
        colorGroupList = ColorGroupDao(this@Exterior3Activity).allColorGroups
        if (!colorGroupList.isEmpty()) {
            colorGroupList[0].isSelected = true
            colorGroupAdapter =
                    ColorGroupAdapter(this@Exterior3Activity, colorGroupList)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter
        } else {
            Toast.makeText(
                    this@Exterior3Activity,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT
            ).show()
            startActivity(
                    Intent(
                            this@Exterior3Activity,
                            ColorCatalogueActivity::class.java
                    )
            )
            // The return is required: finish() does not stop this method, and the next statement
            // would index an empty list.
            finish()
            return
        }

        // Show the title of the selected color group
        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        // Configure the view pager with fragments of color types according to their color groups
        colorShadeList = ColorTypeDao(this@Exterior3Activity).allColorTypes
        // Both the pager and the tab strip are filled only when colour types exist, and the tabs
        // mirror the pager pages.
        if (!colorShadeList.isEmpty()) {
            vpColors.adapter =
                ColorTypeFragmentPagerAdapter(
                    supportFragmentManager,
                    colorGroupList[0],
                    colorShadeList
                )
            tlType.setupWithViewPager(vpColors)
        } else {
            // Unlike the empty-group case, this path closes the screen without opening the
            // catalogue; it is the last statement, so no return is needed.
            Toast.makeText(
                this@Exterior3Activity,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    /**
     * Touches are read for their coordinates only and no click is performed, hence the suppressed
     * accessibility lint.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {
            R.id.ivWall01 -> {
                logDebug("on touch")
                // The local selectedPaint shadows the field, giving a non-null colour for this
                // touch.
                selectedPaint?.let { selectedPaint ->
                    val inverse = Matrix()
                    // imageMatrix maps drawable pixels to view coordinates, so its inverse turns a
                    // touch point into a pixel position in the drawn bitmap.
                    ivWall01.imageMatrix.invert(inverse)

                    val touchPoints = floatArrayOf(event.x, event.y)
                    inverse.mapPoints(touchPoints)

                    // The mapped values are fractional and are floored to whole pixel indices.
                    // With a scale of 2 and no translation, a touch at (101.7, 40.2) maps to
                    // (50.85, 20.1) and gives x=50, y=20.
                    val x = floor(touchPoints[0].toDouble()).toInt()
                    val y = floor(touchPoints[1].toDouble()).toInt()

                    // Receives the bitmap pixel, the parent layout, the colour and all twelve wall
                    // layers, and returns the wall id and colour it applied, or null.
                    ImageUtil.tintSurfaceByType(
                            applicationContext,
                            2,
                            x,
                            y,
                            rlParent,
                            selectedPaint,
                            ivWall01,
                            ivWall02,
                            ivWall03,
                            ivWall04,
                            ivWall05,
                            ivWall06,
                            ivWall07,
                            ivWall08,
                            ivWall09,
                            ivWall10,
                            ivWall11,
                            ivWall12
                    ).also { paintInfo ->
                        recordUndoEntry(paintInfo)
                        // The undo entry is recorded before the array update; both accept a null
                        // result and then leave their state unchanged.
                        applyWallPaint(paintInfo)
                    }
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }

    /**
     * Maps a wall view id to its slot in wallPaints; a null pair or an unknown id changes nothing.
     */
    private fun applyWallPaint(paintInfo: Pair<Int, PaintColor?>?) {
        when (paintInfo?.first) {
            R.id.ivWall01 -> wallPaints[0] = paintInfo.second
            R.id.ivWall02 -> wallPaints[1] = paintInfo.second
            R.id.ivWall03 -> wallPaints[2] = paintInfo.second
            R.id.ivWall04 -> wallPaints[3] = paintInfo.second
            R.id.ivWall05 -> wallPaints[4] = paintInfo.second
            R.id.ivWall06 -> wallPaints[5] = paintInfo.second
            R.id.ivWall07 -> wallPaints[6] = paintInfo.second
            R.id.ivWall08 -> wallPaints[7] = paintInfo.second
            R.id.ivWall09 -> wallPaints[8] = paintInfo.second
            R.id.ivWall10 -> wallPaints[9] = paintInfo.second
            R.id.ivWall11 -> wallPaints[10] = paintInfo.second
            R.id.ivWall12 -> wallPaints[11] = paintInfo.second
        }
    }

    /**
     * Pops the newest entry and restores its wall to that wall's newest remaining entry, which is
     * either an earlier colour or the null baseline that reloads the original image.
     */
    private fun undoLastColor() {
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        // The stack is only ever changed at its end, so lastIndex is always the newest action.
        val maxIndex = undoHistory.lastIndex
        val removedColor = undoHistory[maxIndex]
        logDebug("max index: $maxIndex")
        logDebug("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoHistory.removeAt(maxIndex)

        // This is reached when the entry just removed was the only one left, which can only be the
        // first wall's baseline, and that wall already shows its original image.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this@Exterior3Activity, "Nothing to undo!!", Toast.LENGTH_SHORT)
                    .show()
            return
        }

        val toBePaintedColor: Pair<Int, PaintColor?>
        // A non-null colour means a paint entry was removed and its own wall needs its previous
        // state back.
        if (removedColor.second != null) {
            // The scan starts at 0 and only counts later indices, so index 0 is the fallback. This
            // still works because every painted wall keeps its baseline, so some entry for it
            // always remains; with [(A,null),(A,red),(A,green)] and green removed, index 1 wins
            // and A is retinted red.
            var maxIndexOfRemovedColor = 0
            undoHistory.forEachIndexed { index, value ->
                if (value.first == removedColor.first && index > maxIndexOfRemovedColor)
                    maxIndexOfRemovedColor = index
            }
            logDebug("max index of removedColor: $maxIndexOfRemovedColor")
            toBePaintedColor = undoHistory[maxIndexOfRemovedColor]
            logDebug("to be painted => image id: ${resources.getResourceName(toBePaintedColor.first)}, color: ${toBePaintedColor.second?.title}")
        } else {
            // The removed entry was a baseline, so the entry below it is dropped as well, and that
            // entry's wall is repainted from its newest remaining entry.
            val removedWall = undoHistory.removeAt(undoHistory.lastIndex).first
            // If the popped paint entry was the only thing below the baseline, nothing is left to
            // repaint from.
            if (undoHistory.isEmpty()) {
                Toast.makeText(this@Exterior3Activity, "Nothing to undo!!", Toast.LENGTH_SHORT)
                        .show()
                return
            }

            // The null fallback reloads the wall's original image if no entry for it remains.
            toBePaintedColor = undoHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }

        val toBePainted = toBePaintedColor.second
        when (toBePaintedColor.first) {
            R.id.ivWall01 -> {
                wallPaints[0] = toBePainted
                toBePainted?.let {
                    // Every branch below follows the same pattern for its own wall: update the
                    // wallPaints slot, then tint or reload that wall's image.
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall01,
                            "Exterior/exterior3/exterior3_1.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall01, "assets://Exterior/exterior3/exterior3_1.png")
            }
            R.id.ivWall02 -> {
                wallPaints[1] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall02,
                            "Exterior/exterior3/exterior3_2.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall02, "assets://Exterior/exterior3/exterior3_2.png")
            }
            R.id.ivWall03 -> {
                wallPaints[2] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall03,
                            "Exterior/exterior3/exterior3_3.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall03, "assets://Exterior/exterior3/exterior3_3.png")
            }
            R.id.ivWall04 -> {
                wallPaints[3] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall04,
                            "Exterior/exterior3/exterior3_4.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall04, "assets://Exterior/exterior3/exterior3_4.png")
            }
            R.id.ivWall05 -> {
                wallPaints[4] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall05,
                            "Exterior/exterior3/exterior3_5.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall05, "assets://Exterior/exterior3/exterior3_5.png")
            }
            R.id.ivWall06 -> {
                wallPaints[5] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall06,
                            "Exterior/exterior3/exterior3_6.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall06, "assets://Exterior/exterior3/exterior3_6.png")
            }
            R.id.ivWall07 -> {
                wallPaints[6] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall07,
                            "Exterior/exterior3/exterior3_7.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall07, "assets://Exterior/exterior3/exterior3_7.png")
            }
            R.id.ivWall08 -> {
                wallPaints[7] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall08,
                            "Exterior/exterior3/exterior3_8.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall08, "assets://Exterior/exterior3/exterior3_8.png")
            }
            R.id.ivWall09 -> {
                wallPaints[8] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall09,
                            "Exterior/exterior3/exterior3_9.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall09, "assets://Exterior/exterior3/exterior3_9.png")
            }
            R.id.ivWall10 -> {
                wallPaints[9] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall10,
                            "Exterior/exterior3/exterior3_10.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall10, "assets://Exterior/exterior3/exterior3_10.png")
            }
            R.id.ivWall11 -> {
                wallPaints[10] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall11,
                            "Exterior/exterior3/exterior3_11.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall11, "assets://Exterior/exterior3/exterior3_11.png")
            }
            R.id.ivWall12 -> {
                wallPaints[11] = toBePainted
                toBePainted?.let {
                    ImageUtil.tintImageFromAsset(
                            this@Exterior3Activity,
                            ivWall12,
                            "Exterior/exterior3/exterior3_12.png",
                            it
                    )
                } ?: ImageUtil.loadImageInto(this@Exterior3Activity, ivWall12, "assets://Exterior/exterior3/exterior3_12.png")
            }
        }
    }

    /**
     * Pushes a (wallId, null) baseline before a wall's first paint, so undoLastColor can bring the
     * original image back later; a null result is only logged.
     */
    private fun recordUndoEntry(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo == null)
            logDebug("Paint info is null")
        else {
            // With an empty history no wall can have a baseline yet, so one is added without
            // searching.
            if (undoHistory.isEmpty()) {
                logDebug("First wall info")
                undoHistory.add(Pair(paintInfo.first, null))
            } else {
                val color = undoHistory.find {
                    it.first == paintInfo.first
                }
                // find returns the first match, so any earlier entry for this wall, baseline or
                // colour, means its baseline already exists.
                if (color == null) {
                    logDebug("not painted yet")
                    undoHistory.add(Pair(paintInfo.first, null))
                }
            }

            // The paint entry always goes after its baseline, keeping each wall's entries in the
            // order they were applied.
            undoHistory.add(paintInfo)
            logDebug("undo color list size: ${undoHistory.size}")
            debugLogUndoHistory()
        }
    }

    /**
     * Logs each history entry as its resource name and colour title, oldest first.
     */
    private fun debugLogUndoHistory() = undoHistory.forEach {
        logDebug("${resources.getResourceName(it.first)}, color: ${it.second?.title}")
    }

    private fun logDebug(msg: String) = LogHelper.log(Exterior3Activity::class.java.simpleName, msg)

    /**
     * Called from ColorGridFragment; the strip's adapter wraps the shared AppController.items
     * list, so redrawing it shows whatever changed in that list.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * An expanded colour sheet takes the first Back press and collapses; only a Back with the
     * sheet closed leaves the screen.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    /**
     * Undo, sheet open and close, and Save are all routed through this one listener by view id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llUndo -> {
                undoLastColor()
            }
            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.llSave -> {
                // Without permission, Save only starts or explains the permission flow and
                // returns; the save itself then happens in onRequestPermissionsResult when the
                // request is granted.
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    val isPermanentDenied = PermissionPrefs.getStoragePermissionFlag(this)
                    if (isPermanentDenied) {
                        // The stored flag marks a permanent denial, so the dialog sends the user
                        // to this app's system settings page instead of asking again.
                        AppUtil.showDialog(
                                this,
                                null,
                                "In order to take picture and paint, you should permit this app.",
                                "Ok",
                                Runnable {
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse(String.format("package:%s", packageName))
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    }
                                    startActivity(intent)
                                },
                                null,
                                null
                        )
                    } else {
                        // The system reports no need for a rationale both before the first request
                        // and after a permanent denial; the permanent case was already caught by
                        // the flag check above.
                        val shouldShowRequestRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        // Both request paths use code 9001, which is the code
                        // onRequestPermissionsResult checks.
                        if (!shouldShowRequestRationale) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                        } else {
                            AppUtil.showDialog(
                                this,
                                null,
                                "In order to take picture and paint, you should permit this app.",
                                "OK",
                                Runnable {
                                    ActivityCompat.requestPermissions(
                                        this@Exterior3Activity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        9001
                                    )
                                },
                                null,
                                null
                            )
                        }
                    }
                    return
                }

                // Saves the parent layout together with the per-wall colours collected in
                // wallPaints.
                ImageUtil.saveDrawingCache(this@Exterior3Activity, rlParent, wallPaints)
            }
        }
    }

    /**
     * Handles only request code 9001 with a non-empty result array; Android delivers an empty
     * array when the request is interrupted, and then nothing happens.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        when {
            // Only the first result is read because exactly one permission is ever requested with
            // this code.
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                // After a denial, no rationale means the user chose never to be asked again, and
                // the stored flag turns the next Save into the settings dialog.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val shouldShowRequestToPermit =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    // Permission is permanently denied when no rationale is to be shown any more
                    PermissionPrefs.setStoragePermissionFlag(
                            this,
                            shouldShowRequestToPermit.not()
                    )
                } else
                    ImageUtil.saveDrawingCache(this@Exterior3Activity, rlParent, wallPaints)
                // A grant saves immediately, so the user does not need to press Save a second
                // time.
                return
            }
        }
    }
}
