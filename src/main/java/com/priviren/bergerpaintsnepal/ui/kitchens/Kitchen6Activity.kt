/*
 * Lets the user paint the left wall, ceiling and right wall of a fixed kitchen picture and save
 * the result. Colors are picked from a bottom sheet: group chips rebuild a pager of color types,
 * and the app-wide AppController item list feeds a strip of chosen colors, one of which becomes
 * the active paint. Touches on the right wall image go to ImageUtil, which tints the surface under
 * the finger. Each result updates wallColors and an undo history that undoLastColor rewinds.
 * Saving first goes through a storage-permission flow that can end in onRequestPermissionsResult.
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
import kotlinx.android.synthetic.main.activity_kitchen_6.*

class Kitchen6Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener, ColorGridFragment.ColorGridCallback {

    // Index into colorGroupList of the highlighted group; it starts at 0 because setupColorViews
    // always selects the first group.
    private var selectedPosition: Int = 0

    // Replaced with the DAO results in setupColorViews; the listeners index into it by adapter
    // position.
    private var colorGroupList = ArrayList<ColorFamily>()
    private var colorItemList = ArrayList<ProductType>()
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    // Active paint; stays null until a chip in the selected-colors strip is tapped, and onTouch
    // ignores taps while it is null.
    private var selectedColor: PaintColor? = null
    // Undo log of (wall view id, color) pairs in the order they were applied. Before a wall's
    // first color, a (wall, null) marker is inserted, so undoing back past the first color
    // restores the plain image.
    private val undoColorHistoryList = ArrayList<Pair<Int, PaintColor?>>()
    // Current color per surface: index 0 is ivLeft, 1 is ivCeiling, 2 is ivRight. This array is
    // what gets passed on when saving.
    private val wallColors = arrayOfNulls<PaintColor>(3)

    // Keeps at most one entry of the shared AppController items flagged for painting, and mirrors
    // that entry into selectedColor.
    private val selectedColorListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val items = (applicationContext as AppController).items
            // Clears the flag on every item first, so a newly tapped chip replaces the earlier
            // choice instead of adding to it.
            for (item in items) {
                item.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedColor = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Moves the highlight from the old group to the tapped one. The pager adapter is then rebuilt,
    // so the tabs show the new group's color types.
    private val colorGroupListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // The old index has to be cleared before selectedPosition is overwritten, or two
            // groups would stay highlighted.
            colorGroupList[selectedPosition].isSelected = false
            selectedPosition = position
            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            val adapter = ColorTypeFragmentPagerAdapter(
                supportFragmentManager,
                colorGroupList[position], colorItemList
            )
            vpColors.adapter = adapter
        }
    }

    private fun logMessage(message: String) {
        val name = Kitchen6Activity::class.java.simpleName
        LogHelper.log(name, message)
    }

    // Stores a tint result in wallColors and logs it for undo. A null pair, or an id other than
    // the three wall views, leaves wallColors as it was.
    private fun setWallColor(paint: Pair<Int, PaintColor?>?) {
        when (paint?.first) {
            R.id.ivLeft -> {
                wallColors[0] = paint.second
            }
            R.id.ivCeiling -> {
                wallColors[1] = paint.second
            }
            R.id.ivRight -> {
                wallColors[2] = paint.second
            }
        }
        // Called after the wallColors update for every pair, including null. addUndoEntry is the
        // one that drops nulls.
        addUndoEntry(paint)
    }

    // Appends to the undo log, first adding the wall's (id, null) marker when the log has no entry
    // for that wall yet. Example: painting the left wall red on an empty log gives [L null, L
    // red]. Painting the ceiling blue then gives [L null, L red, C null, C blue].
    private fun addUndoEntry(paint: Pair<Int, PaintColor?>?) {
        if (paint == null) {
            logMessage("Paint info is null")
            return
        }

        // add the original image
        if (undoColorHistoryList.isNotEmpty()) {
            var found = false
            for (item in undoColorHistoryList) {
                if (item.first == paint.first) {
                    found = true
                    break
                }
            }
            if (!found) {
                logMessage("not painted yet")
                val originalPaintInfo = Pair(paint.first, null as PaintColor?)
                undoColorHistoryList.add(originalPaintInfo)
            }
        } else {
            logMessage("First wall info")
            val originalPaintInfo = Pair(paint.first, null as PaintColor?)
            undoColorHistoryList.add(originalPaintInfo)
        }

        // add current paint state.
        undoColorHistoryList.add(paint)

        // Debug dump of the whole log after every change; getResourceName turns each stored view
        // id into a readable name.
        logMessage("undo color list size: " + undoColorHistoryList.size)
        for (item in undoColorHistoryList) {
            logMessage("${resources.getResourceName(item.first)}, color: ${item.second?.title}")
        }
    }

    // Only ivRight gets a touch listener, and camera and gallery actions are hidden on this
    // screen.
    private fun bindClickListeners() {
        llAddMore.setOnClickListener(this)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Rewinds the newest log entry, then redraws the affected surface from the newest remaining
    // entry for that surface. Redrawing uses ImageUtil directly, not setWallColor, so an undo
    // never adds to the log.
    private fun undoLastColor() {
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val maxIndex = undoColorHistoryList.size - 1
        val removedColor = undoColorHistoryList[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoColorHistoryList.removeAt(maxIndex)

        // If the entry just removed was the last one, nothing is redrawn. In practice that entry
        // is a wall's null marker and the wall already shows its plain image.
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val paintInfo: Pair<Int, PaintColor?>
        // Example: [L null, L red, L blue] with L blue removed. The scan finds the last L entry at
        // index 1, so the left wall is tinted red again.
        if (removedColor.second != null) {
            // Starting at 0 is harmless here, because the wall's null marker is always logged
            // before any colored entry for that wall.
            var undoIndex = 0
            // find the last recorded color.
            var index = 0
            undoColorHistoryList.forEach {
                if (it.first == removedColor.first) {
                    if (index > undoIndex) undoIndex = index
                }
                index++
            }
            logMessage("max index of removedColor: $undoIndex")

            paintInfo = undoColorHistoryList[undoIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(paintInfo.first)}, color: ${paintInfo.second?.title}")

        } else {
            // The removed entry was a wall's null marker, so the entry before it is dropped as
            // well and that entry's wall gets its newest remaining entry. Example: [L null, L red,
            // C null] leaves [L null], and the left wall goes back to its plain image.
            val removedWall = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first
            // now the list may be empty, so check again
            if (undoColorHistoryList.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            // get the wall's newest remaining color.
            paintInfo = undoColorHistoryList.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }

        // A null color reloads the untinted asset. Otherwise the same asset is re-tinted, and
        // wallColors is kept in step either way.
        when (paintInfo.first) {
            R.id.ivLeft -> {
                wallColors[0] = paintInfo.second
                if(paintInfo.second == null)
                    ImageUtil.loadImageInto(this, ivLeft, "assets://" + AssetPaths.kitchen6LeftWall())
                else
                    ImageUtil.tintImageFromAsset(this, ivLeft, AssetPaths.kitchen6LeftWall(), paintInfo.second!!)
            }
            R.id.ivCeiling -> {
                wallColors[1] = paintInfo.second
                if(paintInfo.second == null)
                    ImageUtil.loadImageInto(this, ivCeiling, "assets://" + AssetPaths.kitchen6Ceiling())
                else
                    ImageUtil.tintImageFromAsset(this, ivCeiling, AssetPaths.kitchen6Ceiling(), paintInfo.second!!)
            }
            R.id.ivRight -> {
                wallColors[2] = paintInfo.second
                if(paintInfo.second == null)
                    ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.kitchen6RightWall())
                else
                    ImageUtil.tintImageFromAsset(this, ivRight, AssetPaths.kitchen6RightWall(), paintInfo.second!!)
            }
        }

    }

    // Only ivRight is wired to this listener, so only that branch runs.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val viewId = v?.id
        val paintColor = selectedColor
        when(viewId) {
            R.id.ivRight -> {
                logMessage("on touch")
                if (paintColor == null) {
                    return false
                }
                // first get the tapped position
                val inverse = Matrix()
                ivRight.imageMatrix.invert(inverse)

                val pts = floatArrayOf(event.x, event.y)
                inverse.mapPoints(pts)
                val x = Math.floor(pts[0].toDouble())
                val y = Math.floor(pts[1].toDouble())

                val context = applicationContext
                // Passes all three wall views and the parent layout, and may return null.
                // setWallColor copes with a null result.
                val paint = ImageUtil.tintSurfaceByType(
                    context, 18, x.toInt(), y.toInt(), rlParent, paintColor, ivLeft, ivCeiling, ivRight
                )
                setWallColor(paint)

            }
        }
        // No motion action is checked and the touch is never consumed, so the view does not claim
        // the gesture.
        return false
    }

    override fun onClick(v: View?) {
        // Done collapses the color sheet, and Add More expands it.
        var behavior: BottomSheetBehavior<*>
        when (v?.id) {
            R.id.tvDone -> {
                behavior = BottomSheetBehavior.from(llColors)
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
            R.id.llAddMore -> {
                behavior = BottomSheetBehavior.from(llColors)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
            R.id.llUndo -> {
                undoLastColor()
            }
            R.id.llSave -> {
                val context = this

                // Three routes when storage permission is missing. If a never-ask-again state was
                // recorded earlier, a dialog sends the user to the app's system settings. If no
                // rationale is due, the request is made at once. Otherwise a dialog explains the
                // need before making the request.
                val permissionPrefs = PermissionPrefs
                if (permissionPrefs.hasStoragePermission(context)) {
                    // save
                    ImageUtil.saveDrawingCache(context, rlParent, wallColors)
                } else {
                    // check if asked never ask again
                    if (permissionPrefs.getStoragePermissionFlag(context)) {
                        // go to settings and give storage permission
                        AppUtil.showDialog(
                            context,
                            message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "Ok",
                            positiveAction = object : Runnable {
                                override fun run() {
                                    // Opens this package's details page in system settings as a
                                    // new task, kept out of recents and off the back stack.
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse("package:$packageName")
                                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                    }
                                    startActivity(intent)
                                }
                            })
                    } else {
                        val activity = this

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // Request code 9001 must match the branch in
                            // onRequestPermissionsResult that saves or records the denial.
                            ActivityCompat.requestPermissions(
                                this, arrayOf(
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), 9001
                            )
                        } else {
                            val runnable = Runnable {
                                ActivityCompat.requestPermissions(
                                    this, arrayOf(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ), 9001
                                )
                            }
                            AppUtil.showDialog(
                                context,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "OK",
                                positiveAction = runnable
                            )
                        }
                    }
                }
            }
        }
    }

    // Back first closes an expanded color sheet, and only leaves the screen when the sheet is not
    // expanded.
    override fun onBackPressed() {
        var behavior = BottomSheetBehavior.from(llColors)
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior = BottomSheetBehavior.from(llColors)
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            super.onBackPressed()
        }
    }

    // Sets up the selected-colors strip, the bottom sheet, the group chips and the type pager, in
    // that order. The method stops early and finishes the activity when the database has no groups
    // or no types.
    private fun setupColorViews() {
        rvSelectedColors.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter =
            SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        var behavior = BottomSheetBehavior.from(llColors)
        // The sheet cannot be swiped away entirely, is fully hidden when collapsed (peek 0) and opens expanded.
        behavior.isHideable = false
        behavior.peekHeight = 0
        behavior = BottomSheetBehavior.from(llColors)
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        rvColorCategory.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(
            SpacingItemDecoration(
                resources.getDimensionPixelSize(
                    R.dimen.margin_12
                )
            )
        )
        val dao = ColorGroupDao(this)
        colorGroupList = dao.allColorGroups
        // With no color groups, the user is sent to the catalogue screen. The activity finishes
        // before any group is indexed.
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

        // Matches the initial selectedPosition of 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter
        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        val typeDao = ColorTypeDao(this)
        colorItemList = typeDao.allColorTypes
        // Unlike the empty-group case, this only finishes and does not open the catalogue.
        if (colorItemList.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }


        // The pager starts on the first group, which matches the highlighted chip and the title.
        val adapter = ColorTypeFragmentPagerAdapter(
            supportFragmentManager,
            colorGroupList[0], colorItemList
        )
        vpColors.adapter = adapter
        tlType.setupWithViewPager(vpColors)
    }

    // Handles the 9001 storage request started from the Save branch of onClick.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {

            9001 -> {
                // an interrupted request delivers no results
                if (grantResults.isEmpty()) return
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val activity = this

                    // check if asked never ask again
                    val neverAskAgain =
                        !ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    // Records whether the user chose never ask again. When that was stored as
                    // true, the next Save tap shows the settings dialog instead of requesting
                    // again.
                    PermissionPrefs.setStoragePermissionFlag(this, neverAskAgain)
                } else {
                    // permission granted, save the image
                    ImageUtil.saveDrawingCache(this, rlParent, wallColors)
                }
            }

        }
    }

    // Called by ColorGridFragment when the shared item list changes, so the strip redraws.
    // selectedColorAdapter is already set up before the pager creates any fragment.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    // The main image is drawn once. The three wall views are separate layers that tinting and undo
    // later replace.
    private fun loadWallImages() {
        val context = this
        ImageUtil.loadImageInto(context, ivMainImage, "assets://" + AssetPaths.kitchen6MainImage())
        ImageUtil.loadImageInto(context, ivLeft, "assets://" + AssetPaths.kitchen6LeftWall())
        ImageUtil.loadImageInto(context, ivCeiling, "assets://" + AssetPaths.kitchen6Ceiling())
        ImageUtil.loadImageInto(context, ivRight, "assets://" + AssetPaths.kitchen6RightWall())
    }

    // Wall images are loaded before the color views, and click listeners are bound last.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen_6)

        loadWallImages()
        setupColorViews()
        bindClickListeners()
    }
}
