/*
 * Lets the user recolor the right wall of a living-room picture. A bottom sheet offers color
 * groups and a pager of color types, the strip of picked colors sets the active paint, and
 * touching the wall image tints the touched surface with that paint. Each tint goes into
 * undoHistory with a null baseline per wall, so undo can step back to earlier colors or to the
 * plain asset, while currentPaints mirrors the color now on the wall for saving. Saving runs
 * through a storage-permission flow that remembers, after a denial, whether the system would still
 * show a rationale.
 */
package com.priviren.bergerpaintsnepal.ui.livingroom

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
import kotlinx.android.synthetic.main.activity_living_room_2.*

class LivingRoom2Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
        ColorGridFragment.ColorGridCallback {

    // Index in colorGroups of the highlighted group. It starts at 0 to match setupViews marking
    // the first group selected.
    private var selectedIndex: Int = 0
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private var colorGroups: ArrayList<ColorFamily> = ArrayList()
    private var colorList: ArrayList<ProductType> = ArrayList()
    // Color applied on touch. It stays null until an entry in the picked-color strip is tapped,
    // and while it is null onTouch paints nothing.
    private var selectedPaint: PaintColor? = null
    // Undo log of (view id, color) pairs in paint order. A null color marks a wall's unpainted
    // state, so undoing back to it reloads the original asset.
    private val undoHistory = ArrayList<Pair<Int, PaintColor?>>()
    // One-slot array holding the color now on ivRight, or null when unpainted. recordPaint and
    // undoLastPaint keep it current, and it is passed to saveDrawingCache.
    private val currentPaints = arrayOfNulls<PaintColor>(1)

    // Makes the tapped entry of the shared AppController list the only one flagged
    // selectedForPaint and the active paint. The position indexes the same list the adapter shows.
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            //unselected all colors
            val items = (applicationContext as AppController).items
            for (i in items.indices) {
                items[i].selectedForPaint = false
            }

            //selected the seleted color for painting
            (applicationContext as AppController).items[position].selectedForPaint = true

            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Moves the highlight from the old group to the tapped one, then sets a fresh pager adapter so
    // the fragments show the new group's colors against the same colorList.
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroups[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroups[position].isSelected = true

            tvColorTitle.text = colorGroups[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()
            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[position], colorList)
        }
    }

    // 9001 matches the code passed to requestPermissions in onClick, so only that request is
    // handled. An empty result array, as from a cancelled request, is ignored.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
                } else {
                    // Stores true when the user denied and the system would no longer show a
                    // rationale. onClick then sends the user to app settings instead of asking
                    // again.
                    PermissionPrefs.setStoragePermissionFlag(this, !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
            }
        }
    }

    private fun logDebug(message: String) {
        LogHelper.log(LivingRoom2Activity::class.java.simpleName, message)
    }

    // Updates currentPaints only when the tint landed on ivRight, then logs the step. A null
    // paintInfo changes neither.
    private fun recordPaint(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo != null && paintInfo.first == R.id.ivRight) {
            currentPaints[0] = paintInfo.second
        }

        recordUndoStep(paintInfo)
    }

    // Before the first entry for a view id, inserts (id, null) so undo can return to the unpainted
    // wall. Example: painting ivRight Red then Blue on an empty log gives (ivRight, null),
    // (ivRight, Red), (ivRight, Blue).
    private fun recordUndoStep(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo == null) {
            logDebug("Paint info is null")
            return
        }

        // True only when other ids are already logged but this one is not. An empty log is handled
        // by the next branch instead.
        val containsUnrecordedPaint = undoHistory.isNotEmpty() && undoHistory.none { it.first == paintInfo.first }
        if (containsUnrecordedPaint) {
            logDebug("not painted yet")
            undoHistory.add(Pair(paintInfo.first, null))
        } else if (undoHistory.isEmpty()) {
            logDebug("First wall info")
            undoHistory.add(Pair(paintInfo.first, null))
        }
        undoHistory.add(paintInfo)

        logDebug("undo color list size: " + undoHistory.size)
        for (entry in undoHistory)
            logDebug(resources.getResourceName(entry.first) + ", color: " + entry.second?.title)
    }

    // Drops the newest entry and reapplies the one that should now show. Continuing the Red/Blue
    // example, one undo removes Blue and finds (ivRight, Red) at index 1. A second removes Red and
    // lands on (ivRight, null), reloading the plain wall. A third removes the baseline and reports
    // nothing to undo.
    private fun undoLastPaint() {
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        val maxIndex = undoHistory.size - 1
        val maxElementInfo = undoHistory[maxIndex]

        logDebug("max index: $maxIndex")
        logDebug("removed => image id: " + resources.getResourceName(maxElementInfo.first) + ", color: " + maxElementInfo.second?.title)
        undoHistory.removeAt(maxIndex)

        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        var previousPaintInfo: Pair<Int, PaintColor?>
        if (maxElementInfo.second != null) {
            // Defaults to 0, so if no remaining entry shares the removed id, the first entry is
            // used.
            var indexOfSameImageId = 0

            //From undo history, find index with last element containing same ImageId of removed element
            var index = 0
            for (entry in undoHistory) {
                // Keeps the highest matching index. A match at index 0 is covered by the default
                // value.
                if (entry.first == maxElementInfo.first && index > indexOfSameImageId) {
                    indexOfSameImageId = index
                }
                index++
            }
            logDebug("max index of removedColor: $indexOfSameImageId")
            previousPaintInfo = undoHistory[indexOfSameImageId]

            logDebug("to be painted => image id: " + resources.getResourceName(previousPaintInfo.first) + ", color: " + previousPaintInfo.second?.title)
        } else {
            // The removed entry was a baseline, so the entry below it is dropped too and the new
            // last entry is applied.
            undoHistory.removeAt(undoHistory.size - 1)
            if (undoHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            previousPaintInfo = undoHistory[undoHistory.size - 1]
        }

        // Only ivRight is redrawn here. Entries for any other id change nothing on screen.
        if (previousPaintInfo.first == R.id.ivRight) {
            currentPaints[0] = previousPaintInfo.second
            val imageView = findViewById<ImageView>(R.id.ivRight)
            // A null color is the baseline, so the untinted asset is reloaded rather than tinted.
            if (previousPaintInfo.second == null) {
                ImageUtil.loadImageInto(this, imageView, "assets://" + AssetPaths.ASSET_IMAGE_WALL_RIGHT)
            } else {
                ImageUtil.tintImageFromAsset(this, imageView, AssetPaths.ASSET_IMAGE_WALL_RIGHT, previousPaintInfo.second!!)
            }
        }
    }

    // Clears the app-wide picked-color list so each visit starts with an empty strip, then binds
    // the adapters. It finishes the activity when no color groups or color types are stored, and
    // the early returns keep colorGroups[0] from being read on an empty list.
    private fun setupViews() {
        //setup selected color recyclerview
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        //setup categories recyclerview
        BottomSheetBehavior.from(llColors).setPeekHeight(0)
        // Peek height 0 hides the sheet fully when collapsed. The sheet opens expanded so a color
        // can be picked first.
        BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))
        colorGroups = ColorGroupDao(this).allColorGroups
        if (colorGroups.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            // Only the missing-groups case opens the catalogue. An empty colorList just finishes.
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }
        // Matches the initial selectedIndex of 0.
        colorGroups[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroups[0].title!!.toUpperCase()

        colorList = ColorTypeDao(this).allColorTypes
        if (colorList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorList)
        // Ties each tab to a pager page so the tabs follow the adapter's pages.
        tlType.setupWithViewPager(vpColors)
    }

    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this)
        // Camera and gallery options are hidden, so painting happens only through touches on
        // ivRight.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Called from ColorGridFragment. It refreshes the strip so it reflects the current
    // AppController items.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    // The first back press collapses an expanded color sheet. Only a press with the sheet not
    // expanded leaves the screen.
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).getState() == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
        else
            super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvDone -> BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            R.id.llAddMore -> BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)
            R.id.llUndo -> undoLastPaint()
            R.id.llSave -> {
                // With permission granted, the picture is saved at once. Otherwise the app asks,
                // behind a rationale dialog when the system wants one, unless the earlier denial
                // flag is set; in that case the dialog opens this app's settings page.
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppUtil.showDialog(this,
                                    message = "In order to take picture and paint, you should permit this app.",
                                    positiveText = "OK", positiveAction = Runnable {
                                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                            })
                        } else {
                            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                        }
                    } else {
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "Ok", positiveAction = Runnable {
                            val intent = Intent()
                                    .setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .setData(Uri.parse("package:$packageName"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        })
                    }
                } else {
                    ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
                }
            }
        }
    }

    // Maps the touch from view coordinates into the drawable's pixel grid by inverting the
    // ImageView's image matrix. For example, if the matrix scales by 2 with no offset, a touch at
    // (200, 100) becomes pixel (100, 50). Flooring picks the pixel that contains a fractional
    // point.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {
            R.id.ivRight -> {
                logDebug("on touch")
                if (selectedPaint == null)
                    return false

                val invertMatrix = Matrix()
                findViewById<ImageView>(R.id.ivRight).imageMatrix.invert(invertMatrix)

                val touchPoint = floatArrayOf(event.x, event.y)
                invertMatrix.mapPoints(touchPoint)
                val x = Math.floor(touchPoint[0].toDouble()).toInt()
                val y = Math.floor(touchPoint[1].toDouble()).toInt()
                // The result may be null and goes straight to recordPaint, which ignores null for
                // both currentPaints and the undo log.
                val paintInfo = ImageUtil.tintSurfaceByType(applicationContext, 4, x, y, rlParent, selectedPaint!!, findViewById(R.id.ivRight))
                recordPaint(paintInfo)
            }
        }
        // Returns false so the event is not consumed and the view's own touch handling still runs.
        return false
    }

    // The wall images load before setupViews, which may finish the activity. setupClickListeners
    // runs after it because the click and touch paths rely on the adapters and data that
    // setupViews creates.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_living_room_2)
        //load wall images
        ImageUtil.loadImageInto(this, findViewById(R.id.ivMainImage), "assets://" + AssetPaths.ASSET_IMAGE_WALL_MAIN)
        ImageUtil.loadImageInto(this, findViewById(R.id.ivRight), "assets://" + AssetPaths.ASSET_IMAGE_WALL_RIGHT)
        setupViews()
        setupClickListeners()
    }

}
