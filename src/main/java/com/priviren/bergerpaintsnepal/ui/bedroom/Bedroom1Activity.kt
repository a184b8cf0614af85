/*
 * Shows a bedroom picture made of a base image and three separately loaded wall layers. The user
 * picks paints from a bottom sheet of color groups and types, then touches the right-wall image to
 * tint a wall. Each touch goes through ImageUtil.tintSurfaceByType. The wall id and paint it
 * returns are written into wallPaints and appended to undoColorHistory, and undoLastPaint walks
 * that history back, reloading or retinting the affected layer. wallPaints is what gets passed to
 * the saved drawing cache once storage permission is held. The chosen colors live in the shared
 * AppController.items list, which is cleared on each setup.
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

class Bedroom1Activity: AppCompatActivity(), View.OnClickListener, View.OnTouchListener, ColorGridFragment.ColorGridCallback {

    /**
     * Makes the tapped strip entry the one active paint. Every shared item is unflagged, then the
     * item at position is flagged, and that same object becomes selectedPaint for later touches.
     * For example, tapping position 2 of a three-color strip leaves only items[2].selectedForPaint
     * true.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            val application = applicationContext as AppController
            for (item in application.items) {
                item.selectedForPaint = false
            }
            application.items[position].selectedForPaint = true
            selectedPaint = (this@Bedroom1Activity.application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }

    }
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    /**
     * Stays null until a strip entry is tapped, and onTouch does nothing while it is null.
     */
    private var selectedPaint: PaintColor? = null

    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Index into colorGroupList of the highlighted group; it starts at 0 to match setupViews,
     * which marks group 0 selected.
     */
    private var selectedIndex = 0
    private var colorGroupList: ArrayList<ColorFamily> = arrayListOf()
    private var colorList: ArrayList<ProductType> = arrayListOf()
    /**
     * Moves the highlight from the previous group to the tapped one so only one group is flagged.
     * It then shows the group's title upper-cased and replaces the pager adapter so the tabs show
     * that group against colorList. title!! throws if the group has no title.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroupList[selectedIndex].isSelected = true

            findViewById<CustomBoldTextView>(R.id.tvColorTitle).text = colorGroupList[position].title!!.toUpperCase()

            colorGroupAdapter.notifyDataSetChanged()

            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(
                supportFragmentManager,
                colorGroupList[position],
                colorList
            )
            findViewById<ViewPager>(R.id.vpColors).adapter = colorTypeFragmentPagerAdapter
        }

    }
    /**
     * Ordered log of (wall view id, paint) pairs, newest last; a null paint marks a wall's
     * unpainted state.
     */
    private val undoColorHistory = arrayListOf<Pair<Int, PaintColor?>>()
    /**
     * Slot 0 is the left wall, 1 the ceiling and 2 the right wall; null means unpainted.
     */
    private val wallPaints = Array<PaintColor?>(3) {
        null
    }

    /**
     * A null pair leaves wallPaints unchanged and only reaches the log in addToUndoHistory. An id
     * other than the three walls is not stored in wallPaints but is still recorded in the history.
     */
    private fun applyWallPaint(wallInformation: Pair<Int, PaintColor?>?) {
        wallInformation?.let {
            when (wallInformation.first) {
                R.id.ivLeft -> wallPaints[0] = wallInformation.second
                R.id.ivCeiling -> wallPaints[1] = wallInformation.second
                R.id.ivRight -> wallPaints[2] = wallInformation.second
            }
        }
        addToUndoHistory(wallInformation)
    }

    /**
     * Before a wall's first paint is logged, a (wall, null) baseline is inserted so undo can
     * return that wall to its bare asset. Painting left red, then ceiling green, gives
     * [(L,null),(L,red),(C,null),(C,green)]; painting left blue afterwards adds only (L,blue).
     */
    private fun addToUndoHistory(wallInfo: Pair<Int, PaintColor?>?) {
        if (wallInfo == null) {
            logMessage("Paint info is null")
        } else {
            if (undoColorHistory.isNotEmpty()) {
                if (undoColorHistory.find { it.first == wallInfo.first } == null) {
                    logMessage("not painted yet")
                    undoColorHistory.add(Pair(wallInfo.first, null))
                }
            } else {
                logMessage("First wall info")
                undoColorHistory.add(Pair(wallInfo.first, null))
            }
            undoColorHistory.add(wallInfo)
        }
    }


    //<editor-fold desc="Overrides">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bedroom_1)

        // The base picture and the three wall layers all come from bundled assets, untinted.
        ImageUtil.loadImageInto(this, findViewById(R.id.ivMainImage), "assets://${AssetPaths.bedroomMainImage}")

        ImageUtil.loadImageInto(this, findViewById(R.id.ivLeft), "assets://${AssetPaths.bedroomLeftWall}")
        ImageUtil.loadImageInto(this, findViewById(R.id.ivCeiling), "assets://${AssetPaths.bedroomCeiling}")
        ImageUtil.loadImageInto(this, findViewById(R.id.ivRight), "assets://${AssetPaths.bedroomRightWall}")

        // setupViews may finish the activity early, but listeners are still bound afterwards.
        setupViews()
        bindClickListeners()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // 9001 matches the request code used in onClick. Other codes, and an empty result
            // array such as from a cancelled request, are ignored.
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // A denial for which Android no longer offers a rationale is treated as
                    // permanent, so storing true makes the next Save send the user to system
                    // settings.
                    val showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
                } else {
                    // Permission granted, so the save the user asked for runs at once.
                    ImageUtil.saveDrawingCache(this, findViewById<RelativeLayout>(R.id.rlParent), wallPaints)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llAddMore -> {
                BottomSheetBehavior.from(findViewById(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.llSave -> {
                // Saves directly when permission is held. Otherwise it chooses between opening
                // settings, explaining and then re-asking, or asking straight away.
                if (PermissionPrefs.hasStoragePermission(this)) {
                    ImageUtil.saveDrawingCache(this, findViewById<RelativeLayout>(R.id.rlParent), wallPaints)
                } else {
                    val buttonText: String
                    val clickListener: Runnable
                    // The flag is set by onRequestPermissionsResult. The dialog's button opens
                    // this app's system details page, where the permission can be granted by hand.
                    if (PermissionPrefs.getStoragePermissionFlag(this)) {
                        buttonText = "Ok"
                        clickListener = Runnable {
                            val intent = Intent()
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + this@Bedroom1Activity.packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        buttonText = "OK"
                        clickListener = Runnable {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                        }
                    } else {
                        // First request: ask without a dialog. The return is needed because
                        // buttonText and clickListener stay unassigned on this path.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            9001)
                        return
                    }
                    AppUtil.showDialog(this, null, "In order to take picture and paint, you should permit this app.", buttonText, clickListener)
                }
            }
            R.id.llUndo -> undoLastPaint()
            // With peekHeight 0, collapsing hides the sheet completely.
            R.id.tvDone -> BottomSheetBehavior.from(findViewById(R.id.llColors)).state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onBackPressed() {
        // Back first closes an expanded color sheet; the activity ends only when the sheet is not
        // expanded.
        val colorSheet = BottomSheetBehavior.from(findViewById(R.id.llColors))
        if (colorSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            colorSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // bindClickListeners registers only ivRight for touches; the wall actually painted is
        // whichever id tintSurfaceByType returns.
        if (v?.id == R.id.ivRight) {
            logMessage("on touch")

            if (selectedPaint != null) {
                // map the touch point into the coordinates of the drawn image
                val matrix = Matrix()
                // imageMatrix maps drawable pixels to view pixels, so its inverse turns the touch
                // into bitmap coordinates. If the image is drawn at 2x with no offset, a touch at
                // (100, 40) maps to (50, 20), then floors to whole pixels.
                findViewById<ImageView>(R.id.ivRight).imageMatrix.invert(matrix)
                val touchedPoint = floatArrayOf(event.x, event.y)
                matrix.mapPoints(touchedPoint)
                // The result, possibly null, goes through applyWallPaint, which updates wallPaints
                // and the undo history. 7 is passed through as given.
                applyWallPaint(ImageUtil.tintSurfaceByType(applicationContext,
                    7,
                    Math.floor(touchedPoint[0].toDouble()).toInt(),
                    Math.floor(touchedPoint[1].toDouble()).toInt(),
                    findViewById(R.id.rlParent),
                    selectedPaint!!,
                    findViewById(R.id.ivLeft),
                    findViewById(R.id.ivCeiling),
                    findViewById(R.id.ivRight)))
            }
        }
        // Returning false leaves the event unconsumed.
        return false
    }

    override fun onColorSelectionChanged() {
        // The strip adapter reads AppController.items, so a refresh is enough for it to show
        // whatever the grid fragment changed.
        selectedColorAdapter.notifyDataSetChanged()
    }
    //</editor-fold>

    //<editor-fold desc="Helper methods">
    private fun setupViews() {
        // The selected-colors strip scrolls horizontally. The shared list is cleared first so each
        // opening starts with an empty strip, and the adapter keeps that same list.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvSelectedColors).layoutManager = linearLayoutManager
        (applicationContext as AppController).items.clear()
        selectedColorAdapter =
                SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        findViewById<RecyclerView>(R.id.rvSelectedColors).adapter = selectedColorAdapter

        val colorSheet = BottomSheetBehavior.from(findViewById(R.id.llColors))
        // A peek height of 0 hides the sheet entirely when collapsed; it starts expanded so the
        // palette is shown first.
        colorSheet.peekHeight = 0

        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED

        findViewById<RecyclerView>(R.id.rvColorCategory).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvColorCategory).addItemDecoration(
            SpacingItemDecoration(resources.getDimensionPixelSize(
                R.dimen.margin_12))
        )

        colorGroupList = ColorGroupDao(this).getAllColorGroups()

        // With no groups, the user is sent to the catalogue and setup stops before group 0 is
        // indexed.
        if (colorGroupList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }
        // Flags group 0 to agree with selectedIndex = 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        findViewById<RecyclerView>(R.id.rvColorCategory).adapter = colorGroupAdapter

        findViewById<CustomBoldTextView>(R.id.tvColorTitle).text =
                colorGroupList[0].title!!.toUpperCase()

        colorList = ColorTypeDao(this).getAllColorTypes()
        // With no types, the activity closes without redirecting and the pager is never given an
        // adapter.
        if (colorList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(
                supportFragmentManager,
                colorGroupList[0],
                colorList
            )
            findViewById<ViewPager>(R.id.vpColors).adapter = colorTypeFragmentPagerAdapter
            // The tabs mirror the pager's pages, one per type.
            findViewById<TabLayout>(R.id.tlType)
                .setupWithViewPager(findViewById(R.id.vpColors))
        }
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(R.id.llAddMore).setOnClickListener(this)
        // Camera and gallery actions are hidden, so only add-more, undo, save, done and right-wall
        // touches react.
        findViewById<LinearLayout>(R.id.llCamera).hide()
        findViewById<LinearLayout>(R.id.llGallery).hide()
        findViewById<LinearLayout>(R.id.llUndo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSave).setOnClickListener(this)

        findViewById<ImageView>(R.id.ivRight).setOnTouchListener(this)
        findViewById<CustomBoldTextView>(R.id.tvDone) .setOnClickListener(this)
    }

    /**
     * Restores the state before the newest history entry. With [(L,null),(L,red),(L,blue)], one
     * undo re-tints the left wall red, a second resets it to the bare asset, and a third empties
     * the history and shows the toast.
     */
    private fun undoLastPaint() {
        if (undoColorHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        // Pops the newest entry before deciding what to restore.
        val maxIndex = undoColorHistory.size - 1
        val removedColor = undoColorHistory[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
        undoColorHistory.removeAt(maxIndex)

        // The popped entry was the only one left, so there is no earlier state to restore.
        if (undoColorHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val paint: Pair<Int, PaintColor?>
        // A real paint was popped, so the wall's highest-indexed remaining entry is reapplied; the
        // scan starts from 0. With [(L,null),(L,red)] left after popping (L,blue), index 1 wins
        // and red is reapplied.
        if (removedColor.second != null) {
            // last remaining history entry of the same wall
            var removedColorIndex = 0
            undoColorHistory.forEachIndexed { index, wallInfo ->
                if (wallInfo.first == removedColor.first && index > removedColorIndex) removedColorIndex = index
            }
            logMessage("max index of removedColor: $removedColorIndex")
            paint = undoColorHistory[removedColorIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(paint.first)}, color: ${paint.second?.title}")
        } else {
            // A baseline was popped, so the next newest entry is popped too, and its wall goes
            // back to its latest remaining state or bare asset. From [(L,null),(L,red),(C,null)],
            // popping (C,null) also pops (L,red), and the left wall returns to (L,null).
            val removedWall = undoColorHistory.removeAt(undoColorHistory.size-1).first
            if (undoColorHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }
            paint = undoColorHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }
        // A null paint clears the slot and reloads the untinted asset. A paint is stored in its
        // slot and the layer is re-tinted from its asset path, keeping the saved image in step
        // with the screen.
        when (paint.first) {
            R.id.ivLeft -> {
                if (paint.second == null) {
                    wallPaints[0] = null
                    ImageUtil.loadImageInto(this, findViewById(R.id.ivLeft), "assets://${AssetPaths.bedroomLeftWall}")
                } else {
                    wallPaints[0] = paint.second
                    ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivLeft), AssetPaths.bedroomLeftWall, paint.second!!)
                }
            }
            R.id.ivCeiling -> {
                if (paint.second == null) {
                    wallPaints[1] = null
                    ImageUtil.loadImageInto(this, findViewById(R.id.ivCeiling), "assets://${AssetPaths.bedroomCeiling}")
                } else {
                    wallPaints[1] = paint.second
                    ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivCeiling), AssetPaths.bedroomCeiling, paint.second!!)
                }
            }
            R.id.ivRight -> {
                if (paint.second == null) {
                    wallPaints[2] = null
                    ImageUtil.loadImageInto(this, findViewById(R.id.ivRight), "assets://${AssetPaths.bedroomRightWall}")
                } else {
                    wallPaints[2] = paint.second
                    ImageUtil.tintImageFromAsset(this, findViewById(R.id.ivRight), AssetPaths.bedroomRightWall, paint.second!!)
                }
            }
        }
    }

    private fun logMessage(message: String) {
        // Every message is tagged with this activity's simple class name.
        LogHelper.log(Bedroom1Activity::class.java.simpleName, message)
    }
    //</editor-fold>
}
