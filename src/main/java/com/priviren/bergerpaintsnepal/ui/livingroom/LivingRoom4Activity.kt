/*
 * Runs a living-room painting screen: it stacks a room mask and five wall layers loaded from
 * assets, lets the user pick colors from a bottom sheet, and tints a wall where the top-right wall
 * image is touched. A touch is mapped into bitmap coordinates and passed to
 * ImageUtil.tintSurfaceByType, whose (view id, color) result goes through storePaint into
 * wallPaints and the undo history. Undo pops that history and redraws one wall either tinted or
 * from its plain asset, keeping wallPaints in step. Save hands rlParent and wallPaints to
 * ImageUtil once storage permission is granted; request code 9001 links the request to
 * onRequestPermissionsResult.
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
import android.support.v7.widget.RecyclerView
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
import kotlinx.android.synthetic.main.activity_living_room_4.*
import kotlin.math.floor

class LivingRoom4Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    /**
     * Color used by the next touch on ivRight; it stays null until a chip in the selected-color
     * strip is tapped, and while it is null touches paint nothing.
     */
    private var selectedPaint: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    /**
     * Index into colorGroupList of the highlighted group; it starts at 0 to match the group that
     * setupViews marks as selected.
     */
    private var selectedColorIndex = 0
    private var colorGroupList: ArrayList<ColorFamily> = arrayListOf()
    private var colorList: ArrayList<ProductType> = arrayListOf()
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    /**
     * Makes the tapped chip the only one flagged selectedForPaint in the shared AppController
     * items list, then redraws the strip so that exactly one chip shows as chosen.
     */
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            for (paintColor in (applicationContext as AppController).items) paintColor.selectedForPaint =
                false
            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Moves the highlight from the old group to the tapped one and rebuilds the color pager for
     * that group, reusing the color types loaded once in setupViews. The title!! throws if a group
     * has no title.
     */
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[selectedColorIndex].isSelected = false
            selectedColorIndex = position
            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(
                supportFragmentManager, colorGroupList[position]
                , colorList
            )

            vpColors.adapter = colorTypeFragmentPagerAdapter

        }
    }
    /**
     * Paint history as (wall view id, color) pairs, newest last. A null color marks a wall's
     * unpainted state. Each wall's first paint is preceded by such a baseline entry so that undo
     * can restore the plain image.
     */
    private val undoColorHistoryList = arrayListOf<Pair<Int, PaintColor?>>()
    /**
     * Records a tint result. The view id picks the wallPaints slot: ivLeft 0, ivMid 1, ivCeiling
     * 2, ivBorderLeft 3, ivRight 4. A null pair or an unmatched id leaves wallPaints unchanged,
     * but the pair is still passed to addToUndoHistory, which ignores only null.
     */
    private fun storePaint(wallPaint: Pair<Int, PaintColor?>?) {
        when (wallPaint?.first) {
            R.id.ivLeft -> wallPaints[0] = wallPaint!!.second
            R.id.ivMid -> wallPaints[1] = wallPaint!!.second
            R.id.ivCeiling -> wallPaints[2] = wallPaint!!.second
            R.id.ivBorderLeft -> wallPaints[3] = wallPaint!!.second
            R.id.ivRight -> wallPaints[4] = wallPaint!!.second
        }
        addToUndoHistory(wallPaint)
    }

    /**
     * Current color of each wall, indexed as in storePaint; null means unpainted. It is the color
     * list passed along with the view when the picture is saved.
     */
    private val wallPaints = arrayOfNulls<PaintColor>(5)

    /**
     * Appends the entry after a baseline (id, null) the first time a wall appears. Example:
     * painting ivLeft red and then ivMid blue gives
     * [(ivLeft,null),(ivLeft,red),(ivMid,null),(ivMid,blue)]. Painting ivLeft again only appends
     * (ivLeft,color).
     */
    private fun addToUndoHistory(wallPaint: Pair<Int, PaintColor?>?) {
        if (wallPaint == null) {
            logMessage("Paint info is null")
            return
        }
        if (undoColorHistoryList.isEmpty()) {
            logMessage("First wall info")

            // add first paint of particular img Id as null to maintain its first condition
            undoColorHistoryList.add(Pair(wallPaint.first, null))
        } else {

            // checks if the same image id has been painted before so that it can store its first condition
            val isImgAlreadyTinted = undoColorHistoryList.any { it.first == wallPaint.first }

            // if not then add it
            if (isImgAlreadyTinted.not()) {
                logMessage("not painted yet")
                undoColorHistoryList.add(Pair(wallPaint.first, null))
            }
        }
        undoColorHistoryList.add(wallPaint)
        logMessage("undo color list size: ${undoColorHistoryList.size}")
        // Debug dump of the whole history after each change; getResourceName turns each stored id
        // back into its resource name.
        undoColorHistoryList.forEachIndexed { index, pair ->
            logMessage("${resources.getResourceName(pair.first)}, color: ${pair.second?.title}")

        }
    }

    private fun logMessage(msg: String) {
        LogHelper.log(LivingRoom4Activity::class.java.simpleName, msg)

    }

    /**
     * Only ivRight gets a touch listener, so every paint touch arrives through that view. Camera
     * and gallery actions are hidden on this screen.
     */
    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    /**
     * Removes the newest entry and redraws a single wall from what is left. If the removed entry
     * had a color, its wall is redrawn from that wall's newest remaining entry. Example: from
     * [(ivLeft,null),(ivLeft,red),(ivMid,null),(ivMid,blue)], undo drops (ivMid,blue) and redraws
     * ivMid from (ivMid,null), which is its plain asset.
     */
    private fun undoLastPaint() {
        if (undoColorHistoryList.isNotEmpty()) {
            val maxIndex = undoColorHistoryList.size - 1
            val removedColor = undoColorHistoryList[maxIndex]
            logMessage("max index: ${maxIndex}")
            logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
            undoColorHistoryList.removeAt(maxIndex)
            if (undoColorHistoryList.isNotEmpty()) {
                val toBePainted = when {
                    removedColor.second != null -> {
                        // Starts at 0, and the scan below keeps the largest index whose wall
                        // matches the removed entry's wall.
                        var maxIndexOfRemovedColor = 0

                        undoColorHistoryList.forEachIndexed { index, pair ->
                            if (pair.first == removedColor.first) {
                                if (index > maxIndexOfRemovedColor) {
                                    maxIndexOfRemovedColor = index
                                }
                            }
                        }
                        logMessage("max index of removedColor: ${maxIndexOfRemovedColor}")
                        val toBePainted = undoColorHistoryList[maxIndexOfRemovedColor]
                        logMessage("to be painted => image id: ${resources.getResourceName(toBePainted.first)}, color: ${toBePainted.second?.title}")


                        toBePainted
                    }
                    else -> {
                        // The newest entry had no paint, so one more entry is dropped and its wall
                        // is redrawn from that wall's newest remaining entry.
                        val removedWall = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first
                        if (undoColorHistoryList.isEmpty()) {
                            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                            return
                        }
                        // Falls back to a null color, which redraws the wall's plain asset, when
                        // no entry for that wall remains.
                        undoColorHistoryList.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
                    }
                }

                when (toBePainted.first) {

                    R.id.ivBorderLeft -> {
                        wallPaints[3] = toBePainted.second
                        if (toBePainted.second != null) {
                            ImageUtil.tintImageFromAsset(
                                this, ivBorderLeft, AssetPaths.borderLeftWallFileName,
                                toBePainted.second!!
                            )

                        } else {
                            ImageUtil.loadImageInto(
                                this,
                                ivBorderLeft,
                                "assets://" + AssetPaths.borderLeftWallFileName
                            )
                        }

                    }

                    R.id.ivCeiling -> {
                        wallPaints[2] = toBePainted.second
                        if (toBePainted.second != null) {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivCeiling,
                                AssetPaths.ceilingWallFileName,
                                toBePainted.second!!
                            )

                        } else {
                            ImageUtil.loadImageInto(
                                this,
                                ivCeiling,
                                "assets://" + AssetPaths.ceilingWallFileName
                            )
                        }

                    }

                    R.id.ivLeft -> {
                        wallPaints[0] = toBePainted.second
                        if (toBePainted.second != null) {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivLeft,
                                AssetPaths.leftWallFileName,
                                toBePainted.second!!
                            )

                        } else {
                            ImageUtil.loadImageInto(
                                this,
                                ivLeft,
                                "assets://" + AssetPaths.leftWallFileName
                            )
                        }

                    }

                    R.id.ivMid -> {
                        wallPaints[1] = toBePainted.second
                        if (toBePainted.second != null) {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivMid,
                                AssetPaths.midWallFileName,
                                toBePainted.second!!
                            )

                        } else {
                            ImageUtil.loadImageInto(
                                this,
                                ivMid,
                                "assets://" + AssetPaths.midWallFileName
                            )
                        }

                    }

                    R.id.ivRight -> {
                        wallPaints[4] = toBePainted.second
                        if (toBePainted.second != null) {
                            ImageUtil.tintImageFromAsset(
                                this,
                                ivRight,
                                AssetPaths.rightWallFileName,
                                toBePainted.second!!
                            )

                        } else {
                            ImageUtil.loadImageInto(
                                this,
                                ivRight,
                                "assets://" + AssetPaths.rightWallFileName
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

    /**
     * The shared AppController items list is cleared first, so chips from an earlier screen do not
     * carry over. The strip adapter is built on that same list, which the listeners and
     * onColorSelectionChanged mutate or redraw.
     */
    private fun setupViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(
            this,
            (applicationContext as AppController).items
        )
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter


        // A peek height of 0 makes a collapsed sheet hide completely. The sheet opens expanded so
        // the user picks colors first.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
        rvColorCategory.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val largerPaddingSize = resources.getDimensionPixelSize(R.dimen.margin_12)
        rvColorCategory.addItemDecoration(
            SpacingItemDecoration(
                largerPaddingSize
            )
        )

        // With no downloaded color groups the screen sends the user to the catalogue and closes.
        // onCreate still goes on to setupClickListeners after this returns.
        colorGroupList = ColorGroupDao(this).getAllColorGroups()
        if (colorGroupList.isEmpty()) {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(
                Intent(
                    this,
                    ColorCatalogueActivity::class.java
                )
            )
            finish()
        } else {
            // The first group is highlighted by default, matching selectedColorIndex = 0 and the
            // pager built below.
            colorGroupList[0].isSelected = true
            colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter
            tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()
            // Color types are loaded once here and reused whenever colorGroupListener rebuilds the
            // pager for another group.
            colorList = ColorTypeDao(this).getAllColorTypes()
            if (colorList.isNotEmpty()) {
                val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(
                    supportFragmentManager, colorGroupList[0]
                    , colorList
                )
                vpColors.adapter = colorTypeFragmentPagerAdapter
                // The tabs are bound to the pager only here. Later group changes swap
                // vpColors.adapter without binding again.
                tlType.setupWithViewPager(vpColors)
            } else {
                Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
                finish()
            }

        }


    }

    /**
     * Callback from ColorGridFragment that redraws the selected-color strip from the shared items
     * list.
     */
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    /**
     * Back collapses an expanded color sheet first. Only a press while the sheet is not expanded
     * leaves the screen.
     */
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED)
            BottomSheetBehavior.from(llColors)
                .state = BottomSheetBehavior.STATE_COLLAPSED
        else
            super.onBackPressed()
    }

    override fun onClick(v: View?) {

        // Shows the permission explanation dialog; runnable runs when the positive button is
        // pressed.
        fun showRequestPermissionDialog(runnable: Runnable, positiveButtonText: String) {

            AppUtil.showDialog(
                this,
                null,
                "In order to take picture and paint, you should permit this app.",
                positiveButtonText,
                runnable
            )
        }

        when (v?.id) {

            R.id.tvDone -> {
                BottomSheetBehavior.from(llColors)
                    .state = BottomSheetBehavior.STATE_COLLAPSED
            }
            R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors)
                    .state = BottomSheetBehavior.STATE_EXPANDED
            }

            R.id.llUndo -> undoLastPaint()
            // Saves at once if storage permission is held. Otherwise the flag set in
            // onRequestPermissionsResult chooses the path: unset means the system prompt can still
            // be shown, with a rationale dialog first when Android asks for one; set means the
            // user is sent to this app's settings screen.
            R.id.llSave -> {
                if (!PermissionPrefs.hasStoragePermission(this)) {

                    if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                        // the permission has not been permanently denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        ) {

                            showRequestPermissionDialog(
                                object : Runnable {
                                    override fun run() {
                                        ActivityCompat.requestPermissions(
                                            this@LivingRoom4Activity,
                                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                            9001
                                        )
                                    }
                                }, "OK"
                            )

                        } else {
                            // no rationale needed, request the permission directly
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001
                            )

                        }


                    } else {
                        showRequestPermissionDialog(
                            object : Runnable {
                                override fun run() {
                                    // Opens this app's details page in system settings, in a new
                                    // task that is kept out of history and recents, so the user
                                    // can grant storage access by hand.
                                    val intent =
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.data = Uri.parse("package:" + packageName)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    startActivity(intent)

                                }
                            }, "Ok"
                        )

                    }


                } else {
                    // Renders rlParent, with the five walls stacked over the mask, together with
                    // the wall color list.
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                }
            }

        }
    }

    /**
     * The plain mask and all five wall layers are loaded from assets before setupViews runs, so
     * undo to a baseline and a fresh start show the same images.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_living_room_4)

        ImageUtil.loadImageInto(
            this,
            ivMainImage,
            "assets://" + AssetPaths.mainMaskFileName
        )
        ImageUtil.loadImageInto(
            this,
            ivLeft,
            "assets://" + AssetPaths.leftWallFileName
        )

        ImageUtil.loadImageInto(
            this,
            ivMid,
            "assets://" + AssetPaths.midWallFileName
        )

        ImageUtil.loadImageInto(
            this,
            ivCeiling,
            "assets://" + AssetPaths.ceilingWallFileName
        )

        ImageUtil.loadImageInto(
            this,
            ivBorderLeft,
            "assets://" + AssetPaths.borderLeftWallFileName
        )

        ImageUtil.loadImageInto(
            this,
            ivRight,
            "assets://" + AssetPaths.rightWallFileName
        )


        setupViews()
        setupClickListeners()
    }

    /**
     * Handles only the 9001 storage request. Android delivers an empty grantResults when the
     * request is interrupted, and then nothing happens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when {
            requestCode == 9001 && grantResults.isNotEmpty() -> {
                // A denial with no rationale to show is taken as a permanent refusal. Storing true
                // makes the next Save tap open app settings instead of the system prompt.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    val shouldShowRequestPermissionRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    PermissionPrefs.setStoragePermissionFlag(
                        this,
                        !shouldShowRequestPermissionRationale
                    )

                } else {
                    // Once permission is granted, the save the user asked for runs immediately,
                    // without a second tap.
                    ImageUtil.saveDrawingCache(
                        this,
                        rlParent,
                        wallPaints
                    )
                }

            }

        }
    }

    /**
     * Converts the touch from view coordinates to bitmap pixels by inverting the ImageView's image
     * matrix. Example: an image drawn at 2x scale with no offset maps a touch at (300, 150) to
     * pixel (150, 75). The action type is not checked, so each delivered event tints.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (v?.id == R.id.ivRight) {

            logMessage("on touch")
            selectedPaint?.let { selectedColor ->
                val inverse = Matrix()
                ivRight.imageMatrix.invert(inverse)
                val touchPoint = floatArrayOf(event.x, event.y)
                inverse.mapPoints(touchPoint)
                val touchX = floor(touchPoint[0].toDouble()).toInt()
                val touchY = floor(touchPoint[1].toDouble()).toInt()


                // The five wall views are passed along so the tint call can work on every layer.
                // Its result, which may be null, is recorded by storePaint.
                storePaint(
                    ImageUtil.tintSurfaceByType(
                        applicationContext,
                        6,
                        touchX, touchY,
                        rlParent,
                        selectedColor,
                        ivLeft, ivMid, ivCeiling, ivBorderLeft, ivRight
                    )
                )

            }

        }

        // Returning false leaves the event unconsumed by this listener.
        return false
    }
}
