/*
 * Pages through the colours of one group and product type in a three-column grid. loadPage either
 * downloads the page at the current offset through GetResponseTask or, offline, goes straight to
 * showPage. pageListener writes each downloaded colour through ColorDao and then also calls
 * showPage, so both paths end in the same place. colors is shared with the adapter, and its
 * trailing Boolean marks whether another page can be asked for. The adapter's load-more callback
 * advances offset before loading.
 */
package com.priviren.bergerpaintsnepal.category

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.ColorAdapter
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.callback.GetResponseTask
import com.priviren.bergerpaintsnepal.callback.Listener
import com.priviren.bergerpaintsnepal.data.loader.ColorDao
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.PaintColor
import com.priviren.bergerpaintsnepal.model.ProductType
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isNetworkConnected
import com.priviren.bergerpaintsnepal.util.show
import org.json.JSONObject

/**
 * Catalogue page: the colours of one group and type, ten at a time. Online, each page is first
 * downloaded into _tbl_colors; the rows shown always come from the database.
 */
class ColorGridFragment2 : Fragment() {

    private lateinit var colorGroup: ColorFamily
    private lateinit var colorType: ProductType
    private lateinit var adapter: ColorAdapter
    // PaintColor rows, then a Boolean load-more row while the last page was full.
    private val colors = ArrayList<Any>()
    /**
     * Rows already loaded before the current page; it grows by 10 per page, so the third page uses
     * offset 20.
     */
    private var offset = 0
    private var task: GetResponseTask? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_color_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both arguments are required; a missing one throws here.
        colorGroup = arguments!!.getParcelable("COLOR_GROUP")!!
        colorType = arguments!!.getParcelable("COLOR_TYPE")!!
        val layoutManager = GridLayoutManager(context, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The Boolean load-more row takes all three columns; each colour takes one.
            override fun getSpanSize(position: Int) = if (colors[position] is Boolean) 3 else 1
        }
        val rvColors = view.findViewById<RecyclerView>(R.id.rvColors)
        rvColors.layoutManager = layoutManager
        rvColors.addItemDecoration(SpacingItemDecoration(resources.getDimensionPixelSize(R.dimen.margin_8dp), 3))
        // The list and offset live on the fragment, so a recreated view starts again from the
        // first page instead of appending to stale rows.
        colors.clear()
        offset = 0
        adapter = ColorAdapter(context!!, colors)
        adapter.loadMoreListener = object : ColorAdapter.LoadMoreListener {
            override fun onLoadMore() {
                offset += 10
                loadPage()
            }
        }
        rvColors.adapter = adapter
        loadPage()
    }

    private fun loadPage() {
        if (isNetworkConnected(context!!)) {
            task = GetResponseTask(pageListener)
            task!!.execute("http://catalogue.example/api/color?group=${colorGroup.groupId}&type=${colorType.colorTypeId}&offset=$offset")
        } else {
            showPage()
        }
    }

    private val pageListener = object : Listener {
        override fun onReset() {
            // The first page shows the full spinner; later pages turn the trailing false row into
            // true and redraw only that row.
            if (colors.isEmpty()) {
                view!!.findViewById<View>(R.id.pbLoading).show()
            } else {
                colors[colors.size - 1] = true
                adapter.notifyItemChanged(colors.size - 1)
            }
        }

        override fun onMessage(msg: String) {
            val data = JSONObject(msg).getJSONArray("data")
            val dao = ColorDao(context!!)
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                val color = PaintColor()
                color.colorId = item.getInt("id")
                color.title = item.getString("title")
                color.colorCode = item.getString("color_code")
                color.colorHexCode = item.getString("color_hex_code")
                color.groupId = colorGroup.groupId
                color.colorTypeId = colorType.colorTypeId
                // Rows are matched through colorExists, so a colour seen on an earlier visit is
                // updated rather than inserted twice.
                if (dao.colorExists(color)) {
                    dao.updateColor(color)
                } else {
                    dao.insertColor(color)
                }
            }
            showPage()
        }

        override fun onWarning(msg: String) {
            view!!.findViewById<TextView>(R.id.tvNoData).text = msg
            // The database may still hold this page from an earlier visit.
            showPage()
        }
    }

    private fun showPage() {
        val page = ColorDao(context!!).getColorsPage(colorGroup.groupId, colorType.colorTypeId, offset)
        // The old load-more row is dropped before appending, so it always stays last.
        if (colors.isNotEmpty() && colors[colors.size - 1] is Boolean) {
            colors.removeAt(colors.size - 1)
        }
        colors.addAll(page)
        // With 25 colours the pages hold 10, 10 and 5, and only the first two get a load-more row
        // after them.
        if (page.size == 10) {
            colors.add(false)
        }
        adapter.notifyDataSetChanged()
        view!!.findViewById<View>(R.id.pbLoading).hide()
        // The empty message appears only when no page at all returned a colour.
        if (colors.isEmpty()) {
            view!!.findViewById<View>(R.id.tvNoData).show()
        } else {
            view!!.findViewById<View>(R.id.tvNoData).hide()
        }
    }

    override fun onDestroyView() {
        // A page still downloading must not call back into a view that is gone.
        task?.cancel(true)
        super.onDestroyView()
    }
}
