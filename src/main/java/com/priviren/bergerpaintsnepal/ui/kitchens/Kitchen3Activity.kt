/*
 * Lets the user paint a kitchen photo built from stacked layer images loaded from assets, and save
 * or undo the result. A colour is chosen in a bottom sheet, which has a strip of group chips, a
 * tabbed pager of colour types and a strip of selected colours. That selected-colour strip shares
 * its list with the application object. A touch on ivRight is mapped into image coordinates and
 * handed to ImageUtil.tintSurfaceByType, which reports which layer it painted and with which
 * colour. That result updates wallPaints, one slot per layer, and the undo stack, which
 * undoLastColor replays backwards. Saving needs storage permission first and then writes the
 * composed rlParent together with wallPaints.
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
import kotlinx.android.synthetic.main.activity_kitchen_3.*

class Kitchen3Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
    ColorGridFragment.ColorGridCallback {

    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    // Colour tapped in the selected-colour strip; it stays null until the first tap, and touches
    // are ignored while it is null.
    private var selectedColor: PaintColor? = null
    // Index in colorGroupList of the chip currently marked selected; it starts at 0 to match
    // setupViews marking group 0.
    private var selectedColorIndex: Int = 0
    // Undo stack of (layer view id, colour) records; every layer's first coloured record is
    // preceded by an (id, null) baseline meaning unpainted, so index 0 is always a baseline while
    // the list is non-empty.
    private val undoColorHistory: ArrayList<Pair<Int, PaintColor?>> = ArrayList()
    // Current colour per layer: 0 left, 1 mid, 2 ceiling, 3 ceiling border, 4 right; null means
    // the layer shows its unpainted asset.
    private val wallPaints = arrayOfNulls<PaintColor>(5)

    private var colorGroupList: ArrayList<ColorFamily> = ArrayList()
    private var colorItemList: ArrayList<ProductType> = ArrayList()
    // Images are loaded before setupViews, which may finish the activity early when no colour data
    // exists.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen_3)

        loadWallImages()

        setupViews()

        setupClickListeners()
    }

    private fun loadWallImages() {
        val context = this

        ImageUtil.loadImageInto(context, ivMainImage, "assets://" + AssetPaths.kitchen3MainImage())
        ImageUtil.loadImageInto(context, ivLeft, "assets://" + AssetPaths.kitchen3LeftWall())
        ImageUtil.loadImageInto(context, ivMid, "assets://" + AssetPaths.kitchen3MidWall())
        ImageUtil.loadImageInto(context, ivCeiling, "assets://" + AssetPaths.kitchen3Ceiling())
        ImageUtil.loadImageInto(context, ivCeilingBorder, "assets://" + AssetPaths.kitchen3CeilingBorder())
        ImageUtil.loadImageInto(context, ivRight, "assets://" + AssetPaths.kitchen3RightWall())
    }

    private fun setupViews() {
        val context = this

        rvSelectedColors.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        (applicationContext as AppController).items.clear()

        // The adapter is given the application-wide items list that was emptied just above, so the
        // strip starts empty each time this activity is created.
        selectedColorAdapter = SelectedColorAdapter(context, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)

        rvSelectedColors.adapter = selectedColorAdapter

        // A peek height of 0 makes the collapsed sheet disappear completely; the sheet opens
        // expanded so a colour can be picked first.
        BottomSheetBehavior.from(llColors).peekHeight = 0
        BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)

        rvColorCategory.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)));

        colorGroupList = ColorGroupDao(context).getAllColorGroups()

        // With no colour groups there is nothing to paint with, so the user is sent to the
        // catalogue and this activity closes.
        if (colorGroupList.isEmpty()) {
            Toast.makeText(context,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()

            startActivity(Intent(context, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        // The first group starts selected, which agrees with selectedColorIndex starting at 0.
        colorGroupList[0].isSelected = true
        colorGroupAdapter = ColorGroupAdapter(context, colorGroupList)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

        colorItemList = ColorTypeDao(context).getAllColorTypes()

        // Unlike the empty-group case, missing colour types only close the activity and open no
        // other screen.
        if (colorItemList.isEmpty()) {
            Toast.makeText(context,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()

            finish()
            return
        }

        // The pager starts on the first group, paired with every colour type, and tlType builds
        // one tab per page.
        vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[0], colorItemList)

        tlType.setupWithViewPager(vpColors)
    }

    private fun setupClickListeners() {
        val clickListener = this

        llAddMore.setOnClickListener(clickListener)

        // Camera and gallery actions are hidden on this screen; only add, undo, save and done
        // respond to clicks.
        llCamera.hide()
        llGallery.hide()

        llUndo.setOnClickListener(clickListener)
        llSave.setOnClickListener(clickListener)

        // Only ivRight receives touches, and onTouch decides from the touched point which layer
        // gets painted.
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(clickListener)
    }

    // Sets selectedForPaint on the tapped item only, clearing it on every other item, remembers
    // that item as the paint colour and redraws the strip so the highlight moves.
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            for (color in (applicationContext as AppController).items)
                color.selectedForPaint = false

            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedColor = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Called from a ColorGridFragment; the strip is redrawn because it shows the same shared items
    // list.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }

    // Unmarks the previous chip through selectedColorIndex, marks the tapped one, updates the
    // title and swaps in a new pager adapter for the tapped group.
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            colorGroupList[selectedColorIndex].isSelected = false

            selectedColorIndex = position

            colorGroupList[position].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            vpColors.adapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[position], colorItemList)
        }
    }

    // The first back press collapses an expanded sheet, and only a press while it is not expanded
    // leaves the activity.
    override fun onBackPressed() {
        if (BottomSheetBehavior.from(llColors).state == BottomSheetBehavior.STATE_EXPANDED) {
            BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else
            super.onBackPressed()
    }

    // Done hides the colour sheet and Add More reopens it.
    override fun onClick(view: View?) {
        when {
            view?.id == R.id.tvDone -> BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            view?.id == R.id.llAddMore -> {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)
            }
            view?.id == R.id.llSave -> {

                val context = this

                // The flag read next is written in onRequestPermissionsResult as true after a
                // denial with no rationale to show, so the user is sent to the app settings page
                // because a new request would not be shown.
                if (!PermissionPrefs.hasStoragePermission(context)) {
                    when {
                        PermissionPrefs.getStoragePermissionFlag(context) ->
                            AppUtil.showDialog(context, message = "In order to take picture and paint, you should permit this app.", positiveText = "Ok",
                                    positiveAction = Runnable {
                                        val intent = Intent()
                                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                                        intent.data = Uri.parse("package:" + packageName)
                                        // The settings screen opens in a new task and is kept out
                                        // of recents and history.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                                Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    })

                        // When Android asks for a rationale, the explanation dialog comes first
                        // and its button makes the request; request code 9001 is matched in
                        // onRequestPermissionsResult.
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                            AppUtil.showDialog(context, message = "In order to take picture and paint, you should permit this app.", positiveText = "OK",
                                    positiveAction = Runnable {
                                        ActivityCompat.requestPermissions(this@Kitchen3Activity,
                                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                                9001)
                                    })
                        }
                        else ->
                            ActivityCompat.requestPermissions(this,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    9001)
                    }
                } else {
                    // The layered view is saved together with wallPaints, which records the colour
                    // used on each layer.
                    ImageUtil.saveDrawingCache(context, rlParent, wallPaints)
                }
            }
            view?.id == R.id.llUndo -> {
                undoLastColor()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers empty results
        if (requestCode == 9001 && grantResults.isNotEmpty()) {
            // After a denial, no rationale means the user chose not to be asked again, so the
            // stored flag turns true and the next save goes to the settings path.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                val isRationaleShouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                PermissionPrefs.setStoragePermissionFlag(this, !isRationaleShouldShow)
            } else {
                // On grant the save runs at once, so the original tap on Save still completes.
                ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
            }
        }
    }

    // Maps the touch through the inverse of the image matrix to drawable pixels; with a scale of 2
    // and no offset, a touch at (300, 120) becomes (150, 60). It returns false, so the event is
    // not consumed.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (view?.id == R.id.ivRight) {
            logMessage("on touch")

            if (selectedColor == null)
                return false

            var pts: FloatArray

            val matrix = Matrix()
            ivRight.imageMatrix.invert(matrix)

            pts = floatArrayOf(event.x, event.y)

            matrix.mapPoints(pts)

            val fX = Math.floor(pts[0].toDouble())
            val fY = Math.floor(pts[1].toDouble())

            // Returns the id of the layer that was tinted and its colour, or null, and
            // assignWallPaint records the result.
            val pair = ImageUtil.tintSurfaceByType(applicationContext, 15, fX.toInt(), fY.toInt(),
                    rlParent, selectedColor!!, ivLeft, ivMid, ivCeiling, ivCeilingBorder, ivRight)

            assignWallPaint(pair)
        }
        return false
    }

    // A null result or an unknown id leaves wallPaints unchanged; the record still goes to
    // pushUndoHistory, which drops a null.
    private fun assignWallPaint(paintInfo: Pair<Int, PaintColor?>?) {
        when (paintInfo?.first) {
            R.id.ivLeft -> {
                wallPaints[0] = paintInfo.second
            }
            R.id.ivMid -> {
                wallPaints[1] = paintInfo.second
            }
            R.id.ivCeiling -> {
                wallPaints[2] = paintInfo.second
            }
            R.id.ivCeilingBorder -> {
                wallPaints[3] = paintInfo.second
            }
            R.id.ivRight -> {
                wallPaints[4] = paintInfo.second
            }
        }

        pushUndoHistory(paintInfo)
    }

    // Painting left red, then mid blue, then left green gives [(L,null), (L,red), (M,null),
    // (M,blue), (L,green)]; the baseline is only added the first time a layer appears.
    private fun pushUndoHistory(paintInfo: Pair<Int, PaintColor?>?) {
        if (paintInfo == null) {
            logMessage("Paint info is null")
            return
        }

        if (undoColorHistory.isEmpty()) {
            logMessage("First wall info")
            undoColorHistory.add(Pair(paintInfo.first, null))
        } else {
            var paintedBefore = false

            // A layer has been painted before if any record with its id exists, which includes its
            // baseline.
            for (record in undoColorHistory) {
                if (record.first == paintInfo.first) {
                    paintedBefore = true
                    break
                }
            }

            if (!paintedBefore) {
                logMessage("not painted yet")
                undoColorHistory.add(Pair(paintInfo.first, null))
            }
        }

        undoColorHistory.add(paintInfo)

        logMessage("undo color list size: ${undoColorHistory.size}")
        // The whole stack is logged after each push.
        for (record in undoColorHistory) {
            logMessage("${resources.getResourceName(record.first)}, color: ${record.second?.title}")
        }
    }

    // Continuing the example, one undo pops (L,green) and repaints left red. The next pops
    // (M,blue) and reloads mid plain from (M,null). The next pops (M,null), drops (L,red) as well
    // and reloads left plain. A final undo pops (L,null) and shows the toast.
    private fun undoLastColor() {
        if (undoColorHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val removedColorIndex = undoColorHistory.size - 1

        val removedColor = undoColorHistory[removedColorIndex]

        logMessage("max index: $removedColorIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")

        undoColorHistory.removeAt(removedColorIndex)

        // Only the lone baseline at index 0 can leave the list empty here, so no layer needs
        // redrawing.
        if (undoColorHistory.isEmpty()) {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val colorToBePaint: Pair<Int, PaintColor?>

        if (removedColor.second != null) {
            // Finds the newest remaining record for the popped layer; its baseline always remains,
            // so a match always exists.
            var index = 0
            var maxIndex = 0
            for (record in undoColorHistory) {
                if (record.first == removedColor.first && index > maxIndex) {
                    maxIndex = index
                }
                index++
            }

            logMessage("max index of removedColor: $maxIndex")

            colorToBePaint = undoColorHistory[maxIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(colorToBePaint.first)}, color: ${colorToBePaint.second?.title}")
        } else {
            // A null record on top is a baseline whose wall was already reset when its coloured
            // record was undone. This step drops the record before it as well and takes that
            // record's wall back to its newest remaining record.
            val removedWall = undoColorHistory.removeAt(undoColorHistory.size - 1).first

            if (undoColorHistory.isEmpty()) {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }

            colorToBePaint = undoColorHistory.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
        }

        // The slot in wallPaints is kept in step with the image: a null colour reloads the plain
        // asset, and any other colour tints the same asset.
        when (colorToBePaint.first) {
            R.id.ivLeft -> {
                wallPaints[0] = colorToBePaint.second

                if (colorToBePaint.second == null)
                    ImageUtil.loadImageInto(this@Kitchen3Activity, ivLeft, "assets://" + AssetPaths.kitchen3LeftWall())
                else
                    ImageUtil.tintImageFromAsset(this@Kitchen3Activity, ivLeft, AssetPaths.kitchen3LeftWall(), colorToBePaint.second!!)
            }
            R.id.ivMid -> {
                wallPaints[1] = colorToBePaint.second

                if (colorToBePaint.second == null)
                    ImageUtil.loadImageInto(this@Kitchen3Activity, ivMid, "assets://" + AssetPaths.kitchen3MidWall())
                else
                    ImageUtil.tintImageFromAsset(this@Kitchen3Activity, ivMid, AssetPaths.kitchen3MidWall(), colorToBePaint.second!!)
            }
            R.id.ivCeiling -> {
                wallPaints[2] = colorToBePaint.second

                if (colorToBePaint.second == null)
                    ImageUtil.loadImageInto(this@Kitchen3Activity, ivCeiling, "assets://" + AssetPaths.kitchen3Ceiling())
                else
                    ImageUtil.tintImageFromAsset(this@Kitchen3Activity, ivCeiling, AssetPaths.kitchen3Ceiling(), colorToBePaint.second!!)
            }
            R.id.ivCeilingBorder -> {
                wallPaints[3] = colorToBePaint.second

                if (colorToBePaint.second == null)
                    ImageUtil.loadImageInto(this@Kitchen3Activity, ivCeilingBorder, "assets://" + AssetPaths.kitchen3CeilingBorder())
                else
                    ImageUtil.tintImageFromAsset(this@Kitchen3Activity, ivCeilingBorder, AssetPaths.kitchen3CeilingBorder(), colorToBePaint.second!!)
            }
            R.id.ivRight -> {
                wallPaints[4] = colorToBePaint.second

                if (colorToBePaint.second == null)
                    ImageUtil.loadImageInto(this@Kitchen3Activity, ivRight, "assets://" + AssetPaths.kitchen3RightWall())
                else
                    ImageUtil.tintImageFromAsset(this@Kitchen3Activity, ivRight, AssetPaths.kitchen3RightWall(), colorToBePaint.second!!)
            }
        }
    }

    // Tags every log line with this class's simple name.
    private fun logMessage(message: String) {
        LogHelper.log(Kitchen3Activity::class.java.simpleName, message)
    }
}
