/*
 * Lets the user repaint the right wall of a bedroom photo with colours picked from a bottom sheet,
 * undo those changes step by step, and save the result. Colours the user chooses go into the
 * shared item list on AppController and show in a horizontal list. Tapping one of them sets
 * selectedPaint. A touch on the wall then tints the touched surface through ImageUtil and returns
 * a (view id, colour) pair. That pair updates currentPaints, which saving reads, and it is
 * appended to undoHistory, which undoLastColor walks backwards. Saving needs storage permission,
 * so it either runs at once or goes through the permission request and its result callback.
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
import kotlinx.android.synthetic.main.activity_bedroom_2.*

class Bedroom2Activity : AppCompatActivity(),
        View.OnClickListener,
        View.OnTouchListener,
        ColorGridFragment.ColorGridCallback
{
    // Only one chosen colour is active at a time: every flag in the shared list is cleared before
    // the tapped item is flagged and stored in selectedPaint.
    private val selectedColorListener = object : OnItemClickListener
    {
        override fun onItemClick(position: Int)
        {
            for (paint in (applicationContext as AppController).items)
            {
                paint.selectedForPaint = false
            }

            (applicationContext as AppController).items[position].selectedForPaint = true
            selectedPaint = (application as AppController).items[position]

            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Moves the selection from the previously chosen colour family to the tapped one and rebuilds
    // the colour pager for that family.
    private val colorGroupListener = object : OnItemClickListener
    {
        override fun onItemClick(position: Int)
        {
            // colorGroupIndex starts at 0, matching the group that initViews pre-selects, so the
            // old flag is always the one being cleared.
            colorGroups[colorGroupIndex].isSelected = false
            colorGroupIndex = position
            colorGroups[position].isSelected = true

            tvColorTitle.text = colorGroups[position].title!!.toUpperCase()

            colorGroupAdapter.notifyDataSetChanged()

            // A new pager adapter is built on each tap, so the tabs and pages show only the
            // product types of the newly chosen family.
            var colorTypePagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[position], colorItems)
            vpColors.adapter = colorTypePagerAdapter
        }
    }

    // Slot 0 holds the colour currently on the right wall, or null while it is unpainted;
    // saveDrawingCache receives the whole array.
    private val currentPaints: Array<PaintColor?> = arrayOfNulls(1)
    // Each entry is a painted view id and the colour applied to it, oldest first; a null colour
    // stands for the unpainted image.
    private val undoHistory: ArrayList<Pair<Int, PaintColor?>> = ArrayList()

    // Only a result for ivRight changes currentPaints; every entry, null included, is passed on to
    // recordUndoStep.
    private fun recordPaint(entry: Pair<Int, PaintColor?>?)
    {
        if (entry?.first == R.id.ivRight)
        {
            currentPaints[0] = entry?.second
        }

        recordUndoStep(entry)
    }

    private fun logMessage(message: String)
    {
        LogHelper.log(Bedroom2Activity::class.java.simpleName, message)
    }

    // Appends the entry, first inserting a (view id, null) placeholder if this view has no entry
    // yet. For example, painting the wall red and then blue gives [(right, null), (right, red),
    // (right, blue)].
    private fun recordUndoStep(entry: Pair<Int, PaintColor?>?)
    {
        if (entry == null)
        {
            logMessage("Paint info is null")
            return
        }

        // Before a surface is painted for the first time, remember its unpainted state
        if (!undoHistory.isEmpty())
        {
            var exists = false

            for (item in undoHistory)
            {
                if (item.first == entry.first)
                {
                    exists = true
                    break
                }
            }

            if (!exists)
            {
                logMessage("not painted yet")
                undoHistory.add(Pair(entry.first, null))
            }
        }
        else
        {
            logMessage("First wall info")
            undoHistory.add(Pair(entry.first, null))
        }

        // The new colour always goes after any placeholder, so undoing back past it restores the
        // unpainted image.
        undoHistory.add(entry)

        logMessage("undo color list size: " + undoHistory.size)

        for (item in undoHistory)
        {
            logMessage(resources.getResourceName(item.first) + ", color: " + item.second?.title)
        }
    }

    // Drops the newest entry and redraws the wall from the entry that now applies. With [(right,
    // null), (right, red), (right, blue)], one undo removes blue and repaints red. A second undo
    // removes red and reloads the plain image. A third undo removes the placeholder, leaves the
    // list empty and shows the toast.
    private fun undoLastColor()
    {
        if (undoHistory.isEmpty())
        {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val maxIndex = undoHistory.size - 1
        val removedColor = undoHistory[maxIndex]

        logMessage("max index: " + maxIndex)
        logMessage("removed => image id: " + resources.getResourceName(removedColor.first) + ", color: " + removedColor.second?.title)

        undoHistory.removeAt(maxIndex)

        // Emptying the list by this removal means only a placeholder was left, so there is nothing
        // to redraw.
        if (undoHistory.isEmpty())
        {
            Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val toBePaintedColor: Pair<Int, PaintColor?>

        // A coloured entry was removed, so the wall takes the last remaining entry for the same
        // view id. The search starts from index 0, so with no match it falls back to the first
        // entry.
        if (removedColor.second != null)
        {
            var index = 0
            var maxIndexOfRemoved = 0

            for (item in undoHistory)
            {
                if (item.first == removedColor.first)
                {
                    if (index > maxIndexOfRemoved)
                    {
                        maxIndexOfRemoved = index
                    }
                }

                index++
            }

            logMessage("max index of removedColor: " + maxIndexOfRemoved)

            toBePaintedColor = undoHistory[maxIndexOfRemoved]
            logMessage("to be painted => image id: " + resources.getResourceName(toBePaintedColor.first) + ", color: " + toBePaintedColor.second?.title)
        }
        else
        {
            // A placeholder was removed, so the entry before it is discarded too and the one
            // before that is redrawn.
            undoHistory.removeAt(undoHistory.size - 1)

            if (undoHistory.isEmpty())
            {
                Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }

            toBePaintedColor = undoHistory[undoHistory.size - 1]
        }

        // Only ivRight is redrawn here. A null colour reloads the untinted asset; otherwise the
        // asset is tinted again, and currentPaints is kept in step either way.
        if (toBePaintedColor.first == R.id.ivRight)
        {
            val paintColor: PaintColor? = toBePaintedColor.second

            if (paintColor == null)
            {
                currentPaints[0] = null
                ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.bedroom2RightWall)
            }
            else
            {
                currentPaints[0] = paintColor
                ImageUtil.tintImageFromAsset(this, ivRight, AssetPaths.bedroom2RightWall, paintColor)
            }
        }
    }

    private lateinit var selectedColorAdapter: SelectedColorAdapter
    private var selectedPaint: PaintColor? = null
    private lateinit var colorGroupAdapter: ColorGroupAdapter
    private var colorGroupIndex = 0
    private var colorGroups: ArrayList<ColorFamily> = ArrayList()
    private var colorItems: ArrayList<ProductType> = ArrayList()

    // Sets up the selected-colour strip, the bottom sheet, the colour families and the type pager.
    // It stops early when no catalogue data has been downloaded.
    private fun initViews()
    {
        rvSelectedColors.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        (applicationContext as AppController).items.clear()
        selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        val colorSheetBehavior = BottomSheetBehavior.from(llColors)
        // A peek height of 0 hides the sheet completely when it collapses; it then opens fully
        // expanded.
        colorSheetBehavior.peekHeight = 0

        val colorSheet = BottomSheetBehavior.from(llColors)
        colorSheet.state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        // Get the list of color categories to select color type
        colorGroups = ColorGroupDao(this).getAllColorGroups()

        // Without colour families the user is sent to the catalogue screen. A missing product-type
        // list, checked below, only closes this screen.
        if (colorGroups.isEmpty())
        {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, ColorCatalogueActivity::class.java))
            finish()
            return
        }

        // The first family starts selected, which matches the initial value of colorGroupIndex
        // used by colorGroupListener.
        colorGroups[0].isSelected = true

        colorGroupAdapter = ColorGroupAdapter(this, colorGroups)
        colorGroupAdapter.setOnItemClickListener(colorGroupListener)
        rvColorCategory.adapter = colorGroupAdapter

        tvColorTitle.text = colorGroups[0].title!!.toUpperCase()

        colorItems = ColorTypeDao(this).getAllColorTypes()

        if (colorItems.isEmpty())
        {
            Toast.makeText(this, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val colorTypePagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroups[0], colorItems)
        vpColors.adapter = colorTypePagerAdapter

        // Linking the tabs after the adapter is set makes them take their titles from the pager's
        // pages.
        tlType.setupWithViewPager(vpColors)
    }

    private fun initClickListeners()
    {
        llAddMore.setOnClickListener(this)
        // Camera and gallery options are hidden on this screen; only the right wall takes touches
        // for painting.
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this)
        llSave.setOnClickListener(this)
        ivRight.setOnTouchListener(this)
        tvDone.setOnClickListener(this)
    }

    // Called by ColorGridFragment when its selection changes, so the strip re-reads the shared
    // item list.
    override fun onColorSelectionChanged()
    {
        selectedColorAdapter.notifyDataSetChanged()
    }

    // Back first collapses an expanded colour sheet; only a second press leaves the screen.
    override fun onBackPressed()
    {
        val colorSheet = BottomSheetBehavior.from(llColors)

        if (colorSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            val colorSheetBehavior = BottomSheetBehavior.from(llColors)
            colorSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?)
    {
        when (view?.id)
        {
            R.id.tvDone                 ->
            {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_COLLAPSED
            }

            R.id.llAddMore              ->
            {
                BottomSheetBehavior.from(llColors).state = BottomSheetBehavior.STATE_EXPANDED
            }

            R.id.llUndo                 ->
            {
                undoLastColor()
            }

            // Saving needs WRITE_EXTERNAL_STORAGE. If the stored flag records an earlier denial
            // with no further prompts allowed, the dialog opens this app's system settings
            // instead. Otherwise a rationale dialog or a direct request is used, all with request
            // code 9001.
            R.id.llSave                 ->
            {
                if (!PermissionPrefs.hasStoragePermission(this))
                {
                    if (PermissionPrefs.getStoragePermissionFlag(this))
                    {
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "Ok",
                                positiveAction = Runnable {
                                    val intent = Intent()
                                    intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                                    intent.data = Uri.parse("package:" + packageName)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    startActivity(intent)
                                })
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        AppUtil.showDialog(this,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "OK",
                                positiveAction = Runnable { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001) })
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
                    }

                    return
                }

                // Permission is already held, so the layout is captured at once together with the
                // colour in currentPaints.
                ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
            }
        }
    }

    // setContentView must run before the synthetic view properties are used. Both base images load
    // before initViews, which may finish the activity.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bedroom_2)

        ImageUtil.loadImageInto(this, ivMainImage, "assets://" + AssetPaths.bedroom2MainImage)
        ImageUtil.loadImageInto(this, ivRight, "assets://" + AssetPaths.bedroom2RightWall)

        initViews()
        initClickListeners()
    }

    // Code 9001 ties this result to the save request. A denial stores whether Android will no
    // longer show a rationale, which makes the next save open settings. A grant goes straight on
    // to saving.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        if (requestCode == 9001 && grantResults.isNotEmpty())
        {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                PermissionPrefs.setStoragePermissionFlag(this, !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
            else
            {
                ImageUtil.saveDrawingCache(this, rlParent, currentPaints)
            }
        }
    }

    // A touch does nothing until a colour is picked. Otherwise the point is tinted, and the result
    // goes to recordPaint for currentPaints and undo history.
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean
    {
        when (view?.id)
        {
            R.id.ivRight          ->
            {
                logMessage("on touch")

                selectedPaint?.let {

                    // Map the touch point into the image's pixel coordinates
                    val invert = Matrix()
                    val imageView = ivRight
                    // The inverted image matrix maps view coordinates to bitmap pixels. For
                    // example, with a 2x scale and no offset, a touch at (100, 50) maps to pixel
                    // (50, 25).
                    imageView.imageMatrix.invert(invert)
                    val point = floatArrayOf(event.x, event.y)
                    invert.mapPoints(point)
                    val xTouchImageCoord = Math.floor(point[0].toDouble()).toInt()
                    val yTouchImageCoord = Math.floor(point[1].toDouble()).toInt()

                    // The pair returned here, possibly null, carries the painted view id and
                    // colour to recordPaint.
                    val paintedObject = ImageUtil.tintSurfaceByType(applicationContext, 8, xTouchImageCoord, yTouchImageCoord, rlParent, it, ivRight)

                    recordPaint(paintedObject)
                }

            }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
