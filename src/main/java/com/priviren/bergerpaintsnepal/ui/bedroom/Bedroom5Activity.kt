/*
 * Lets the user preview paint colors on a bedroom picture built from a main image with four wall
 * overlays stacked in the rlParent layout. Colors are picked in a bottom sheet, where a row of
 * color groups drives a tabbed pager of color types, and the picked colors collect in the shared
 * AppController.items list. Touching the ivRight overlay maps the touch into image pixels and asks
 * ImageUtil.tintSurfaceByType to paint a wall. The wall it reports is stored in the four-slot
 * selectedPaints array and in undoHistory, which undo later replays to repaint or restore a wall.
 * Save needs storage permission, then hands the layout and selectedPaints to
 * ImageUtil.saveDrawingCache.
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
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.ColorGroupAdapter
import com.priviren.bergerpaintsnepal.adapter.ColorTypeFragmentPagerAdapter
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.SelectedColorAdapter
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.category.ColorGridFragment
import com.priviren.bergerpaintsnepal.customviews.CustomBoldTextView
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

class Bedroom5Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
        ColorGridFragment.ColorGridCallback {

    /**
     * Adapter over the shared AppController.items list, created in setupViews; every other use of
     * it must come after that call.
     */
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    /**
     * Color applied on the next touch; it stays null until a chip in the selected-colors row is
     * tapped, and touches do nothing while it is null.
     */
    private var selectedPaint: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Position of the highlighted color group; it starts at 0 to match the group that setupViews
     * marks selected.
     */
    private var selectedIndex: Int = 0
    private var colorGroupList = arrayListOf<ColorFamily>()
    private var colorItemList = arrayListOf<ProductType>()
    /**
     * Paint steps in order, as a wall view id and its color; a null color stands for that wall's
     * unpainted image.
     */
    private val undoHistory = ArrayList<Pair<Int, PaintColor?>>()
    /**
     * Current color per wall, indexed 0 = ivLeft, 1 = ivMidLeft, 2 = ivMidRight, 3 = ivRight; a
     * null slot means the wall is unpainted.
     */
    private val selectedPaints = arrayOfNulls<PaintColor?>(4)

    /**
     * Keeps exactly one item in AppController.items flagged selectedForPaint and makes it the
     * active paint for touches.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            (applicationContext as AppController).items.forEach {
                it.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Moves the highlight from the previous group to the tapped one, then gives the pager a new
     * adapter so its tabs show that group's color types.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroupList[position].isSelected = true
            val title = colorGroupList[position].title
            // The !! throws if the group has no title.
            findViewById<CustomBoldTextView>(R.id.tvColorTitle).text = title!!.toUpperCase()

            colorGroupAdapter.notifyDataSetChanged()
            val fm = supportFragmentManager
            val adapter = ColorTypeFragmentPagerAdapter(fm, colorGroupList[position], colorItemList)
            val viewPager = findViewById<ViewPager>(R.id.vpColors)
            viewPager.adapter = adapter
        }

    }

    /**
     * Writes the wall's color into its selectedPaints slot, then logs the step for undo. A null
     * wall leaves every slot unchanged. An id that matches no wall fills no slot but is still
     * pushed to history.
     */
    private fun recordWallPaint(wall: Pair<Int, PaintColor?>?) {
        wall?.let {
            when (it.first) {
                R.id.ivLeft -> selectedPaints[0] = it.second
                R.id.ivMidLeft -> selectedPaints[1] = it.second
                R.id.ivMidRight -> selectedPaints[2] = it.second
                R.id.ivRight -> selectedPaints[3] = it.second
            }
        }
        pushUndoHistory(wall)
    }


    private fun logMessage(message: String) {
        LogHelper.log(Bedroom5Activity::class.java.simpleName, message)
    }

    // The first paint of a wall is preceded by a null entry, so undo can bring back the unpainted image.
    private fun pushUndoHistory(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo == null) {
            logMessage("Paint info is null")
            return
        }
        // Example: with history [(ivLeft,null),(ivLeft,red)], painting ivRight blue adds
        // (ivRight,null) and then (ivRight,blue). Painting ivLeft again adds only the new pair,
        // because ivLeft already has its null entry.
        val isBeforePainted = undoHistory.isEmpty().not()
        if (isBeforePainted) {
            val isSameImageBeforeColored = undoHistory.any { it.first == paintInfo.first }
            if (isSameImageBeforeColored.not()) {
                logMessage("not painted yet")
                undoHistory.add(Pair(paintInfo.first, null))
            }
        } else {
            logMessage("First wall info")
            undoHistory.add(Pair(paintInfo.first, null))
        }

        undoHistory.add(paintInfo)

        logMessage("undo color list size: ${undoHistory.size}")

        undoHistory.forEach { entry ->
            logMessage("${resources.getResourceName(entry.first)}, color: ${entry.second?.title}")
        }
    }

    /**
     * ivRight is the only wall given a touch listener, and the camera and gallery buttons are
     * hidden on this screen.
     */
    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.llAddMore).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llCamera).hide()
        findViewById<LinearLayout>(R.id.llGallery).hide()
        findViewById<LinearLayout>(R.id.llUndo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSave).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivRight).setOnTouchListener(this)
        findViewById<CustomBoldTextView>(R.id.tvDone).setOnClickListener(this)
    }

    /**
     * Example for a colored step: history [(L,null),(L,red),(L,blue)]. Undo drops (L,blue), finds
     * the last remaining L entry, (L,red), and tints L red. A second undo drops (L,red) and
     * reaches (L,null), so the plain image is reloaded and slot 0 is cleared. A third undo empties
     * the list and only shows the toast.
     */
    private fun undoLastPaint() {
        if (undoHistory.isEmpty()) {      // nothing to undo
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val maxIndex = undoHistory.size - 1
        val removedColor = undoHistory[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoHistory.removeAt(maxIndex)

        // The toast also fires when the removed step was the last one, so that wall's image and
        // slot keep their current state.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val toBePainted: Pair<Int, PaintColor?>

        // The search starts from index 0, so when no remaining entry matches the removed wall, the
        // first entry in the history is repainted.
        if (removedColor.second != null) {
            var maxIndexRemoved = 0
            undoHistory.forEachIndexed { index, entry ->
                if (entry.first == removedColor.first && index > maxIndexRemoved) {
                    maxIndexRemoved = index
                }
            }
            logMessage("max index of removedColor: $maxIndexRemoved")

            toBePainted = undoHistory[maxIndexRemoved]
            logMessage("to be painted => image id: ${resources.getResourceName(toBePainted.first)}, color: ${toBePainted.second?.title}")
        } else {
            // For a step with no color, the step before it is dropped too. The wall of that
            // dropped step goes back to its latest remaining entry, or to the unpainted image if
            // none is left.
            val removedWall = undoHistory.removeAt(undoHistory.size - 1).first
            if (undoHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            toBePainted = undoHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }


        // Each branch updates the wall's selectedPaints slot and redraws that overlay. A null
        // color reloads the plain asset, and any other color tints the asset with it.
        when (toBePainted.first) {
            R.id.ivLeft -> {
                if (toBePainted.second == null) {
                    selectedPaints[0] = null
                    ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivLeft),
                            "assets://${AssetPaths.getLeftImagePath()}")
                    return
                }
                selectedPaints[0] = toBePainted.second
                ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivLeft), AssetPaths.getLeftImagePath(),
                        toBePainted.second!!)
            }

            R.id.ivMidLeft -> {
                if (toBePainted.second == null) {
                    selectedPaints[1] = null
                    ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivMidLeft),
                            "assets://${AssetPaths.getMidLeftImagePath()}")
                    return
                }
                selectedPaints[1] = toBePainted.second
                ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivMidLeft),
                        AssetPaths.getMidLeftImagePath(), toBePainted.second!!)
            }

            R.id.ivMidRight -> {
                if (toBePainted.second == null) {
                    selectedPaints[2] = null
                    ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivMidRight),
                            "assets://${AssetPaths.getMidRightImagePath()}")
                    return
                }
                selectedPaints[2] = toBePainted.second
                ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivMidRight),
                        AssetPaths.getMidRightImagePath(), toBePainted.second!!)
            }

            R.id.ivRight -> {
                if (toBePainted.second == null) {
                    selectedPaints[3] = null
                    ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivRight),
                            "assets://${AssetPaths.getRightImagePath()}")
                    return
                }
                selectedPaints[3] = toBePainted.second
                ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivRight),
                        AssetPaths.getRightImagePath(), toBePainted.second!!)
            }
        }
    }

    private fun setupViews() {
        findViewById<RecyclerView>(R.id.rvSelectedColors).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        findViewById<RecyclerView>(R.id.rvSelectedColors).adapter = selectedColorAdapter

        // A peek height of 0 hides the color sheet completely when collapsed. It opens expanded so
        // colors can be picked first.
        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).peekHeight = 0
        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED

        findViewById<RecyclerView>(R.id.rvColorCategory).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvColorCategory).addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        colorGroupList = ColorGroupDao(this).getAllColorGroups()
        // With no downloaded color groups, the user is sent to the color catalogue and this screen
        // closes.
        if (colorGroupList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT)
                    .show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        findViewById<RecyclerView>(R.id.rvColorCategory).adapter = colorGroupAdapter

        findViewById<CustomBoldTextView>(R.id.tvColorTitle).text = colorGroupList[0].title!!.toUpperCase()

        colorItemList = ColorTypeDao(this).getAllColorTypes()
        // With no color types, the screen only closes, without opening the catalogue.
        if (colorItemList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT)
                    .show()
            finish()
            return
        }
        val fm = supportFragmentManager
        val adapter = ColorTypeFragmentPagerAdapter(fm, colorGroupList[0], colorItemList)
        findViewById<ViewPager>(R.id.vpColors).adapter = adapter

        findViewById<TabLayout>(R.id.tlType).setupWithViewPager(findViewById<ViewPager>(R.id.vpColors))
    }

    /**
     * Called from the color grid when the picked colors change; it refreshes the selected-colors
     * row.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Back first collapses an expanded color sheet, and only leaves the screen when the sheet is
     * not expanded.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvDone -> {
                BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.llAddMore -> {
                BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.llSave -> {
                // Without permission, the stored flag chooses the path. While it is unset, the
                // system request is shown, first behind a rationale dialog when Android asks for
                // one. Once set, the dialog opens this app's system settings page instead.
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    val flag = PermissionPrefs.getStoragePermissionFlag(this)

                    if (!flag) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                                    positiveText = "OK", positiveAction = Runnable {
                                ActivityCompat.requestPermissions(this,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        9001)
                            })
                            return
                        }

                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001)
                        return
                    }

                    AppUtil.showDialog(this, message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "Ok", positiveAction = Runnable {
                        val settingsIntent = Intent()
                        settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        settingsIntent.data = Uri.parse("package:$packageName")
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(settingsIntent)
                    })
                } else {
                    // saveDrawingCache gets the whole layout plus the per-wall colors.
                    ImageUtil.saveDrawingCache(this, findViewById<RelativeLayout>(R.id.rlParent), selectedPaints)
                }
            }
            R.id.llUndo -> {
                undoLastPaint()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bedroom_5)

        // The main image and all four overlays start as plain assets, which matches the null slots
        // in selectedPaints and the empty undo history.
        ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivMainImage), "assets://${AssetPaths.getMainImagePath()}")
        ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivLeft), "assets://${AssetPaths.getLeftImagePath()}")
        ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivMidLeft), "assets://${AssetPaths.getMidLeftImagePath()}")
        ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivMidRight), "assets://${AssetPaths.getMidRightImagePath()}")
        ImageUtil.loadImageInto(this, findViewById<ImageView>(R.id.ivRight), "assets://${AssetPaths.getRightImagePath()}")

        setupViews()
        setupClickListeners()
    }

    /**
     * 9001 is the request code passed to requestPermissions in onClick, so only that request is
     * handled. A grant saves straight away.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // After a denial, the flag is stored as the inverse of
                    // shouldShowRequestPermissionRationale. When set, the next save goes to the
                    // settings page.
                    PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
                } else {
                    ImageUtil.saveDrawingCache(this, findViewById<RelativeLayout>(R.id.rlParent), selectedPaints)
                }
            }
        }
    }

    /**
     * Returning false leaves the event unconsumed, so the view's own touch handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (view?.id) {
            R.id.ivRight -> {
                logMessage("on touch")
                selectedPaint?.let {
                    // map the touch point into the image's own pixel coordinates
                    val inverse = Matrix()
                    // Inverting imageMatrix maps view coordinates to drawable pixels. Example:
                    // with a matrix that only scales by 2, a touch at (100, 50) maps to (50, 25)
                    // before flooring.
                    findViewById<ImageView>(R.id.ivRight).imageMatrix.invert(inverse)
                    val touchPoint = floatArrayOf(event.x, event.y)
                    inverse.mapPoints(touchPoint)
                    val x = Math.floor(touchPoint[0].toDouble()).toInt()
                    val y = Math.floor(touchPoint[1].toDouble()).toInt()
                    // The call receives the touch point, the layout and all four overlays. The
                    // wall and color it returns are recorded in selectedPaints and undoHistory
                    // through recordWallPaint.
                    recordWallPaint(ImageUtil.tintSurfaceByType(applicationContext, 11, x, y,
                            findViewById(R.id.rlParent),
                            selectedPaint!!,
                            findViewById<ImageView>(R.id.ivLeft),
                            findViewById(R.id.ivMidLeft),
                            findViewById(R.id.ivMidRight),
                            findViewById(R.id.ivRight)
                    ))
                }
            }
        }
        return false
    }
}
