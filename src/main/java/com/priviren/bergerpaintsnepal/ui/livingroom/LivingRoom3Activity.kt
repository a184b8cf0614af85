/*
 * Lets the user pick paint colours from downloaded colour families and apply them to the right
 * wall of a fixed living-room picture by tapping it, with undo and saving of the result.
 * setupViews loads colour groups and product types through the DAOs into a bottom sheet, and the
 * colour grid fragments report changes back through onColorSelectionChanged. The strip of chosen
 * colours is backed by the shared AppController items list; tapping a chip there sets
 * selectedPaint. A touch on ivRight is mapped into image pixels and passed to
 * ImageUtil.tintSurfaceByType, whose result goes into the undo history and currentPaints. Undo
 * replays that history, and save asks for storage permission before capturing rlParent together
 * with currentPaints.
 */
package com.priviren.bergerpaintsnepal.ui.livingroom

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
import kotlinx.android.synthetic.main.activity_living_room_3.*

class LivingRoom3Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    // Paint used on the next tap of the right wall; it stays null until a chip in the selected
    // strip is tapped, and while it is null touches on the wall do nothing.
    private var selectedPaint: PaintColor? = null

    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    // Replaced as a whole in setupViews by the DAO result; colorGroupIndex points into this list.
    private var colorGroupList: ArrayList<ColorFamily> = ArrayList()
    private var colorTypeList: ArrayList<ProductType> = ArrayList()
    // Index of the highlighted colour group; it starts at 0 because setupViews flags the first
    // group as selected.
    private var colorGroupIndex: Int = 0

    // Clears selectedForPaint on every item in the shared AppController list, then flags only the
    // tapped one and keeps it as selectedPaint, so exactly one chip shows as active.
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            for (paintColor: PaintColor in (applicationContext as AppController).items) {
                paintColor.selectedForPaint = false
            }
            (applicationContext as AppController).items.get(position).selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Moves the selection flag from the old group to the tapped one, updates the title and builds
    // a new pager adapter so each product-type page shows colours of the new family.
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[colorGroupIndex].isSelected = false
            colorGroupIndex = position
            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[position], colorTypeList)
        }
    }


    // Paint history as (view id, paint) pairs in the order applied. A pair with a null paint is
    // the wall's unpainted baseline; it is added before the first real record for that view so
    // undo can get back to the plain image.
    private val undoColorHistoryList = ArrayList<Pair<Int, PaintColor?>>()
    // Slot 0 holds the paint currently on the right wall; the whole array is handed to
    // saveDrawingCache.
    private val currentPaints = arrayOfNulls<PaintColor>(1)

    // Only results for ivRight update currentPaints, but results for any view id are recorded in
    // the history.
    private fun onPaintSelected(colorRecord: Pair<Int, PaintColor?>?) {

        if (colorRecord?.first == R.id.ivRight) {
            currentPaints[0] = colorRecord?.second
        }
        recordUndoEntry(colorRecord)
    }

    private fun logMessage(message: String) {
        LogHelper.log(LivingRoom3Activity::class.java.simpleName, message)
    }

    // Example: a first tap with red on ivRight leaves [(ivRight,null),(ivRight,red)]; a later tap
    // with blue appends only (ivRight,blue), because an entry for ivRight already exists.
    private fun recordUndoEntry(colorRecord: Pair<Int, PaintColor?>?) {

        if (colorRecord == null) {
            logMessage("Paint info is null")
            return
        }

        // Both branches add the null baseline whenever no entry for this view id exists yet.
        if (undoColorHistoryList.isNotEmpty()) {
            if (undoColorHistoryList.none { it.first == colorRecord.first }) {
                logMessage("not painted yet")
                undoColorHistoryList.add(Pair(colorRecord.first, null))
            }
        } else {
            logMessage("First wall info")
            undoColorHistoryList.add(Pair(colorRecord.first, null))
        }

        undoColorHistoryList.add(colorRecord)

        logMessage("undo color list size: ${undoColorHistoryList.size}")
        // Logs the whole history after each new record.
        for (i in undoColorHistoryList) {
            logMessage("${resources.getResourceName(i.first)}, color: ${i.second?.title}")
        }
    }


    // Camera and gallery entries are hidden on this screen; ivRight is the only view given the
    // touch listener, so it is the only wall that can be painted.
    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Pops the last record, then picks the state to show. If the popped record had a paint, the
    // newest remaining record for the same view is shown. If it was a baseline, one more record is
    // popped and the new last one is shown. Example: [(R,null),(R,red),(R,blue)]: undo pops blue
    // and shows red; undo pops red and reloads the plain wall; undo pops the baseline, leaves the
    // list empty and shows the toast.
    private fun undoLastColor() {
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val removedColorIndex = undoColorHistoryList.size - 1
        val removedColor = undoColorHistoryList[removedColorIndex]
        logMessage("max index: $removedColorIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoColorHistoryList.removeAt(removedColorIndex)
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        val maxIndex: Int
        val previousColorInfo = if (removedColor.second != null) {
            // Takes the highest index whose view id matches the popped record; if none is left, ?:
            // 0 falls back to the first entry.
            maxIndex = undoColorHistoryList.mapIndexedNotNull { index, item ->
                if (item.first == removedColor.first)
                    index
                else
                    null
            }.max() ?: 0
            logMessage("max index of removedColor: $maxIndex")
            // apply returns the pair itself, so this record becomes previousColorInfo.
            undoColorHistoryList[maxIndex].apply {
                logMessage("to be painted => image id: ${resources.getResourceName(this.first)}, color: ${this.second?.title}")
            }
        } else {
            undoColorHistoryList.removeAt(undoColorHistoryList.size - 1)
            if (undoColorHistoryList.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            undoColorHistoryList[undoColorHistoryList.size - 1]
        }

        // Only ivRight is handled; a record for any other id changes no image.
        when (previousColorInfo.first) {
            R.id.ivRight -> {
                val color = previousColorInfo.second
                currentPaints[0] = color
                // A paint re-tints the wall asset, while a null paint reloads the untinted asset,
                // which is the wall's starting look.
                color?.let {
                    ImageUtil.tintImageFromAsset(this, ivRight, AssetPaths.livingRoom3RightWall(), it)
                } ?: ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.livingRoom3RightWall())
            }
        }
    }

    // Clears the shared items list so each visit starts with an empty selected strip. With no
    // colour groups it opens the catalogue and finishes; with groups but no product types it only
    // finishes.
    private fun setupViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this@LivingRoom3Activity, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter =
                SelectedColorAdapter(this@LivingRoom3Activity, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        val sheetBehavior = BottomSheetBehavior.from(llColors)
        // A peek height of 0 hides the collapsed sheet entirely; the sheet is then opened expanded
        // so the palette is shown at once.
        sheetBehavior.peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this@LivingRoom3Activity, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        colorGroupList = ColorGroupDao(this@LivingRoom3Activity).allColorGroups
        if (colorGroupList.isEmpty()) {
            Toast.makeText(
                    this@LivingRoom3Activity,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT
            ).show()

            startActivity(Intent(this@LivingRoom3Activity, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        // The first group is flagged so the highlight agrees with colorGroupIndex being 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this@LivingRoom3Activity, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter
        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        colorTypeList = ColorTypeDao(this@LivingRoom3Activity).allColorTypes
        if (colorTypeList.isNotEmpty()) {
            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[0], colorTypeList)
            // The tabs follow the pager, one tab per product type.
            tlType.setupWithViewPager(vpColors)
        } else {
            Toast.makeText(
                    this@LivingRoom3Activity,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    // Redraws the selected strip, which reads the shared AppController list that the colour grid
    // fragments change.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    // Back first collapses an open sheet; the normal back action runs only when the sheet is not
    // expanded.
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }

            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }

            R.id.llUndo -> {
                undoLastColor()
            }

            // Without storage permission this branch asks for it and returns, so the save happens
            // later from onRequestPermissionsResult or on a later tap.
            R.id.llSave -> {
                if (!PermissionPrefs.hasStoragePermission(this)) {

                    val onPositiveClicked: Runnable
                    val positiveButtonTitle: String

                    // The flag is stored in onRequestPermissionsResult when a denial came with no
                    // rationale to show; the system prompt can no longer be shown then, so the
                    // positive button opens this app's details page in Settings.
                    if (PermissionPrefs.getStoragePermissionFlag(this)) {
                        positiveButtonTitle = "Ok"
                        onPositiveClicked = Runnable {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }

                    } else {
                        // When no rationale is needed, such as on a first request, the permission
                        // is asked for right away without the dialog.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                        this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                        ) {
                            ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001
                            )
                            return
                        }
                        // A rationale is needed here, so the dialog explains first and its button
                        // repeats the request.
                        positiveButtonTitle = "OK"
                        onPositiveClicked = Runnable {
                            ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001
                            )
                        }
                    }

                    AppUtil.showDialog(
                            this@LivingRoom3Activity,
                            null,
                            "In order to take picture and paint, you should permit this app.",
                            positiveButtonTitle, onPositiveClicked,
                            null, null
                    )
                    return
                }
                // Captures rlParent as drawn together with the paint held for the right wall.
                ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
            }
        }
    }

    // The layout must be set before the synthetic view properties are read. Both images are loaded
    // first, so the wall shows its plain asset before any tint is applied.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_living_room_3)
        ImageUtil.loadImageInto(this, ivMainImage, "assets://" + AssetPaths.livingRoom3MainImage())
        ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.livingRoom3RightWall())
        setupViews()
        setupClickListeners()
    }

    // 9001 is the same request code used when saving. On denial the flag is set to the inverse of
    // the rationale result, so a later save goes to Settings when asking again would not be shown.
    // On grant, the save that started the request is done.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 9001 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
            } else {
                ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
            }
        }
    }

    // Maps the touch from view coordinates into the drawable's pixel space by inverting the image
    // matrix. Example: with the image scaled 2x and no offset, a touch at (100,50) maps to
    // (50,25); floor then gives whole pixel indexes.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {

        when (view?.id) {
            R.id.ivRight -> {
                logMessage("on touch")
                selectedPaint?.let {
                    // map the touch point into the image's own pixel coordinates
                    val invert = Matrix()

                    ivRight.imageMatrix.invert(invert)
                    val tapPoint = floatArrayOf(event.x, event.y)
                    invert.mapPoints(tapPoint)
                    val x = Math.floor(tapPoint[0].toDouble()).toInt()
                    val y = Math.floor(tapPoint[1].toDouble()).toInt()

                    // The returned pair, or null, goes into the history through onPaintSelected.
                    onPaintSelected(
                            ImageUtil.tintSurfaceByType(
                                    applicationContext,
                                    5,
                                    x,
                                    y,
                                    rlParent,
                                    it,
                                    ivRight
                            )
                    )
                }
            }
        }
        // Not consuming the event means the view gets no further move or up events for this
        // gesture after the down event, so each touch tints once.
        return false
    }
}
