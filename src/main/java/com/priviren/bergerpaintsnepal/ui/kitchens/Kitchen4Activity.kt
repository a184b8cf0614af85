/*
 * Lets the user paint a kitchen photo built from three asset layers: a main image, a ceiling and a
 * right wall. A bottom sheet offers color groups and color types, and the picked colors sit in the
 * items list held by AppController, shown in a horizontal strip. Tapping a color in the strip sets
 * the paint, and touching the right-wall view tints a surface with it. Each tint result is written
 * into wallPaints and added to a history list, which undo pops to bring back an earlier paint or
 * the plain asset. Saving renders the parent layout with wallPaints, asking for storage permission
 * first when it is missing.
 */
package com.priviren.bergerpaintsnepal.ui.kitchens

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
import kotlinx.android.synthetic.main.activity_kitchen_4.*
import kotlin.math.floor

/**
 * Receives clicks from its own buttons, touches on the right-wall image and color-change callbacks
 * from ColorGridFragment.
 */
class Kitchen4Activity : AppCompatActivity(), View.OnClickListener, View.OnTouchListener,
        ColorGridFragment.ColorGridCallback
{
    // Position in colorGroupList of the highlighted group. It starts at 0 because setup marks the
    // first group selected, and the group listener clears the flag at this position before moving
    // it.
    private var selectedColorIndex = 0
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    // Paint that touches apply. It stays null until a color in the strip is tapped, so touches
    // before that tint nothing.
    private var selectedPaint: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private var colorGroupList: ArrayList<ColorFamily> = arrayListOf()
    // Color types are loaded once in setup and passed unchanged to every pager adapter, whichever
    // group is chosen.
    private var colorList: ArrayList<ProductType> = arrayListOf()
    // Paint history as (view id, paint) pairs, oldest first, where a null paint marks a surface's
    // unpainted state. Example: painting the ceiling with A and then the right wall with B gives
    // [(ceiling, null), (ceiling, A), (right, null), (right, B)].
    private val undoColorHistoryList: ArrayList<Pair<Int, PaintColor?>> = arrayListOf()
    // Current paint per surface: index 0 is the ceiling and index 1 the right wall. storePaint and
    // undoLastPaint keep it in step, and it is handed to the save routine.
    private val wallPaints: Array<PaintColor?> = arrayOfNulls(2)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kitchen_4)
        loadWallImages()
        setupColorViews()
        // setupColorViews may already have called finish(), but onCreate carries on, so the
        // listeners are still attached.
        setupClickListeners()
    }

    private fun loadWallImages()
    {
        ImageUtil.loadImageInto(this, ivMainImage, "assets://${AssetPaths.kitchen4MainImagePath()}" )
        ImageUtil.loadImageInto(this, ivCeiling, "assets://${AssetPaths.kitchen4CeilingImagePath()}")
        ImageUtil.loadImageInto(this, ivRight, "assets://${AssetPaths.kitchen4RightWallImagePath()}")
    }

    private fun setupColorViews()
    {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        // The strip is built over the items list of AppController, cleared just before, so each
        // visit to this screen starts with no picked colors.
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        // With a peek height of 0 the collapsed state hides the sheet entirely. The sheet opens
        // expanded so colors can be chosen at once.
        BottomSheetBehavior.from(llColors).setPeekHeight(0)
        BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(
                resources.getDimensionPixelSize(R.dimen.margin_12)))
        colorGroupList = ColorGroupDao(this).allColorGroups
        // With no color groups the user is sent to the color catalogue. With groups but no color
        // types the activity only closes.
        if (colorGroupList.isNotEmpty())
        {
            // The first group starts highlighted, matching selectedColorIndex of 0.
            colorGroupList[0].isSelected = true
            colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter
            tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

            colorList = ColorTypeDao(this).allColorTypes

            if (colorList.isNotEmpty())
            {
                // The pager pairs the chosen group with all color types, and the tab layout takes
                // its tabs from this adapter.
                val masterColorPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                        colorGroupList[0], colorList)
                vpColors.adapter = masterColorPagerAdapter
                tlType.setupWithViewPager(vpColors)
            }
            else
            {
                Toast.makeText(this, "Please go to color catalogue page and download some colors.",
                        Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        else
        {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
        }
    }

    // Marks exactly one picked color for painting: every flag is cleared, then the tapped one is
    // set and kept as selectedPaint for the next touch.
    private val selectedColorListener = object : OnItemClickListener
    {
        override fun onItemClick(position: Int)
        {
            for (paint in (applicationContext as AppController).items)
            {
                paint.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            this@Kitchen4Activity.selectedPaint = (this@Kitchen4Activity.application as AppController).items[position]

            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Moves the highlight from the old group to the tapped one, then builds a new pager adapter so
    // the color pages show the tapped group.
    private val colorGroupListener = object : OnItemClickListener
    {
        override fun onItemClick(position: Int)
        {
            colorGroupList[selectedColorIndex].isSelected = false
            selectedColorIndex = position
            colorGroupList[selectedColorIndex].isSelected = true
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            val masterColorPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                    colorGroupList[position], colorList)
            vpColors.adapter = masterColorPagerAdapter
        }
    }

    // Called when a color grid reports a change in selection; the strip redraws to reflect the
    // current AppController items.
    override fun onColorSelectionChanged()
    {
        selectedColorAdapter.notifyDataSetChanged()
    }

    private fun setupClickListeners()
    {
        llAddMore.setOnClickListener(this)

        // Camera and gallery actions are hidden on this screen, and only the right-wall image
        // takes touches.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)

        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Back first closes an expanded color sheet; only a press with the sheet not expanded leaves
    // the activity.
    override fun onBackPressed()
    {
        if (BottomSheetBehavior.from(llColors).getState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?)
    {
        when (v?.id)
        {
            R.id.tvDone ->
            {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
            R.id.llAddMore ->
            {
                BottomSheetBehavior.from(llColors).setState(BottomSheetBehavior.STATE_EXPANDED)
            }
            R.id.llUndo ->
            {
                undoLastPaint()
            }
            R.id.llSave ->
            {
                // With storage permission the parent layout is saved with wallPaints at once.
                // Without it, the stored flag and the rationale check choose one of three paths.
                if (PermissionPrefs.hasStoragePermission(this))
                {
                    ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
                }
                else
                {
                    // The flag is set in onRequestPermissionsResult when a denial came with no
                    // rationale to show, so a new request would not bring up the system prompt.
                    if (PermissionPrefs.getStoragePermissionFlag(this))
                    {
                        // the permission can no longer be requested, so send the user to the app settings
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "Ok",
                                positiveAction = Runnable {
                                    val intent = Intent()
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.data = Uri.parse("package:" + packageName)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    startActivity(intent)
                                }
                        )
                    }
                    else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        // Request code 9001 ties this request to the check in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, arrayOf(
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                    }
                    else
                    {
                        // explain why the permission is needed before asking again
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "OK",
                                positiveAction = Runnable { ActivityCompat.requestPermissions(this, arrayOf(
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001) }
                        )
                    }
                }
            }
        }
    }

    // Only ivRight has this listener, yet the tint routine may report either surface.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean
    {
        when (v?.id)
        {
            R.id.ivRight ->
            {
                logDebug("on touch")
                if (selectedPaint != null)
                {
                    // imageMatrix maps bitmap pixels to view coordinates, so its inverse takes the
                    // touch back to bitmap pixels. Example: with the bitmap drawn at twice its
                    // size and no offset, a touch at (300.6, 120.2) maps to (150.3, 60.1) and
                    // floors to pixel (150, 60).
                    val inverse = Matrix()
                    ivRight.imageMatrix.invert(inverse)

                    val touchPoint = floatArrayOf(event.x, event.y)
                    inverse.mapPoints(touchPoint)
                    val imageX = floor(touchPoint[0].toDouble()).toInt()
                    val imageY = floor(touchPoint[1].toDouble()).toInt()

                    // The tint routine gets both surface views and the pixel. The pair it returns
                    // names the tinted surface by view id together with its paint, or it returns
                    // null, and storePaint copes with every case.
                    val tintResult = ImageUtil.tintSurfaceByType(applicationContext,
                            16,
                            imageX, imageY, rlParent, selectedPaint!!, ivCeiling, ivRight)
                    storePaint(tintResult)
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false
            }
        }
        return false
    }

    private fun logDebug(message: String)
    {
        LogHelper.log(Kitchen4Activity::class.java.simpleName, message)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        // An interrupted permission request can deliver an empty result array, so emptiness is
        // checked before reading index 0.
        if (requestCode == 9001 && grantResults.isNotEmpty())
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ImageUtil.saveDrawingCache(this, rlParent, wallPaints)
            }
            else
            {
                // On denial the flag records whether the system would no longer show a rationale.
                // True sends the next save to the settings dialog instead of a new request.
                PermissionPrefs.setStoragePermissionFlag(this, !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }

    // Pops the newest history entry and repaints its surface from what remains. Example: popping
    // (right, B) from [(ceiling, null), (ceiling, A), (right, null), (right, B)] finds (right,
    // null) at index 2 as the newest right entry, so the right wall reloads its plain asset and
    // wallPaints[1] becomes null.
    private fun undoLastPaint()
    {
        if (undoColorHistoryList.isNotEmpty())
        {
            val maxIndex = undoColorHistoryList.size - 1
            val removedColor = undoColorHistoryList[maxIndex]
            logDebug("max index: $maxIndex")
            logDebug("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")

            undoColorHistoryList.removeAt(maxIndex)

            // If the pop empties the list, only the toast shows and no surface is repainted.
            if (undoColorHistoryList.isNotEmpty())
            {
                val colorToApply: Pair<Int, PaintColor?>
                if (removedColor.second != null)
                {
                    // Searches for the newest remaining entry on the same surface. pushUndoHistory
                    // puts a null entry before each surface's first paint, so a match normally
                    // remains; with no match, the search stays at index 0.
                    var maxIndexOfRemovedColor = 0
                    var index = 0
                    for (paint in undoColorHistoryList)
                    {
                        if (paint.first == removedColor.first)
                        {
                            if (index > maxIndexOfRemovedColor)
                            {
                                maxIndexOfRemovedColor = index
                            }
                        }
                        index++
                    }
                    logDebug("max index of removedColor: $maxIndexOfRemovedColor")
                    colorToApply = undoColorHistoryList[maxIndexOfRemovedColor]
                    logDebug("to be painted => image id: ${resources.getResourceName(colorToApply.first)}, color: ${colorToApply.second?.title}")
                }
                else
                {
                    // When the removed entry held no paint, the entry below it is dropped as well,
                    // and its surface goes back to its newest remaining entry.
                    val removedSurface = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first
                    if (undoColorHistoryList.isNotEmpty())
                    {
                        // Example: popping (right, null) from [(ceiling, null), (ceiling, A),
                        // (right, null)] also drops (ceiling, A), so the ceiling goes back to
                        // (ceiling, null), its plain asset. A surface with no remaining entry
                        // falls back to unpainted.
                        colorToApply = undoColorHistoryList.lastOrNull { it.first == removedSurface } ?: Pair(removedSurface, null)
                    }
                    else
                    {
                        Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                        return
                    }
                }

                // wallPaints is updated before the view so a later save matches what is shown. A
                // null paint reloads the plain asset, and any other paint tints the asset again.
                when (colorToApply.first)
                {
                    R.id.ivCeiling ->
                    {
                        wallPaints[0] = colorToApply.second
                        if (colorToApply.second == null)
                        {
                            ImageUtil.loadImageInto(this, ivCeiling, "assets://" + AssetPaths.kitchen4CeilingImagePath())
                        }
                        else
                        {
                            ImageUtil.tintImageFromAsset(this, ivCeiling,
                                    assetImageName = AssetPaths.kitchen4CeilingImagePath(), color = colorToApply.second!!)
                        }
                    }
                    R.id.ivRight ->
                    {
                        wallPaints[1] = colorToApply.second
                        if (colorToApply.second == null)
                        {
                            ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.kitchen4RightWallImagePath())
                        }
                        else
                        {
                            ImageUtil.tintImageFromAsset(this, ivRight,
                                    assetImageName = AssetPaths.kitchen4RightWallImagePath(), color = colorToApply.second!!)
                        }
                    }
                }

            }
            else
            {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            }
        }
        else
        {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
        }
    }

    // Reached for every tint result through storePaint. A null result only logs and adds nothing.
    private fun pushUndoHistory(paintInfo: Pair<Int, PaintColor?>?)
    {
        if (paintInfo != null)
        {
            // the first paint of a surface also records its unpainted state, so undo can restore it
            if (undoColorHistoryList.isNotEmpty())
            {
                // Scans for any earlier entry of this surface, so only a surface never seen before
                // gets the null entry.
                var found = false
                for (color in undoColorHistoryList)
                {
                    if (color.first == paintInfo.first)
                    {
                        found = true
                        break
                    }
                }
                if (!found)
                {
                    logDebug("not painted yet")
                    undoColorHistoryList.add(Pair(paintInfo.first, null))
                }
            }
            else
            {
                logDebug("First wall info")
                undoColorHistoryList.add(Pair(paintInfo.first, null))
            }
            // The paint entry goes after any null entry, so undoing it lands on that unpainted
            // state.
            undoColorHistoryList.add(paintInfo)
            logDebug("undo color list size: ${undoColorHistoryList.size}")
            for (color in undoColorHistoryList)
            {
                logDebug("${resources.getResourceName(color.first)}, color: ${color.second?.title}")
            }
        }
        else
        {
            logDebug("Paint info is null")
        }
    }

    // Records a tint result: the matching wallPaints slot takes its paint, then the same pair goes
    // onto the undo history.
    private fun storePaint(whichImage: Pair<Int, PaintColor?>?)
    {
        // Ids other than ivCeiling and ivRight, or a null pair, leave wallPaints unchanged, but a
        // non-null pair is still pushed to history.
        when (whichImage?.first)
        {
            R.id.ivCeiling -> wallPaints[0] = whichImage.second
            R.id.ivRight -> wallPaints[1] = whichImage.second
        }

        pushUndoHistory(whichImage)
    }
}
