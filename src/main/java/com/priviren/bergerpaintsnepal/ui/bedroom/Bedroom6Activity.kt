/*
 * Lets the user try paint colors on a bedroom picture made of a base image and three separate wall
 * layers, then save the result. onCreate loads the four asset images, and setupViews fills the
 * bottom sheet from the color group and type lists, or leaves when either list is empty. Tapping a
 * swatch in the selected-colors strip sets selectedPaint. A touch on ivCorner is mapped into image
 * pixels and handed to ImageUtil, whose returned view id and color pass through updateWallPaint
 * into wallPaints and undoHistory. undoLastColor walks that history backwards and repaints or
 * reloads one wall per step, and saving first passes a storage permission check whose request code
 * 9001 must match onRequestPermissionsResult.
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
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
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
import kotlinx.android.synthetic.main.activity_bedroom_6.*

class Bedroom6Activity : AppCompatActivity(),
        View.OnClickListener,
        View.OnTouchListener,
        ColorGridFragment.ColorGridCallback {

    // The color a wall touch applies; it stays null until a swatch in the selected-colors strip is
    // tapped, and onTouch ignores touches until then.
    private var selectedPaint: PaintColor? = null
    private lateinit var selectedColorAdapter: SelectedColorAdapter
    // Assigned only when at least one color group exists, and its listener is set at the same
    // time, so colorGroupListener can only run after this exists.
    private lateinit var colorGroupAdapter: ColorGroupAdapter

    // Index into colorGroupList of the highlighted group; it starts at 0 to match setupViews,
    // which marks the first group selected, so the listener can clear the old flag before setting
    // the new one.
    private var selectedGroupPosition = 0
    private var colorGroupList = arrayListOf<ColorFamily>()
    // Every product type, passed whole to each pager adapter together with the chosen group.
    private var colorList = arrayListOf<ProductType>()

    // Current paint per wall in the order left, front, corner; null means that wall shows its
    // plain asset. This array is what the save path hands to ImageUtil.saveDrawingCache.
    private val wallPaints = arrayOfNulls<PaintColor>(3)
    // Paint steps as (wall view id, color) pairs, oldest first, where a null color marks a wall's
    // unpainted state added just before that wall's first entry. Example: painting left red, left
    // blue, then front green gives
    // [(left,null),(left,red),(left,blue),(front,null),(front,green)].
    private val undoHistory = arrayListOf<Pair<Int, PaintColor?>>()

    // Handles taps in the selected-colors strip; position indexes the AppController items list
    // that the adapter shows.
    private val selectedColorListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Deselect all colors, then select only this one for painting
            (applicationContext as AppController).items.forEach {
                it.selectedForPaint = false
            }
            (applicationContext as AppController).items[position].selectedForPaint = true
            // The same shared list is reached through application here and applicationContext
            // above; the tapped entry becomes the paint for later touches.
            selectedPaint = (application as AppController).items[position]
            selectedColorAdapter.notifyDataSetChanged()
        }
    }

    // Switches the highlighted color group and rebuilds the pager for it with the full product
    // type list.
    private val colorGroupListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Clearing the old flag before overwriting selectedGroupPosition keeps exactly one
            // group marked; tapping the group that is already selected clears and then sets the
            // same flag.
            colorGroupList[selectedGroupPosition].isSelected = false
            selectedGroupPosition = position
            colorGroupList[position].isSelected = true

            // The group's title must be non-null here, or the !! throws.
            tvColorTitle.text = colorGroupList[position].title!!.toUpperCase()
            colorGroupAdapter.notifyDataSetChanged()

            // A new adapter is built on every group tap rather than updating the current one.
            val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                    colorGroupList[position], colorList)

            vpColors.adapter = colorTypeFragmentPagerAdapter
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        // Only ivCorner is registered for touches in setupClickListeners, so any other view falls
        // through to return false.
        when (view?.id) {
            R.id.ivCorner -> {
                logMessage("on touch")
                // With no paint chosen, the touch is not consumed and nothing is painted.
                val savedColor = selectedPaint ?: return false

                val projectMatrix = Matrix()
                val imageX: Double
                val imageY: Double

                val imageViewToInvert = ivCorner
                // Inverting imageMatrix gives the mapping from view coordinates back to
                // coordinates in the loaded image, which differ whenever the image is scaled or
                // shifted inside the view.
                imageViewToInvert.imageMatrix.invert(projectMatrix)

                val touch = floatArrayOf(event.x, event.y)
                // Example: if imageMatrix scales by 2 with no offset, a touch at (100.6, 50.2)
                // maps to (50.3, 25.1) and is floored to pixel (50, 25).
                projectMatrix.mapPoints(touch)
                imageX = Math.floor(touch[0].toDouble())
                imageY = Math.floor(touch[1].toDouble())

                val imageUtil = ImageUtil

                // The three wall views and rlParent are passed together; updateWallPaint matches
                // the returned pair's first value against the three wall ids and stores its second
                // value as the color.
                val changedImageElements = imageUtil.tintSurfaceByType(applicationContext, 12, imageX.toInt(),
                        imageY.toInt(), rlParent, savedColor, ivLeft, ivFront, ivCorner)

                updateWallPaint(changedImageElements)
            }
        }

        // Returning false leaves the event unconsumed, so the touch is never reported as handled.
        return false
    }

    // Slots 0 to 2 hold the left, front and corner walls for saving. A null pair or an unmatched id
    // leaves every slot as it was, and the undo step still records it.
    private fun updateWallPaint(paintInfo: Pair<Int, PaintColor?>?) {
        when (paintInfo?.first) {
            R.id.ivLeft -> wallPaints[0] = paintInfo!!.second
            R.id.ivFront -> wallPaints[1] = paintInfo!!.second
            R.id.ivCorner -> wallPaints[2] = paintInfo!!.second
        }
        recordUndoStep(paintInfo)
    }

    // Appends one step to undoHistory; a null pair is only logged and leaves undoHistory
    // unchanged.
    private fun recordUndoStep(wallInfo: Pair<Int, PaintColor?>?) {
        if (wallInfo == null) {
            logMessage("Paint info is null")
            return
        }

        // The first paint of a surface also records its unpainted state
        if (undoHistory.isEmpty()) {
            logMessage("First wall info")
            undoHistory.add(Pair(wallInfo.first, null))
        } else {
            // Otherwise the list is scanned for any earlier entry with the same view id. Only a
            // wall with none gets its unpainted marker, so each wall has one marker while it still
            // has entries.
            var imageExists = false
            for (historyItem in undoHistory) {
                if (historyItem.first == wallInfo.first) {
                    imageExists = true
                    break
                }
            }

            if (!imageExists) {
                logMessage("not painted yet")
                undoHistory.add(Pair(wallInfo.first, null))
            }
        }

        // The new step always lands after its wall's marker, so undoing it can fall back to that
        // marker.
        undoHistory.add(wallInfo)

        logMessage("undo color list size: " + undoHistory.size)
        // getResourceName needs first to be a real resource id and throws
        // Resources.NotFoundException otherwise; the logging in undoLastColor has the same need.
        undoHistory.forEach {
            logMessage("${resources.getResourceName(it.first)}, color: ${it.second?.title}")
        }
    }

    private fun logMessage(message: String) {
        LogHelper.log(Bedroom6Activity::class.java.simpleName, message)
    }

    // Loads the base picture and the three wall layers from assets before setupViews, which may
    // finish the activity when no colors are stored.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bedroom_6)

        val imagePath = AssetPaths.IMAGE_MAIN_PATH
        val leftWallPath = AssetPaths.leftWallPath
        val frontWallPath = AssetPaths.frontWallPath
        val cornerPath = AssetPaths.cornerPath

        val imageUtil = ImageUtil
        imageUtil.loadImageInto(this@Bedroom6Activity, ivMainImage, "assets://$imagePath")
        imageUtil.loadImageInto(this@Bedroom6Activity, ivLeft, "assets://$leftWallPath")
        imageUtil.loadImageInto(this@Bedroom6Activity, ivFront, "assets://$frontWallPath")
        imageUtil.loadImageInto(this@Bedroom6Activity, ivCorner, "assets://$cornerPath")

        setupViews()
        setupClickListeners()
    }

    // Back first collapses an expanded color sheet; only a press while the sheet is not expanded
    // leaves the activity.
    override fun onBackPressed() {
        val behavior = BottomSheetBehavior.from(llColors)
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    // Builds the selected-colors strip, the color sheet and the group and type pickers. An empty
    // group list sends the user to ColorCatalogueActivity, while an empty type list only shows the
    // message and finishes.
    private fun setupViews() {
        rvSelectedColors.layoutManager = LinearLayoutManager(this@Bedroom6Activity, LinearLayoutManager.HORIZONTAL,
                false)

        (applicationContext as AppController).items.clear()
        // Clearing the shared items list first means each new Bedroom6Activity starts with an
        // empty strip. The adapter holds that same list, so later changes show after
        // notifyDataSetChanged.
        selectedColorAdapter = SelectedColorAdapter(this@Bedroom6Activity, (applicationContext as AppController).items)
        selectedColorAdapter.setOnItemClickListener(selectedColorListener)
        rvSelectedColors.adapter = selectedColorAdapter

        val sheetBehavior = BottomSheetBehavior.from<LinearLayout>(llColors)
        // A peek height of 0 hides the sheet completely when collapsed. BottomSheetBehavior.from
        // returns the behavior attached to llColors, so the next lines open that same sheet at
        // start.
        sheetBehavior.peekHeight = 0

        val baseSheetBehavior = BottomSheetBehavior.from<LinearLayout>(llColors)
        baseSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        rvColorCategory.layoutManager = LinearLayoutManager(this@Bedroom6Activity, LinearLayoutManager.HORIZONTAL,
                false)

        rvColorCategory.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

        val colorGroupDao = ColorGroupDao(this@Bedroom6Activity)
        colorGroupList = colorGroupDao.getAllColorGroups()

        // colorGroupAdapter is assigned only inside this branch.
        if (colorGroupList.isNotEmpty()) {
            colorGroupList[0].isSelected = true

            colorGroupAdapter = ColorGroupAdapter(this@Bedroom6Activity, colorGroupList)
            colorGroupAdapter.setOnItemClickListener(colorGroupListener)
            rvColorCategory.adapter = colorGroupAdapter

            tvColorTitle.text = colorGroupList[0].title!!.toUpperCase()

            val colorTypeDao = ColorTypeDao(this@Bedroom6Activity)
            colorList = colorTypeDao.getAllColorTypes()

            if (colorList.isNotEmpty()) {
                val colorTypeFragmentPagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
                        colorGroupList[0], colorList)

                vpColors.adapter = colorTypeFragmentPagerAdapter
                // The tabs are tied to the pager once here; colorGroupListener later swaps only
                // the pager's adapter.
                tlType.setupWithViewPager(vpColors)
            } else {
                Toast.makeText(this@Bedroom6Activity,
                        "Please go to color catalogue page and download some colors.",
                        Toast.LENGTH_SHORT).show()
                // Unlike the empty group case, no catalogue screen is opened here.
                finish()
            }
        } else {
            Toast.makeText(this@Bedroom6Activity,
                    "Please go to color catalogue page and download some colors.",
                    Toast.LENGTH_SHORT).show()

            startActivity(Intent(this@Bedroom6Activity, ColorCatalogueActivity::class.java))
            finish()
        }
    }

    // Camera and gallery entries are hidden, and painting is reached only through touches on
    // ivCorner.
    private fun setupClickListeners() {
        llAddMore.setOnClickListener(this@Bedroom6Activity)
        llCamera.hide()
        llGallery.hide()
        llUndo.setOnClickListener(this@Bedroom6Activity)
        llSave.setOnClickListener(this@Bedroom6Activity)
        ivCorner.setOnTouchListener(this@Bedroom6Activity)
        tvDone.setOnClickListener(this@Bedroom6Activity)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Without storage permission, save turns into a permission request or a trip to
            // settings; with it, rlParent and wallPaints go straight to
            // ImageUtil.saveDrawingCache.
            R.id.llSave -> if (!PermissionPrefs.hasStoragePermission(this)) {
                // The flag is written in onRequestPermissionsResult after a denial; while it is
                // false, the system permission dialog can still be asked for.
                if (!PermissionPrefs.getStoragePermissionFlag(this)) {
                    // When Android reports that a rationale should be shown, a dialog explains
                    // first and its OK button makes the request; otherwise the request is made at
                    // once. Both paths use request code 9001, which onRequestPermissionsResult
                    // checks.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this@Bedroom6Activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AppUtil.showDialog(this@Bedroom6Activity,
                                message = "In order to take picture and paint, you should permit this app.",
                                positiveText = "OK",
                                positiveAction = Runnable {
                                    ActivityCompat.requestPermissions(this@Bedroom6Activity,
                                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                            9001)
                                }
                        )
                    } else {
                        ActivityCompat.requestPermissions(this@Bedroom6Activity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                9001)
                    }

                } else {
                    // With the flag set, the request is not made again; this dialog instead opens
                    // this app's details screen in system settings, where the permission can be
                    // granted by hand.
                    AppUtil.showDialog(this@Bedroom6Activity,
                            message = "In order to take picture and paint, you should permit this app.",
                            positiveText = "Ok",
                            positiveAction = Runnable {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                // The package: URI picks this app's own entry for the details
                                // screen.
                                intent.data = Uri.parse("package:" + this@Bedroom6Activity.packageName)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                this@Bedroom6Activity.startActivity(intent)
                            }
                    )
                }
            } else
                ImageUtil.saveDrawingCache(this@Bedroom6Activity, rlParent, wallPaints)
            // Undo needs no permission; add more opens the color sheet and done collapses it.
            R.id.llUndo -> undoLastColor()
            R.id.llAddMore -> BottomSheetBehavior.from<LinearLayout>(llColors)
                    .state = BottomSheetBehavior.STATE_EXPANDED
            R.id.tvDone -> BottomSheetBehavior.from<LinearLayout>(llColors)
                    .state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    // Removes the newest undo step and restores one wall from what remains: the wall's latest
    // remaining color is tinted on, or its plain asset is reloaded when that entry is the
    // unpainted marker, and wallPaints is set to match.
    private fun undoLastColor() {
        if (undoHistory.isEmpty()) {
            Toast.makeText(this@Bedroom6Activity, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val removedColor: Pair<Int, PaintColor?>
        val imageId: Int?

        val maxIndex = undoHistory.size - 1
        removedColor = undoHistory[maxIndex]
        logMessage("max index: $maxIndex")
        logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")

        // Remove last color
        undoHistory.removeAt(maxIndex)

        // If the removed step was the only one, nothing is left to restore and no view changes.
        if (undoHistory.isEmpty()) {
            Toast.makeText(this@Bedroom6Activity, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
            return
        }

        val imageColor: Pair<Int, PaintColor?>

        // With the example history from undoHistory, undoing (front,green) finds (front,null) at
        // index 3 and reloads the plain front wall. The next undo removes (front,null), takes the
        // else branch, also drops (left,blue) and tints the left wall red again.
        if (removedColor.second != null) {
            // Scans for the highest index holding the removed view id; the search starts at 0, so
            // when no entry matches, the entry at index 0 is the one restored.
            var maxSameImageIdIndex = 0
            for ((index, element) in undoHistory.withIndex()) {
                if (element.first == removedColor.first && index > maxSameImageIdIndex)
                    maxSameImageIdIndex = index
            }

            logMessage("max index of removedColor: $maxSameImageIdIndex")

            imageColor = undoHistory[maxSameImageIdIndex]
            logMessage("to be painted => image id: ${resources.getResourceName(imageColor.first)}," +
                    " color: ${imageColor.second?.title}")

        } else {
            // The removed entry was an unpainted state, so the step before it is dropped as well
            // and its view is restored from its latest remaining entry
            val removedImageId = undoHistory.removeAt(undoHistory.size - 1).first

            if (undoHistory.isEmpty()) {
                Toast.makeText(this@Bedroom6Activity, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
                return
            }

            // If the dropped step leaves no entries for its wall, that wall is reset to plain.
            imageColor = undoHistory.lastOrNull { it.first == removedImageId } ?: Pair(removedImageId, null)
        }

        imageId = imageColor.first
        val imageUtil = ImageUtil
        // Each branch keeps wallPaints in step with what the view shows, so a later save matches
        // the screen after the undo.
        when (imageId) {
            R.id.ivLeft -> {
                if (imageColor.second == null) {
                    wallPaints[0] = null
                    imageUtil.loadImageInto(this@Bedroom6Activity, ivLeft,
                            "assets://" + AssetPaths.leftWallPath)
                } else {
                    wallPaints[0] = imageColor.second
                    imageUtil.tintImageFromAsset(this@Bedroom6Activity, ivLeft,
                            AssetPaths.leftWallPath, imageColor.second!!)
                }
            }

            R.id.ivFront -> {
                if (imageColor.second == null) {
                    wallPaints[1] = null
                    imageUtil.loadImageInto(this@Bedroom6Activity, ivFront,
                            "assets://" + AssetPaths.frontWallPath)
                } else {
                    wallPaints[1] = imageColor.second
                    imageUtil.tintImageFromAsset(this@Bedroom6Activity, ivFront,
                            AssetPaths.frontWallPath, imageColor.second!!)
                }
            }

            R.id.ivCorner -> {
                wallPaints[2] = imageColor.second
                if (imageColor.second == null)
                    imageUtil.loadImageInto(this@Bedroom6Activity, ivCorner,
                            "assets://" + AssetPaths.cornerPath)
                else
                    imageUtil.tintImageFromAsset(this@Bedroom6Activity, ivCorner,
                            AssetPaths.cornerPath, imageColor.second!!)
            }
        }
    }

    // Handles the answer to the save-time request; any other request code, or an empty
    // grantResults, changes nothing.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            // Only one permission is requested, so only the first result is read. After a denial,
            // the flag becomes true when Android no longer wants a rationale shown, which sends
            // later saves to the settings dialog.
            requestCode == 9001 && grantResults.isNotEmpty() -> if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionPrefs.setStoragePermissionFlag(this@Bedroom6Activity,
                        !ActivityCompat.shouldShowRequestPermissionRationale(this@Bedroom6Activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            } else {
                // On grant, the save the user asked for runs at once, without another tap.
                ImageUtil.saveDrawingCache(this@Bedroom6Activity, rlParent, wallPaints)
            }
        }
    }

    // Called through ColorGridFragment.ColorGridCallback; refreshes the strip so it shows the
    // current contents of the shared items list.
    override fun onColorSelectionChanged() {
        selectedColorAdapter.notifyDataSetChanged()
    }
}
