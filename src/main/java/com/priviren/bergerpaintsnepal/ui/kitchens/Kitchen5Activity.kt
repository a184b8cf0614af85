/*
 * Lets the user paint a kitchen picture: a base image and three overlay images (left, ceiling and
 * right) are loaded from assets, and a bottom sheet of colour groups and product-type pages fills
 * a selected-colour list shared through AppController. Tapping an entry in that list sets
 * selectedPaint. A touch on the right image is mapped into image coordinates and passed with that
 * paint to ImageUtil.tintSurfaceByType. The returned wall id and colour are kept in wallColors and
 * pushed onto an undo history. Undo pops that history and redraws one wall, and Save writes the
 * layout's drawing cache with wallColors once storage permission is granted.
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

class Kitchen5Activity : AppCompatActivity(),
		View.OnClickListener,
		View.OnTouchListener,
		ColorGridFragment.ColorGridCallback {

	private lateinit var selectedColorAdapter: SelectedColorAdapter
	/**
	 * Stays null until a colour in the selected list is tapped, and onTouch ignores touches while
	 * it is null.
	 */
	private var selectedPaint: PaintColor? = null
	private lateinit var colorGroupAdapter: ColorGroupAdapter
	/**
	 * Index into colorGroupList of the highlighted group; it starts at 0 because setupColorViews
	 * flags the first group.
	 */
	private var selectedPosition = 0
	/**
	 * Clears selectedForPaint on every entry of the shared list and sets it on the tapped one, so
	 * only one colour is marked for painting; position indexes the same list the adapter displays.
	 */
	private val selectedColorListener: OnItemClickListener = object : OnItemClickListener {
		override fun onItemClick(position: Int) {
			for (color in (applicationContext as AppController).items) {
				color.selectedForPaint = false
			}
			(applicationContext as AppController).items[position].selectedForPaint = true

			selectedPaint = (application as AppController).items[position]

			selectedColorAdapter.notifyDataSetChanged()
		}
	}
	private var colorGroupList: ArrayList<ColorFamily> = ArrayList()
	private var colorTypeList: ArrayList<ProductType> = ArrayList()
	/**
	 * Ordered (wall view id, colour) pairs, where a null colour stands for the plain asset image
	 * of that wall.
	 */
	private val undoColorHistoryList = ArrayList<Pair<Int, PaintColor?>>()
	/**
	 * Slot 0 is the left wall, 1 the ceiling and 2 the right wall, the same mapping that
	 * saveWallColor and undoLastColor use; the array is handed to saveDrawingCache when saving.
	 */
	private val wallColors = arrayOfNulls<PaintColor>(3)

	/**
	 * A new pager adapter is built on each tap because ColorTypeFragmentPagerAdapter takes a
	 * single group when it is constructed.
	 */
	private val colorGroupListener: OnItemClickListener = object : OnItemClickListener {
		override fun onItemClick(position: Int) {
			// The old group is unflagged before selectedPosition is overwritten, so only one group
			// shows as selected.
			colorGroupList[selectedPosition].isSelected = false
			selectedPosition = position
			colorGroupList[position].isSelected = true

			findViewById<CustomBoldTextView>(R.id.tvColorTitle).text =
					colorGroupList[position].title!!.toUpperCase()

			colorGroupAdapter.notifyDataSetChanged()

			val pagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager,
					colorGroupList[position],
					colorTypeList)
			findViewById<ViewPager>(R.id.vpColors).adapter = pagerAdapter
		}
	}

	/**
	 * A null pair, or an id other than the three walls, leaves wallColors unchanged; the pair
	 * still goes to pushUndoHistory, which drops null.
	 */
	private fun saveWallColor(paintInfo: Pair<Int, PaintColor?>?) {
		when (paintInfo?.first) {
			R.id.ivLeft -> {
				wallColors[0] = paintInfo.second
			}
			R.id.ivCeiling -> {
				wallColors[1] = paintInfo.second
			}
			R.id.ivRight -> {
				wallColors[2] = paintInfo.second
			}
		}
		pushUndoHistory(paintInfo)
	}

	/**
	 * The first time a wall id appears, a (wall, null) baseline is inserted before its coloured
	 * entry. For example, painting the right wall red and then blue gives [(right,null),
	 * (right,red), (right,blue)].
	 */
	private fun pushUndoHistory(paintInfo: Pair<Int, PaintColor?>?) {
		if(paintInfo == null) {
			logMessage("Paint info is null")
			return
		}
		if(undoColorHistoryList.isNotEmpty()) {
			var alreadyRecorded = false
			for(undoItem in undoColorHistoryList) {
				if (undoItem.first == paintInfo.first) {
					alreadyRecorded = true
					break
				}
			}
			if(!alreadyRecorded) {
				logMessage("not painted yet")
				undoColorHistoryList.add(Pair(paintInfo.first, null))
			}
		} else {
			logMessage("First wall info")
			undoColorHistoryList.add(Pair(paintInfo.first, null))
		}
		undoColorHistoryList.add(paintInfo)
		logMessage("undo color list size: ${undoColorHistoryList.size}")

		// Logs the whole history after each push, naming every wall by its resource name.
		for((firstId, secondColor) in undoColorHistoryList) {
			logMessage("${resources.getResourceName(firstId)}, color: ${secondColor?.title}")
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_kitchen_5)
		loadWallImages()
		setupColorViews()
		setupClickListeners()
	}

	/**
	 * Only the right image gets a touch listener, so only touches on it start painting; the camera
	 * and gallery buttons are hidden on this screen.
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
	 * Removes the newest history entry and then redraws the affected wall from what is left in the
	 * history. It shows a toast when there is nothing left to restore.
	 */
	private fun undoLastColor() {
		if (undoColorHistoryList.isNotEmpty()) {
			val maxIndex = undoColorHistoryList.size - 1
			val removedColor = undoColorHistoryList[maxIndex]
			logMessage("max index: $maxIndex")
			logMessage("removed => image id: ${resources.getResourceName(removedColor.first)}, color: ${removedColor.second?.title}")
			undoColorHistoryList.removeAt(maxIndex)

			if (undoColorHistoryList.isNotEmpty()) {
				val undoPaint: Pair<Int, PaintColor?>
				// When the removed entry had a colour, the wall goes back to its latest remaining
				// entry. With [(right,null), (right,red), (right,blue)], removing blue finds index
				// 1, which is red. The loop records only indexes above 0, so index 0 is used when
				// no later entry matches.
				if (removedColor.second != null) {
					var maxWallIdIndex = 0
					for ((index, undo) in undoColorHistoryList.withIndex()) {
						// find 0 otherwise place with second w.r.t color change
						if(undo.first == removedColor.first && index > maxWallIdIndex) {
							maxWallIdIndex = index
						}
					}

					logMessage("max index of removedColor: $maxWallIdIndex")
					undoPaint = undoColorHistoryList[maxWallIdIndex]
					logMessage("to be painted => image id: ${resources.getResourceName(undoPaint.first)}, color: ${undoPaint.second?.title}")
				} else {
					// When the removed entry was a baseline, one more entry is popped. That
					// entry's wall is then restored from its last remaining entry, or from (wall,
					// null) if none is found.
					val removedWall = undoColorHistoryList.removeAt(undoColorHistoryList.size - 1).first

					if (undoColorHistoryList.isNotEmpty()) {
						undoPaint = undoColorHistoryList.lastOrNull { it.first == removedWall } ?: Pair(removedWall, null)
					} else {
						Toast.makeText(this, "Nothing to undo!!", Toast.LENGTH_SHORT).show()
						return
					}
				}

				// Updates wallColors as well as the image. A null colour reloads the plain asset,
				// and a colour re-tints that same asset path.
				when (undoPaint.first) {
					R.id.ivLeft -> {
						wallColors[0] = undoPaint.second
						val ivLeft = findViewById<ImageView>(R.id.ivLeft)
						if (undoPaint.second == null) {
							ImageUtil.loadImageInto(this@Kitchen5Activity, ivLeft, "assets://" + AssetPaths.leftImagePath())
						} else {
							ImageUtil.tintImageFromAsset(this@Kitchen5Activity, ivLeft, AssetPaths.leftImagePath(), undoPaint.second!!)
						}
					}
					R.id.ivCeiling -> {
						wallColors[1] = undoPaint.second
						val ivCeiling = findViewById<ImageView>(R.id.ivCeiling)

						if (undoPaint.second == null) {
							ImageUtil.loadImageInto(this@Kitchen5Activity, ivCeiling, "assets://" + AssetPaths.ceilingImagePath())
						} else {
							ImageUtil.tintImageFromAsset(this@Kitchen5Activity, ivCeiling, AssetPaths.ceilingImagePath(), undoPaint.second!!)
						}
					}
					R.id.ivRight -> {
						wallColors[2] = undoPaint.second
						val ivRight = findViewById<ImageView>(R.id.ivRight)
						if (undoPaint.second == null) {
							ImageUtil.loadImageInto(this@Kitchen5Activity, ivRight, "assets://" + AssetPaths.rightImagePath())
						} else {
							ImageUtil.tintImageFromAsset(this@Kitchen5Activity, ivRight, AssetPaths.rightImagePath(), undoPaint.second!!)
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
	 * The colour group list and the colour type list are loaded from their DAOs. Either list being
	 * empty ends the activity.
	 */
	private fun setupColorViews() {
		findViewById<RecyclerView>(R.id.rvSelectedColors).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

		(applicationContext as AppController).items.clear()
		// The shared list is emptied just before this line, so every launch starts with no picked
		// colours. The adapter wraps that same list, so colours added by the fragments show up
		// after notifyDataSetChanged.
		selectedColorAdapter = SelectedColorAdapter(this, (applicationContext as AppController).items)
		selectedColorAdapter.setOnItemClickListener(selectedColorListener)
		findViewById<RecyclerView>(R.id.rvSelectedColors).adapter = selectedColorAdapter

		// init the bottom sheet behavior
		BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).peekHeight = 0

		//show it
		BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED

		// setup color group recyclerView
		findViewById<RecyclerView>(R.id.rvColorCategory).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
		// Peek height 0 makes the collapsed sheet fully hidden, and the sheet opens expanded.
		findViewById<RecyclerView>(R.id.rvColorCategory).addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))

		// gather color categories
		colorGroupList = ColorGroupDao(this@Kitchen5Activity).getAllColorGroups()

		// With no downloaded groups, the user is sent to the catalogue and this screen finishes.
		if (colorGroupList.isEmpty()) {
			Toast.makeText(this@Kitchen5Activity, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
			startActivity(Intent(this@Kitchen5Activity, ColorCatalogueActivity::class.java))
			finish()
			return
		}

		// The first group is flagged to match selectedPosition's start value of 0.
		colorGroupList[0].isSelected = true

		// set category list into adapter
		colorGroupAdapter = ColorGroupAdapter(this, colorGroupList)
		colorGroupAdapter.setOnItemClickListener(colorGroupListener)
		findViewById<RecyclerView>(R.id.rvColorCategory).adapter = colorGroupAdapter

		//set title of color dialog
		findViewById<CustomBoldTextView>(R.id.tvColorTitle).text = colorGroupList[0].title!!.toUpperCase()

		// setup color types for the first group
		colorTypeList = ColorTypeDao(this@Kitchen5Activity).getAllColorTypes()

		// Unlike the empty-group case, this one finishes without opening the catalogue.
		if (colorTypeList.isEmpty()) {
			Toast.makeText(this@Kitchen5Activity, "Please go to color catalogue page and download some colors.", Toast.LENGTH_SHORT).show()
			finish()
			return
		}

		// The pager starts on the first group; colorGroupListener swaps in a new adapter when
		// another group is chosen.
		val pagerAdapter = ColorTypeFragmentPagerAdapter(supportFragmentManager, colorGroupList[0], colorTypeList)
		findViewById<ViewPager>(R.id.vpColors).adapter = pagerAdapter

		// setup with ViewPager
		findViewById<TabLayout>(R.id.tlType).setupWithViewPager(findViewById(R.id.vpColors))
	}

	/**
	 * Uses the same asset paths that undoLastColor reloads, so undoing back to null shows these
	 * untinted images again.
	 */
	private fun loadWallImages() {
		ImageUtil.loadImageInto(this@Kitchen5Activity, findViewById(R.id.ivMainImage), "assets://" + AssetPaths.mainImagePath())
		ImageUtil.loadImageInto(this@Kitchen5Activity, findViewById(R.id.ivLeft), "assets://" + AssetPaths.leftImagePath())
		ImageUtil.loadImageInto(this@Kitchen5Activity, findViewById(R.id.ivCeiling), "assets://" + AssetPaths.ceilingImagePath())
		ImageUtil.loadImageInto(this@Kitchen5Activity, findViewById(R.id.ivRight), "assets://" + AssetPaths.rightImagePath())
	}

	/**
	 * Called by the colour grid fragments when the shared list changes, so the selected-colour
	 * strip is redrawn.
	 */
	override fun onColorSelectionChanged() {
		selectedColorAdapter.notifyDataSetChanged()
	}

	/**
	 * Back first collapses an expanded colour sheet and leaves the screen only when the sheet is
	 * already collapsed.
	 */
	override fun onBackPressed() {
		val colorSheet = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors))

		if (colorSheet.state == BottomSheetBehavior.STATE_EXPANDED) {
			colorSheet.state = BottomSheetBehavior.STATE_COLLAPSED
		} else {
			super.onBackPressed()
		}
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.llAddMore -> {
				BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_EXPANDED
			}
			R.id.tvDone -> {       //collapse
				BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.llColors)).state = BottomSheetBehavior.STATE_COLLAPSED
			}
			R.id.llSave -> {
				// Without permission, the stored flag picks the path. If the flag is unset, the
				// app asks directly, or shows a rationale dialog first and then asks. If the flag
				// is set, a dialog offers the app's settings page instead, since a request would
				// not be shown.
				if (!PermissionPrefs.hasStoragePermission(this)) {
					if (!PermissionPrefs.getStoragePermissionFlag(this)) {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Request code 9001 must match the check in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9001)
						} else {
							AppUtil.showDialog(this,
									message = "In order to take picture and paint, you should permit this app.",
									positiveText = "OK",
									positiveAction = object : Runnable {
										override fun run() {
											ActivityCompat.requestPermissions(this@Kitchen5Activity,
													arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
													9001)
										}
									})
						}
					} else {
						AppUtil.showDialog(this,
								message = "In order to take picture and paint, you should permit this app.",
								positiveText = "Ok",
								positiveAction = object : Runnable {
									override fun run() {
										val settingsIntent = Intent()
										settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
										settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
										settingsIntent.data = Uri.parse("package:" + this@Kitchen5Activity.packageName)
										// Opening the settings as a new task with no history keeps
										// that page out of recents and off this activity's back
										// stack.
										settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK)
										startActivity(settingsIntent)
									}
								})
					}
				} else {
					val rootLayout = findViewById<RelativeLayout>(R.id.rlParent)
					ImageUtil.saveDrawingCache(this, rootLayout, wallColors)
				}
			}
			R.id.llUndo -> {
				undoLastColor()
			}
		}
	}

	/**
	 * On denial, the flag is set only when no rationale would be shown any more, which switches
	 * later save taps to the settings dialog. On a grant, the picture is saved at once, so the
	 * user need not tap Save again.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if (requestCode == 9001 && grantResults.isNotEmpty()) {
			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				PermissionPrefs.setStoragePermissionFlag(this,
						!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			} else {
				val rootLayout = findViewById<RelativeLayout>(R.id.rlParent)
				ImageUtil.saveDrawingCache(this, rootLayout, wallColors)
			}
		}
	}

	/**
	 * The touch is mapped through the inverted image matrix so tintSurfaceByType receives pixel
	 * coordinates of the drawable, not view coordinates. For example, with a scale of 2 and no
	 * offset, a touch at (100,50) becomes (50,25), floored to whole pixels.
	 */
	@SuppressLint("ClickableViewAccessibility")
	override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
		when (view?.id) {
			R.id.ivRight -> {
				logMessage("on touch")
				if (selectedPaint != null) {
					// map the touch point into the image's own coordinates
					val inverse = Matrix()
					findViewById<ImageView>(R.id.ivRight).imageMatrix.invert(inverse)
					val touchPoint = floatArrayOf(motionEvent.x, motionEvent.y)
					inverse.mapPoints(touchPoint)
					val imageX = Math.floor(touchPoint[0].toDouble())
					val imageY = Math.floor(touchPoint[1].toDouble())
					saveWallColor(ImageUtil.tintSurfaceByType(applicationContext,
							17,
							imageX.toInt(),
							imageY.toInt(),
							findViewById(R.id.rlParent),
							selectedPaint!!,
							findViewById(R.id.ivLeft),
							findViewById(R.id.ivCeiling),
							findViewById(R.id.ivRight)
					))
				}
			}
		}

		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false
	}

	/**
	 * Tags every log line with this activity's simple class name.
	 */
	private fun logMessage(content: String) {
		LogHelper.log(Kitchen5Activity::class.java.simpleName, content)
	}
}
