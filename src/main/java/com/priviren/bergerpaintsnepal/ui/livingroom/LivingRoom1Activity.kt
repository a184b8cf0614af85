/*
 * Lets the user pick paint colors from a bottom sheet and tap a living-room photo to tint its
 * right wall, ceiling border or ceiling, with undo and save. Color families and product types come
 * from the two DAOs and drive a family strip plus a tabbed pager. Chosen colors live in the shared
 * AppController item list, and one of them becomes the active paint. A tap on the right-wall image
 * is mapped to image pixels and passed to ImageUtil, whose returned (view id, color) pair updates
 * the per-surface colors and the undo history. Saving goes through a storage-permission flow
 * before the painted layout is written with ImageUtil.saveDrawingCache.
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

/**
 * Serves as the activity, its click and touch handler, and the callback target of
 * ColorGridFragment, so one instance owns the whole painting session.
 */
class LivingRoom1Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    /**
     * Both listeners are inner classes so they can reach the activity's adapters, lists and
     * selection fields directly.
     */
    private val selectedColorListener = SelectedColorListener()
    private val colorGroupListener = ColorGroupListener()

    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private lateinit var colorGroupAdapter: ColorGroupAdapter

    /**
     * Index into colorGroups of the highlighted family; it starts at 0 to match the family that
     * initViews marks selected.
     */
    private var selectedIndex = 0

    private var colorGroups = ArrayList<ColorFamily>()
    private var colorCategories = ArrayList<ProductType>()

    /**
     * The paint the next tap applies; while null, onTouch does nothing.
     */
    private var selectedPaint: PaintColor? = null

    /**
     * Undo history of (surface view id, color) pairs in paint order; a null color stands for the
     * surface's unpainted asset image.
     */
    private val undoColorHistoryList = ArrayList<Pair<Int, PaintColor?>>()

    //currently painted wall color
    private val wallPaints = arrayOfNulls<PaintColor>(3)

    /**
     * Keeps exactly one item of the shared color list flagged for painting and mirrors it into
     * selectedPaint.
     */
    private inner class SelectedColorListener : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Clearing every flag first keeps a single selection when the user switches colors.
            for (paintColor in (applicationContext as AppController).items)
                paintColor.selectedForPaint = false

            (applicationContext as AppController).items.get(position).selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Moves the highlight from the previous family to the tapped one and rebuilds the color pager
     * for that family.
     */
    private inner class ColorGroupListener : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // selectedIndex still holds the previous family here, so it is unflagged before being
            // overwritten.
            colorGroups[selectedIndex].isSelected = false
            selectedIndex = position
            colorGroups[position].isSelected = true

            findViewById<CustomBoldTextView>(R.id.tvColorTitle).text =
                colorGroups[position].title!!.toUpperCase()

            colorGroupAdapter.notifyDataSetChanged()
            // A new pager adapter is set instead of updating the old one, so the tabs show the new
            // family's colors for every product type.
            findViewById<ViewPager>(R.id.vpColors).adapter = ColorTypeFragmentPagerAdapter(
                supportFragmentManager,
                colorGroups[position],
                colorCategories
            )
        }
    }

    /**
     * Called from the color grid when a color is added or removed, so the horizontal strip of
     * chosen colors redraws.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * An open color sheet is collapsed first; only a second back press leaves the activity.
     */
    override fun onBackPressed() {
        val bottomSheetBehavior =
            BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            val bottomSheetBehavior =
                BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Routes taps from the views registered in setupClickListeners; the camera and gallery buttons
     * are hidden and get no listener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvDone -> {
                val bottomSheetBehavior =
                    BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.llAddMore -> {
                val bottomSheetBehavior =
                    BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
            R.id.llUndo -> {
                undoLastPaint()
            }
            R.id.llSave -> {
                // The save flow has three paths: request directly, explain then request, or send
                // the user to the app settings once the stored flag says the system prompt will no
                // longer appear.
                if (!PermissionPrefs.hasStoragePermission(this)) {
                    // The flag is written in onRequestPermissionsResult after a denial where
                    // Android no longer shows a rationale.
                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {
                            // 9001 is the request code that onRequestPermissionsResult matches to
                            // resume the save.
                            ActivityCompat.requestPermissions(
                                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )
                        } else {
                            AppUtil.showDialog(
                                this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "OK",
                                positiveAction = Runnable {
                                    ActivityCompat.requestPermissions(
                                        this@LivingRoom1Activity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        9001
                                    )
                                }
                            )
                        }
                    } else {
                        AppUtil.showDialog(
                            this,
                            message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "Ok",
                            positiveAction = Runnable {
                                // Opens this app's system details page, where storage access can
                                // be granted by hand.
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse("package:" + this.packageName)
                                intent.addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                )
                                startActivity(intent)
                            }
                        )
                    }
                } else {
                    // wallPaints is handed over together with the layout, so the saver gets the
                    // current color of each of the three surfaces.
                    ImageUtil.saveDrawingCache(
                        this, findViewById<RelativeLayout>(R.id.rlParent),
                        wallPaints
                    )
                }
            }
        }
    }

    /**
     * Drops the newest history entry and repaints that surface with the entry found for it in the
     * remaining history. Example: with [(right,null),(right,red),(ceiling,null),(ceiling,blue)],
     * undo removes (ceiling,blue), finds (ceiling,null) at index 2, and reloads the plain ceiling
     * asset.
     */
    private fun undoLastPaint() {

        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        // Read before removal so the undone surface id and color are still known below.
        val lastPaintedColor = undoColorHistoryList[undoColorHistoryList.size - 1]
        val maxIndex = undoColorHistoryList.size - 1


        logMessage("max index: $maxIndex")
        logMessage("removed => image id: " + resources.getResourceName(lastPaintedColor.first) + ", color: " + lastPaintedColor.second?.title)
        undoColorHistoryList.removeAt(maxIndex)
        // If the removed entry was the only one, a toast is shown and no surface is redrawn.
        if (undoColorHistoryList.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }
        // The pair chosen here holds the surface to redraw and the color to put back, where null
        // means the untinted asset.
        val wallPaint =
            if (lastPaintedColor.second != null) {
                // Keeps the highest index whose surface matches the undone one; starting at 0
                // means an entry at index 0 is used when it is the only match.
                var maxIndex = 0
                var currentIndex = 0
                undoColorHistoryList.forEach { paint ->
                    if (paint.first == lastPaintedColor.first) {
                        if (currentIndex > maxIndex) {
                            maxIndex = currentIndex
                        }
                    }
                    currentIndex++
                }

                logMessage("max index of removedColor: $maxIndex")
                undoColorHistoryList.get(maxIndex).also {
                    logMessage("to be painted => image id: " + resources.getResourceName(it.first) + ", color: " + it.second?.title)
                }
            } else {
                // Reached when the undone entry had a null color; the entry before it is popped
                // too. Example: [(right,null),(right,red),(ceiling,null)] loses (ceiling,null) and
                // (right,red), then (right,null) is found and the right wall is reloaded plain.
                val removedWall = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first
                if (undoColorHistoryList.isEmpty()) {
                    Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                    return
                } else
                    undoColorHistoryList.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
            }


        // Each surface has a fixed slot in wallPaints: 0 right wall, 1 ceiling border, 2 ceiling,
        // the same slots applyWallPaint writes.
        when (wallPaint.first) {
            R.id.ivRight -> {
                wallPaints[0] = wallPaint.second
                // With a color the asset is retinted; without one, the elvis branch reloads the
                // original asset image.
                wallPaint.second?.let {
                    ImageUtil.tintImageFromAsset(
                        this, findViewById<ImageView>(R.id.ivRight),
                        AssetPaths.rightPath(),
                        wallPaint.second!!
                    )
                }
                    ?: ImageUtil.loadImageInto(
                        this, findViewById<ImageView>(R.id.ivRight),
                        "assets://" + AssetPaths.rightPath()
                    )
            }
            R.id.ivCeilingBorder -> {
                wallPaints[1] = wallPaint.second
                wallPaint.second?.let {
                    ImageUtil.tintImageFromAsset(
                        this, findViewById<ImageView>(R.id.ivCeilingBorder),
                        AssetPaths.ceilingBorderPath(), wallPaint.second!!
                    )
                }
                    ?: ImageUtil.loadImageInto(
                        this, findViewById<ImageView>(R.id.ivCeilingBorder),
                        "assets://" + AssetPaths.ceilingBorderPath()
                    )
            }
            R.id.ivCeiling -> {
                wallPaints[2] = wallPaint.second
                wallPaint.second?.let {
                    ImageUtil.tintImageFromAsset(
                        this, findViewById<ImageView>(R.id.ivCeiling),
                        AssetPaths.ceilingPath(), wallPaint.second!!
                    )
                }
                    ?: ImageUtil.loadImageInto(
                        this, findViewById<ImageView>(R.id.ivCeiling),
                        "assets://" + AssetPaths.ceilingPath()
                    )
            }
        }
    }

    /**
     * Builds both horizontal lists, the color sheet and the pager, and leaves early when the
     * database has no colors.
     */
    private fun initViews() {
        findViewById<RecyclerView>(R.id.rvSelectedColors).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        (applicationContext as AppController).items.clear()

        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        findViewById<RecyclerView>(R.id.rvSelectedColors).adapter = selectedColorAdapter

        // A peek height of 0 makes a collapsed sheet fully hidden; it opens expanded so the user
        // picks colors first.
        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).peekHeight = 0
        BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))
            .state = BottomSheetBehavior.STATE_EXPANDED

        findViewById<RecyclerView>(R.id.rvColorCategory).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvColorCategory).addItemDecoration(
            SpacingItemDecoration(
                resources.getDimensionPixelSize(R.dimen.margin_12)
            )
        )
        colorGroups = ColorGroupDao(this).getAllColorGroups()
        // With no families downloaded, the user is sent to the catalogue and this activity
        // finishes; the return skips setup that would index colorGroups[0].
        if (colorGroups.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }
        // The first family starts highlighted, matching selectedIndex = 0 and the title set below.
        colorGroups[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        findViewById<RecyclerView>(R.id.rvColorCategory).adapter =
            colorGroupAdapter


        findViewById<CustomBoldTextView>(R.id.tvColorTitle).text =
            colorGroups[0].title!!.toUpperCase()

        colorCategories =
            ColorTypeDao(this).getAllColorTypes()

        // With no product types the activity finishes without opening the catalogue.
        if (colorCategories.isEmpty()) {
            Toast.makeText(
                this,
                "Please go to color catalogue page and download some colors.",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        findViewById<ViewPager>(R.id.vpColors).adapter = ColorTypeFragmentPagerAdapter(
            supportFragmentManager,
            colorGroups[0],
            colorCategories
        )

        // Tabs come from the pager adapter's pages, one per product type passed in.
        findViewById<TabLayout>(R.id.tlType).setupWithViewPager(findViewById<ViewPager>(R.id.vpColors))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_living_room_1)

        // The base photo and three overlay surfaces are loaded untinted; undo reloads these same
        // assets when a surface reverts to null.
        ImageUtil.loadImageInto(
            this,
            findViewById(R.id.ivMainImage),
            "assets://${AssetPaths.mainImagePath()}"
        )
        ImageUtil.loadImageInto(
            this,
            findViewById(R.id.ivRight),
            "assets://${AssetPaths.rightPath()}"
        )
        ImageUtil.loadImageInto(
            this,
            findViewById(R.id.ivCeilingBorder),
            "assets://${AssetPaths.ceilingBorderPath()}"
        )
        ImageUtil.loadImageInto(
            this,
            findViewById(R.id.ivCeiling),
            "assets://${AssetPaths.ceilingPath()}"
        )
        // initViews may call finish, but setupClickListeners still runs after it returns.
        initViews()
        setupClickListeners()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            9001 -> {
                // an interrupted request delivers no results
                if (grantResults.isEmpty()) {
                    return
                }
                // After a denial, Android reports no rationale when the user chose not to be asked
                // again, so the stored flag becomes true and later saves go to the settings page.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    PermissionPrefs.setStoragePermissionFlag(this, !showRationale)
                } else {
                    // On grant, the save the user asked for goes ahead without a second tap.
                    ImageUtil.saveDrawingCache(
                        this,
                        findViewById<RelativeLayout>(R.id.rlParent), wallPaints
                    )
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        findViewById<LinearLayout>(R.id.llAddMore).setOnClickListener(this)
        // Camera and gallery actions are hidden here, so the photo is always the bundled asset.
        findViewById<LinearLayout>(R.id.llCamera).hide()
        findViewById<LinearLayout>(R.id.llGallery).hide()
        findViewById<LinearLayout>(R.id.llUndo).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSave).setOnClickListener(this)
        // Only the right-wall image listens for touches; the ceiling views are passed to ImageUtil
        // so a tap there can tint any of the three surfaces.
        findViewById<ImageView>(R.id.ivRight).setOnTouchListener(this)
        findViewById<CustomBoldTextView>(R.id.tvDone).setOnClickListener(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (v?.id) {
            R.id.ivRight -> {
                logMessage("on touch")
                if (selectedPaint == null) {
                    return false
                }

                // used to determine scaled position of the tapped point
                val imageViewToSourceMatrix = Matrix()
                //image being tapped
                findViewById<ImageView>(R.id.ivRight).imageMatrix
                    .invert(imageViewToSourceMatrix)
                val mappedPoints = floatArrayOf(event.x, event.y)
                //map touch position in imageview(which is on top of image) to corresponding point
                // in image , this will help for scaled and cropped images
                imageViewToSourceMatrix.mapPoints(mappedPoints)

                // Flooring turns the mapped float point into the pixel that contains it.
                val posX = Math.floor(mappedPoints[0].toDouble()).toInt()
                val posY = Math.floor(mappedPoints[1].toDouble()).toInt()

                // Safe to assert non-null because the null case returned above.
                val colorToSet = selectedPaint!!

                ImageUtil.tintSurfaceByType(
                    applicationContext,
                    3,
                    posX,
                    posY,
                    findViewById<RelativeLayout>(R.id.rlParent),
                    colorToSet,
                    findViewById<ImageView>(R.id.ivCeilingBorder),
                    findViewById<ImageView>(R.id.ivCeiling),
                    findViewById<ImageView>(R.id.ivRight)
                ).let {
                    // The returned pair may be null; applyWallPaint then updates nothing and
                    // pushUndoEntry only logs.
                    applyWallPaint(it)
                }
            }
        }
        return false
    }

    // remembers the color now on the painted wall, then records it for undo
    private fun applyWallPaint(pair: Pair<Int, PaintColor?>?) {
        // A null pair or an unknown id matches no branch, leaving wallPaints unchanged.
        when (pair?.first) {
            R.id.ivRight -> wallPaints[0] = pair?.second
            R.id.ivCeilingBorder -> wallPaints[1] = pair?.second
            R.id.ivCeiling -> wallPaints[2] = pair?.second
        }
        pushUndoEntry(pair)
    }

    /**
     * The first time a surface appears in the history, a (surface, null) entry is inserted before
     * its color, so undo can go back to the unpainted image. Example: painting the ceiling blue on
     * an empty list gives [(ceiling,null),(ceiling,blue)].
     */
    private fun pushUndoEntry(pair: Pair<Int, PaintColor?>?) {
        pair ?: run {
            logMessage("Paint info is null")
            return
        }

        if (undoColorHistoryList.isNotEmpty()) {
            var found = false
            // found becomes true if any entry already has this surface id.
            undoColorHistoryList.forEach { paint ->
                if (paint.first == pair.first) {
                    found = true
                    return@forEach
                }
            }
            if (!found) {
                logMessage("not painted yet")
                undoColorHistoryList.add(Pair(pair.first, null))
            }
        } else {
            logMessage("First wall info")
            undoColorHistoryList.add(Pair(pair.first, null))
        }
        // The new color is appended last, so it is the entry the next undo removes.
        undoColorHistoryList.add(pair)
        logMessage("undo color list size: ${undoColorHistoryList.size}")
        undoColorHistoryList.forEach {
            logMessage("${resources.getResourceName(it.first)}, color: ${it.second?.title}")
        }
    }

    /**
     * Logs under the activity's simple class name as the tag.
     */
    private fun logMessage(msg: String) {
        LogHelper.log(LivingRoom1Activity::class.java.simpleName, msg)
    }
}
