/*
 * Binds a RecyclerView over a mixed list in which PaintColor entries become color rows and every
 * other entry becomes a load-more row. getItemViewType picks the type by checking whether the
 * entry is a PaintColor, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * casts the entry at that position back to PaintColor or Boolean. A color row shows a swatch, its
 * title and code, and a check icon while isSelected is true. Taps go to colorClickListener with
 * the bound position, or to loadMoreListener from the load-more row.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.isVisible
import com.priviren.bergerpaintsnepal.util.show

/**
 * colorList mixes model.PaintColor rows with Boolean load-more rows. Any item that is not a PaintColor is
 * cast to Boolean on bind, so other types throw ClassCastException.
 */
class ColorAdapter(private val context: Context, private val colorList: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Both listeners are read when a tap happens, so one assigned after binding still gets clicks,
     * and a null listener makes the tap do nothing.
     */
    var colorClickListener: OnItemClickListener? = null
    var loadMoreListener: LoadMoreListener? = null

    /**
     * The two view type values only need to differ, because getItemViewType and onCreateViewHolder
     * compare against the same fields.
     */
    private val colorViewType = 1

    private val loadMoreViewType = 2

    override fun getItemCount(): Int {
        return colorList.size;
    }

    override fun getItemViewType(position: Int): Int {
        // Boolean load-more flags, and anything else that is not a PaintColor, map to
        // loadMoreViewType.
        return if (colorList[position] is com.priviren.bergerpaintsnepal.model.PaintColor) colorViewType else loadMoreViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == colorViewType) {
            val view = LayoutInflater.from(context).inflate(R.layout.row_colors, parent, false)
            ColorViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.row_load_more, parent, false)
            LoadMoreViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ColorAdapter.ColorViewHolder) {
            val color = colorList[position] as com.priviren.bergerpaintsnepal.model.PaintColor
            // Color.parseColor throws IllegalArgumentException when colorValue is not a color
            // string it recognises, such as #RRGGBB.
            holder.colorView.setBackgroundColor(Color.parseColor(color.colorValue))
            holder.titleView.text = color.title
            holder.codeView.text = color.colorCode
            if (color.isSelected) {
                holder.selectedIcon.show()
            } else {
                holder.selectedIcon.hide()
            }
            // The position is the one captured at this bind, not one looked up again when the tap
            // happens.
            holder.itemView.setOnClickListener {
                if (colorClickListener != null) {
                    colorClickListener!!.onItemClick(position)
                }
            }
        } else {
            // True means a load is running, so the spinner shows in place of the text. False shows
            // the text so the user can tap for more.
            val isLoading = colorList[position] as Boolean
            holder as ColorAdapter.LoadMoreViewHolder
            (if (isLoading) {
                holder.progressBar.show()
                holder.textView.hide()
            } else {
                holder.progressBar.hide()
                holder.textView.show()
            })
            holder.itemView.setOnClickListener {
                // Taps are dropped while the progress bar is showing, so a row bound with true
                // cannot start a second load.
                if (!(holder.progressBar.isVisible())) {
                    if (loadMoreListener != null) {
                        loadMoreListener!!.onLoadMore()
                    }
                }
            }
        }
    }

    /**
     * Looks up the row_colors child views once per holder, so binding only sets their values.
     */
    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById<View>(R.id.viewColor)
        val titleView: TextView = itemView.findViewById<TextView>(R.id.tvTitle)
        val codeView: TextView = itemView.findViewById<TextView>(R.id.tvCode)
        val selectedIcon: ImageView = itemView.findViewById<ImageView>(R.id.ivColorSelected)
    }

    class LoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById<TextView>(R.id.tvLoadMore)
        val progressBar: ProgressBar = itemView.findViewById<ProgressBar>(R.id.pbLoadMore)
    }

    /**
     * Called when a load-more row is tapped while its progress bar is hidden.
     */
    interface LoadMoreListener {
        fun onLoadMore()
    }
}
