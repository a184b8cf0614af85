/*
 * Shows the colors of one family and product type in a three-column grid, and lets the user toggle
 * each color in or out of a selection list held on the AppController application object. onAttach
 * keeps the host as a ColorGridCallback when it implements one, and onCreate reads the family and
 * type from the arguments. onViewCreated loads the colors from ColorDao, marks those already in
 * the shared list, and shows either the grid or the no-data text. Each tap edits the shared list,
 * flips that item's flag, redraws the grid and notifies the host.
 */
package com.priviren.bergerpaintsnepal.category

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.adapter.ColorAdapter
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration
import com.priviren.bergerpaintsnepal.customviews.CustomBoldTextView
import com.priviren.bergerpaintsnepal.data.loader.ColorDao
import com.priviren.bergerpaintsnepal.model.PaintColor
import com.priviren.bergerpaintsnepal.model.ColorFamily
import com.priviren.bergerpaintsnepal.model.ProductType
import com.priviren.bergerpaintsnepal.util.AppController
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.show

class ColorGridFragment : Fragment() {

    interface ColorGridCallback {
        fun onColorSelectionChanged()
    }

    /**
     * Stays null when the host does not implement ColorGridCallback, so taps then notify no one.
     */
    private var callback: ColorGridCallback? = null

    private lateinit var rvColors: RecyclerView
    private lateinit var colorGridAdapter: ColorAdapter
    private var colorType: ProductType? = null
    private var colorGroup: ColorFamily? = null
    private var colors = ArrayList<Any>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_color_grid, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ColorGridCallback) {
            callback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both keys must be supplied; onViewCreated dereferences them with !!, so a missing one
        // throws there.
        colorGroup = arguments?.getParcelable("COLOR_GROUP")
        colorType = arguments?.getParcelable("COLOR_TYPE")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rvColors = view.findViewById(R.id.rvColors)
        // The span count of 3 matches the column count given to SpacingItemDecoration below.
        rvColors.layoutManager = GridLayoutManager(context!!, 3)
        val spacingInPixels = context!!.resources.getDimensionPixelSize(R.dimen.margin_8dp)
        rvColors.addItemDecoration(SpacingItemDecoration(spacingInPixels, 3))

        // This local list shadows the field; the field is rebuilt from it under this.colors.
        val colors = ColorDao(context!!).getColorsByGroupAndType(colorGroup!!.groupId, colorType!!.colorTypeId)
        this.colors = ArrayList()
        colors.forEach {
            val selectedItems = (context!!.applicationContext as AppController).items
            // Sets the flag false for each non-matching entry until an id matches, then sets it
            // true and stops. For selected ids [3, 7] and color 7, it is set false, then true.
            // With an empty selection list the flag keeps its loaded value.
            for (i in selectedItems) {
                if (i.colorId == it.colorId) {
                    it.isSelected = true
                    break
                } else {
                    it.isSelected = false
                }
            }
            this.colors.add(it)
        }

        if (this.colors.isEmpty()) {
            view.findViewById<ProgressBar>(R.id.pbLoading).hide()
            view.findViewById<CustomBoldTextView>(R.id.tvNoData).show()
            rvColors.hide()
        } else {
            view.findViewById<ProgressBar>(R.id.pbLoading).hide()
            view.findViewById<CustomBoldTextView>(R.id.tvNoData).hide()
            rvColors.show()

            colorGridAdapter = ColorAdapter(context!!, this.colors)
            colorGridAdapter.colorClickListener = colorClickListener
            rvColors.adapter = colorGridAdapter
        }
    }

    private val colorClickListener: OnItemClickListener = object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // The position indexes the same list the adapter was given, so the cast holds while it
            // only contains PaintColor objects.
            val selectedColor = colors[position] as PaintColor
            val items = (context!!.applicationContext as AppController).items
            // If color was already selected then remove from selected items
            if (items.contains(selectedColor)) {
                // Removes every entry with the tapped colorId, so entries that share an id are all
                // dropped.
                val selectedColorIterator = (context!!.applicationContext as AppController).items.iterator()
                while (selectedColorIterator.hasNext()) {
                    val item = selectedColorIterator.next()
                    if (item.colorId == selectedColor.colorId) {
                        selectedColorIterator.remove()
                    }
                }
                (colors[position] as PaintColor).isSelected = false
            } else {
                (context!!.applicationContext as AppController).items.add(selectedColor)
                (colors[position] as PaintColor).isSelected = true
            }
            // Redraws all cells, since only the tapped item's flag changed in place.
            colorGridAdapter.notifyDataSetChanged()
            callback?.onColorSelectionChanged()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
