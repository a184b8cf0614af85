/*
 * Shows a colour catalogue screen: a horizontal list of colour groups above a tabbed pager of
 * product types for the selected group. Groups are fetched from the network when connected,
 * otherwise read from the local database, and network results are saved to that database before
 * the screen is drawn from it, so online and offline paths render the same way. Types load only
 * after a non-empty group list is shown, by the same network-or-database path. The two cached
 * lists and the selected index are shared by the loaders and the group click listener, which
 * rebuilds the pager for the tapped group.
 */
package com.priviren.bergerpaintsnepal.ui

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.ColorGroupAdapter
import com.priviren.bergerpaintsnepal.adapter.ColorTypePagerAdapter
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.customviews.CustomBoldTextView
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView
import com.priviren.bergerpaintsnepal.data.loader.ColorGroupDao
import com.priviren.bergerpaintsnepal.data.loader.ColorTypeDao
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.ProductType
import com.priviren.bergerpaintsnepal.util.LogHelper
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show
import org.json.JSONObject

class ColorCatalogueActivity : AppCompatActivity() {

    /**
     * Stays null until the first database read; the click listener and the type loader both index
     * into it with !!.
     */
    private var colorGroups: ArrayList<ColorFamily>? = null
    /**
     * Null until the types are read from the database; the click listener uses this null as a sign
     * that there are no pages to build yet.
     */
    private var colorTypes: ArrayList<ProductType>? = null
    /**
     * Starts at 0 to match the group that loadColorGroupsFromDb flags as selected.
     */
    private var selectedGroupIndex: Int = 0
    /**
     * Assigned only when the database returns at least one group, which is also the only case
     * where its click listener can fire.
     */
    private lateinit var colorGroupAdapter: ColorGroupAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_catalogue)
        setupToolbar()
        // The layout manager and spacing are attached here, before any fetch can set the adapter.
        setupCategoryList()
        fetchColorGroups()
    }

    private fun logDebug(message: String) {
        LogHelper.log(ColorCatalogueActivity::class.java.simpleName, message)
    }

    private fun fetchColorGroups() {
        if (isNetworkConnected(this@ColorCatalogueActivity)) {
            GetResponseTask(colorGroupCallback).execute("http://catalogue.example/api/colors")
        } else {
            loadColorGroupsFromDb()
        }
    }

    private fun setupToolbar() {
        val appbarlayout = findViewById<AppBarLayout>(R.id.appbarlayout)
        appbarlayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Alpha is the absolute value of offset divided by total scroll range: expanded
                // (offset 0) gives 0, fully collapsed gives 1, and with a range of 200 an offset
                // of -100 gives 0.5.
                findViewById<CustomRegularTextView>(R.id.tvTitle).setAlpha(Math.abs(verticalOffset / appBarLayout.getTotalScrollRange().toFloat()))
                findViewById<ImageButton>(R.id.ibToolbarBack).setAlpha(Math.abs(verticalOffset / appBarLayout.getTotalScrollRange().toFloat()))
                findViewById<ImageView>(R.id.ivToolbarLogo).setAlpha(Math.abs(verticalOffset / appBarLayout.getTotalScrollRange().toFloat()))
            }
        })
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        if (ab != null) {
            // The built-in title is turned off because tvTitle, faded by the listener above, shows
            // the title instead.
            ab.setDisplayShowTitleEnabled(false)
        }

        // The expanded header and the collapsed toolbar each have their own back button, and both
        // close the screen.
        findViewById<ImageButton>(R.id.ibBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<ImageButton>(R.id.ibToolbarBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    private fun loadColorGroupsFromDb() {
        val dao = ColorGroupDao(this@ColorCatalogueActivity)
        colorGroups = dao.getAllColorGroups()
        if (colorGroups != null && !colorGroups!!.isEmpty()) {
            // Flags the first group so the adapter can draw it as selected, matching
            // selectedGroupIndex.
            colorGroups!![0].isSelected = true
            colorGroupAdapter = ColorGroupAdapter(this@ColorCatalogueActivity, colorGroups!!)
            colorGroupAdapter.setOnItemClickListener(colorGroupClickListener)

            val colorCategoryRecyclerView = findViewById<RecyclerView>(R.id.rvColorCategory)
            colorCategoryRecyclerView.setAdapter(colorGroupAdapter)

            // Types are requested only here, because loadColorTypesFromDb reads colorGroups[0] and
            // needs a non-empty list.
            fetchColorTypes()
        } else {
            findViewById<View>(R.id.tvNoData).show()
            findViewById<View>(R.id.llDataContainer).hide()
            findViewById<View>(R.id.pbLoading).hide()
        }
    }

    private val colorGroupCallback = object : Listener {
        // Loading state: shows the spinner and hides the empty message, the tabs and the group
        // list until a result arrives.
        override fun onReset() {
            findViewById<View>(R.id.pbLoading).show()
            findViewById<View>(R.id.tvNoData).hide()
            findViewById<View>(R.id.tlType).hide()
            findViewById<View>(R.id.rvColorCategory).hide()
        }

        override fun onMessage(message: String) {
            logDebug("color group response: $message")
            // Expects an object with a "data" array whose items each have id, title, slug,
            // color_code, color_hex_code and order; a missing key makes getInt or getString throw
            // JSONException, which this method does not catch.
            val jsonObject = JSONObject(message)
            val jsonArray = jsonObject.getJSONArray("data")
            for (index in 0..jsonArray.length() - 1) {
                val colorGroup = ColorFamily()
                val colorObject = jsonArray.getJSONObject(index)
                colorGroup.groupId = colorObject.getInt("id")
                colorGroup.title = colorObject.getString("title")
                colorGroup.slug = colorObject.getString("slug")
                colorGroup.colorHexCode = colorObject.getString("color_code")
                colorGroup.colorCode = colorObject.getString("color_hex_code")
                colorGroup.order = colorObject.getInt("order")
                // Update the cached group if it is already stored, otherwise insert it
                val colorGroupDao = ColorGroupDao(this@ColorCatalogueActivity)
                if (colorGroupDao.colorGroupExists(colorGroup)) {
                    colorGroupDao.updateColorGroup(colorGroup)
                } else {
                    colorGroupDao.insertColorGroup(colorGroup)
                }
            }

            // Shows the group list again after onReset hid it.
            findViewById<View>(R.id.rvColorCategory).show()

            // Draws from the database, not from the parsed array, so groups saved earlier but
            // missing from this response still appear.
            loadColorGroupsFromDb()
        }

        override fun onWarning(message: String) {
            logDebug("color group error: $message")
            // The warning text replaces the empty-state message, and the whole data container is
            // hidden.
            findViewById<View>(R.id.tvNoData).show()
            findViewById<View>(R.id.pbLoading).hide()
            findViewById<View>(R.id.llDataContainer).hide()
            findViewById<CustomBoldTextView>(R.id.tvNoData).setText(message)
        }
    }

    private fun loadColorTypesFromDb() {
        val dao = ColorTypeDao(this@ColorCatalogueActivity)
        colorTypes = dao.getAllColorTypes()
        // An empty or null list falls through to the same no-data state used for groups.
        if (colorTypes != null && !colorTypes!!.isEmpty()) {
            findViewById<View>(R.id.tlType).show()
            findViewById<View>(R.id.pbLoading).hide()
            findViewById<View>(R.id.tvNoData).hide()
            findViewById<View>(R.id.vpColors).show()

            // Always uses group 0, because clicks on other groups are ignored while colorTypes is
            // null, so no other group can be selected yet. A null title throws here.
            findViewById<CustomBoldTextView>(R.id.tvColorTitle).setText(colorGroups!![0].title!!.toUpperCase())
            val pagerAdapter = ColorTypePagerAdapter(supportFragmentManager, colorGroups!![0], colorTypes!!)
            findViewById<ViewPager>(R.id.vpColors).setAdapter(pagerAdapter)
            // Builds the tabs from the pager adapter's page titles.
            findViewById<TabLayout>(R.id.tlType).setupWithViewPager(findViewById(R.id.vpColors))
        } else {
            findViewById<View>(R.id.tvNoData).show()
            findViewById<View>(R.id.llDataContainer).hide()
            findViewById<View>(R.id.pbLoading).hide()
        }
    }

    private fun fetchColorTypes() {
        if (isNetworkConnected(this@ColorCatalogueActivity)) {
            GetResponseTask(colorTypeCallback).execute("http://catalogue.example/api/color-type")
        } else {
            loadColorTypesFromDb()
        }
    }

    private val colorTypeCallback = object : Listener {
        override fun onReset() {
            // Collapses the app bar with animation; the offset listener then fades the toolbar
            // title and back button to full opacity.
            findViewById<AppBarLayout>(R.id.appbarlayout).setExpanded(false, true)
            findViewById<View>(R.id.pbLoading).show()
            findViewById<View>(R.id.tvNoData).hide()
            findViewById<View>(R.id.tlType).hide()
        }

        override fun onMessage(message: String) {
            // The spinner is hidden on arrival; loadColorTypesFromDb hides it again on success.
            findViewById<View>(R.id.pbLoading).hide()
            val type = JSONObject(message)
            val data = type.getJSONArray("data")
            for (index in 0..data.length() - 1) {
                val typeObject = data.getJSONObject(index)
                val productType = ProductType()
                productType.colorTypeId = typeObject.getInt("id")
                productType.title = typeObject.getString("title")
                productType.slug = typeObject.getString("slug")
                // Unlike the group order, this order is read as a string and parsed, so a
                // non-numeric value throws NumberFormatException.
                productType.order = Integer.parseInt(typeObject.getString("order"))
                val typeDao = ColorTypeDao(this@ColorCatalogueActivity)
                // A type that is already stored is updated, otherwise it is inserted, so repeated
                // fetches do not duplicate rows.
                if (typeDao.exists(productType)) {
                    typeDao.updateColorType(productType)
                } else {
                    typeDao.insertColorType(productType)
                }
            }

            loadColorTypesFromDb()

        }

        // Same error state as the group warning, without the log line.
        override fun onWarning(message: String) {
            findViewById<View>(R.id.tvNoData).show()
            findViewById<View>(R.id.pbLoading).hide()
            findViewById<View>(R.id.llDataContainer).hide()
            findViewById<CustomBoldTextView>(R.id.tvNoData).setText(message)
        }
    }

    private val colorGroupClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Until the colour types have loaded there are no pages to build, so the chip stays as it is.
            val types = colorTypes ?: return
            // The old flag is cleared before the index moves, so only one group stays flagged:
            // going from 0 to a tap on 3 clears group 0, sets the index to 3 and flags group 3.
            colorGroups!![selectedGroupIndex].isSelected = false
            selectedGroupIndex = position
            colorGroups!![position].isSelected = true
            findViewById<CustomBoldTextView>(R.id.tvColorTitle).setText(colorGroups!![position].title!!.toUpperCase())
            // A full refresh redraws both the old and the new selected chip.
            colorGroupAdapter.notifyDataSetChanged()

            // Scrolls the tapped chip into view in the horizontal list.
            findViewById<RecyclerView>(R.id.rvColorCategory).smoothScrollToPosition(position)

            // A new adapter is built on each tap, so every type page is rebuilt for the tapped
            // group.
            val pagerAdapter = ColorTypePagerAdapter(supportFragmentManager, colorGroups!![position], types)

            findViewById<ViewPager>(R.id.vpColors).setAdapter(pagerAdapter)
        }
    }

    private fun setupCategoryList() {
        // Horizontal and not reversed, so groups run left to right in database order.
        findViewById<RecyclerView>(R.id.rvColorCategory).setLayoutManager(LinearLayoutManager(this@ColorCatalogueActivity, LinearLayoutManager.HORIZONTAL, false))
        // Adds spacing between chips, using the margin_12 dimension converted to pixels.
        findViewById<RecyclerView>(R.id.rvColorCategory).addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_12)))
    }
}
