/*
 * Builds the virtual painter home screen. Two cards open the interior or exterior lists, and the
 * camera and gallery panels open the paint screen. A grid shows template categories fetched from
 * the network. onCreate sets up the toolbar, sizes the panels from measured widths with one-shot
 * pre-draw listeners, attaches click handling, prepares the grid and loads preview images. It
 * starts the category request only when a connection exists. Results come back through
 * categoryListener, which parses the JSON into categories and only then builds the adapter, so the
 * grid has no adapter when offline or when the request fails.
 */
package com.priviren.bergerpaintsnepal.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.adapter.TemplateCategoryAdapter
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.model.SlugBanner
import com.priviren.bergerpaintsnepal.ui.exterior.ExteriorListActivity
import com.priviren.bergerpaintsnepal.util.AssetPaths
import com.priviren.bergerpaintsnepal.util.ImageUtil
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show

import kotlinx.android.synthetic.main.activity_virtual_painter.*

import org.json.JSONObject

class VirtualPainterActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays null until a successful response is parsed. Both setUpCategoryAdapter and the item
     * click use !!, which holds because the adapter is only built after this list is filled.
     */
    private var categories: ArrayList<SlugBanner>? = null

    private fun logMessage(message: String) {
        LogHelper.log(VirtualPainterActivity::class.java.simpleName, message)
    }

    private fun setUpTemplateGrid() {
        // Two columns. The decoration below is also given a span count of 2, so both numbers must
        // change together.
        rvTemplates.layoutManager = GridLayoutManager(this, 2)
        // addItemDecoration stacks on every call, so spacing stays correct only because onCreate
        // calls this once.
        rvTemplates.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_8), 2))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_painter)

        setUpToolbar()
        setUpLayoutSizing()
        setUpCardClickListeners()
        setUpTemplateGrid()

        ImageUtil.loadImageInto(this, ivExterior, "assets://Exterior/Exterior1_old/exterior1_main.png")

        val interior: String = AssetPaths.interiorImagePath()
        ImageUtil.loadImageInto(this, ivInterior, "assets://" + interior)

        // When offline, no request is made, so pbLoading and rvTemplates keep whatever state the
        // layout gives them.
        if (isNetworkConnected(this)) {
            // categoryListener is a property initialised during construction, so it already exists
            // here even though it is declared lower in the class.
            GetResponseTask(categoryListener).execute("http://templates.example/api/image-category")
        }

    }

    /**
     * Routes clicks by view id. A null view or any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cvInterior -> {
                val intent: Intent = Intent(this, InteriorListActivity::class.java)
                startActivity(intent)
            }
            R.id.cvExterior -> {
                val intent: Intent = Intent(this, ExteriorListActivity::class.java)
                startActivity(intent)
            }
            R.id.rlCamera -> {
                val intent: Intent = Intent(this, PaintActivity::class.java)
                // PaintActivity gets the same key in both branches; only the value tells it camera
                // or gallery.
                intent.putExtra("METHOD_TYPE", "FROM_CAMERA")
                startActivity(intent)
            }
            R.id.rlGallery -> {
                val intent: Intent = Intent(this, PaintActivity::class.java)
                intent.putExtra("METHOD_TYPE", "FROM_GALLERY")
                startActivity(intent)
            }

        }
    }

    private fun setUpCardClickListeners() {
        cvExterior.setOnClickListener(this)
        cvInterior.setOnClickListener(this)
        rlCamera.setOnClickListener(this)
        rlGallery.setOnClickListener(this)
    }

    private fun setUpLayoutSizing() {
        // Each listener runs before the first draw, once widths are measured, then removes itself
        // so it doesn't resize again on every frame. Returning true lets that draw go ahead.
        ivSquareCamera.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val halfWidth = cvCamera.width / 2
                // Integer math truncates. Example: a cvCamera width of 401 gives a half of 200 and
                // a side of 150 px.
                val squareSide = (halfWidth * 3) / 4
                // The cast requires the view's parent to give FrameLayout params. A different
                // parent in the layout would throw ClassCastException.
                val layoutParams = ivSquareCamera.layoutParams as FrameLayout.LayoutParams
                layoutParams.width = squareSide
                layoutParams.height = squareSide
                ivSquareCamera.layoutParams = layoutParams
                ivSquareCamera.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        // Changing only the top margin leaves cvCamera's width as it is, so the other listeners
        // that read that width still get the same value.
        cvCamera.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = cvCamera.layoutParams as RelativeLayout.LayoutParams
                // The margin is one seventh of the card width. Example: 400 / 7f = 57.14, stored
                // as 57.
                val topMar: Int = (cvCamera.width / 7f).toInt()
                params.topMargin = topMar
                cvCamera.layoutParams = params
                cvCamera.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        viewBigCamera.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = viewBigCamera.layoutParams as FrameLayout.LayoutParams
                logMessage("camera bg width: " + cvCamera.width)
                // The height is three quarters of the camera card width. Example: 400 gives 300.
                params.height = (((cvCamera.width) * 3) / 4)
                viewBigCamera.layoutParams = params
                viewBigCamera.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        llTextContainer.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = llTextContainer.layoutParams as RelativeLayout.LayoutParams
                // The margin is the width divided by 3 and multiplied by 1.4. Example: 400 / 3f ×
                // 1.4 = 186.67, cut to 186.
                val topMar = ((cvCamera.width) / 3f) * 1.4f
                params.topMargin = topMar.toInt()
                llTextContainer.layoutParams = params
                llTextContainer.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        // The OR adds the underline flag and keeps the flags already set.
        tvTitleCamera.paintFlags = tvTitleCamera.paintFlags or Paint.UNDERLINE_TEXT_FLAG


        // The browse panel repeats the camera sizing exactly, but every value comes from
        // cvBrowse's width.
        ivSquareBrowse.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val halfWidth = cvBrowse.width / 2
                val squareSide = (halfWidth * 3) / 4
                val layoutParams = ivSquareBrowse.layoutParams as FrameLayout.LayoutParams
                layoutParams.width = squareSide
                layoutParams.height = squareSide
                ivSquareBrowse.layoutParams = layoutParams
                ivSquareBrowse.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        cvBrowse.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = cvBrowse.layoutParams as RelativeLayout.LayoutParams
                val topMar: Int = (cvBrowse.width / 7f).toInt()
                params.topMargin = topMar
                cvBrowse.layoutParams = params
                cvBrowse.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        viewBigBrowse.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = viewBigBrowse.layoutParams as FrameLayout.LayoutParams
                logMessage("camera bg width: " + cvBrowse.width)
                params.height = (((cvBrowse.width) * 3) / 4)
                viewBigBrowse.layoutParams = params
                viewBigBrowse.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        llBrowseTextContainer.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = llBrowseTextContainer.layoutParams as RelativeLayout.LayoutParams
                val topMar = ((cvBrowse.width) / 3f) * 1.4f
                params.topMargin = topMar.toInt()
                llBrowseTextContainer.layoutParams = params
                llBrowseTextContainer.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })

        tvTitleBrowse.paintFlags = tvTitleBrowse.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun setUpToolbar() {
        // Alpha is |offset| / totalScrollRange. Expanded, the offset is 0 and the toolbar items
        // are invisible. Fully collapsed, the offset is -range and alpha is 1. Example: range 200
        // and offset -50 give 0.25.
        appbarlayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                tvTitle.alpha = Math.abs(i.toFloat() / appBarLayout.totalScrollRange)
                ibToolbarBack.alpha = Math.abs(i.toFloat() / appBarLayout.totalScrollRange)
                ivToolbarLogo.alpha = Math.abs(i.toFloat() / appBarLayout.totalScrollRange)
            }
        })

        setSupportActionBar(toolbar)
        // The default title is turned off, so the only title shown is tvTitle, which fades in as
        // the bar collapses.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Both back buttons just call finish().
        ibBack.setOnClickListener {
            finish()
        }

        ibToolbarBack.setOnClickListener {
            finish()
        }
    }


    /**
     *
     * ========================================================================================
     * |                      TEMPLATE CATEGORY LIST                       |
     * =========================================================================================
     *
     */

    private fun setUpCategoryAdapter() {
        // Only onMessage calls this, after categories is filled. Each call sets a new adapter in
        // place of the old one.
        val adapter = TemplateCategoryAdapter(this, categories!!)
        adapter.setListener(object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                val intent = Intent(this@VirtualPainterActivity, TemplateListActivity::class.java)
                // The position indexes the same list the adapter was built from. The chosen
                // SlugBanner goes to TemplateListActivity under "TEMPLATE_CATEGORY".
                intent.putExtra("TEMPLATE_CATEGORY", categories!![position])
                startActivity(intent)

            }
        })
        rvTemplates.adapter = adapter
    }

    private val categoryListener = object : Listener {
        // Shows the progress bar and hides the grid.
        override fun onReset() {
            pbLoading.show()
            rvTemplates.hide()
        }

        // Visibility is switched before parsing. A missing key or a non-numeric order throws from
        // here, leaving the grid visible with no adapter.
        override fun onMessage(response: String) {
            logMessage("template category success: $response")
            rvTemplates.show()
            pbLoading.hide()
            val json = JSONObject(response)
            val dataArray = json.getJSONArray("data")
            // Each response builds a fresh list, dropping any earlier categories.
            categories = ArrayList()

            for (i in 0 until dataArray.length()) {
                val categoryJson = dataArray.getJSONObject(i)
                val categoryId = categoryJson.getInt("id")
                val title = categoryJson.getString("title")
                val slug = categoryJson.getString("slug")
                val image = categoryJson.getString("image")
                // The order value arrives as a JSON string and is parsed, so "3" becomes 3.
                val order = Integer.parseInt(categoryJson.getString("order"))
                val category = SlugBanner(categoryId, title, slug, image, order)
                categories!!.add(category)
            }
            // The adapter is only attached once every category is added, so the list it receives
            // is complete.
            setUpCategoryAdapter()

        }

        // Only the progress bar is hidden. categories and the grid's visibility stay as they were.
        override fun onWarning(error: String) {
            logMessage("template category fail: $error")
            pbLoading.hide()
        }
    }
}
