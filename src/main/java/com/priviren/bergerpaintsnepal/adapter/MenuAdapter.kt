/*
 * Binds dashboard tiles from Header entries and sizes each tile's circle image, big background
 * image and text block from the row's measured width. The sizes are set in pre-draw listeners that
 * remove themselves after one run, because a view's width is zero until it has been laid out. A
 * tap swaps in the selected drawables and white text. After 100 ms it restores the normal
 * drawables and purple text, and only then passes the position to itemListener, so the highlight
 * stays visible briefly before the listener runs.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.model.Header

class MenuAdapter(private val context: Context, private val menuList: ArrayList<Header>) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
    var itemListener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return menuList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuAdapter.MenuViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_dashboard, parent, false)
        return MenuAdapter.MenuViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuAdapter.MenuViewHolder, position: Int) {
        var header = menuList[position]

        // This runs before the first draw, once itemView.width is known. A width of 300 px gives a
        // circle of 1.3 * 100 = 130 px square, with margin_4dp on every side.
        holder.image.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = holder.image.layoutParams as RelativeLayout.LayoutParams
                params.width = (1.3 * (holder.itemView.width / 3f)).toInt()
                params.height = (1.3 * (holder.itemView.width / 3f)).toInt()
                val margin = context.resources.getDimensionPixelSize(R.dimen.margin_4dp)
                params.setMargins(margin, margin, margin, margin)
                holder.image.layoutParams = params
                // Without removing itself, the listener would reset layoutParams and request
                // another layout on every frame. Returning true lets the current draw go ahead.
                holder.image.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }

        })
        holder.bigImage.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = holder.bigImage.layoutParams as RelativeLayout.LayoutParams
                // A width of 300 px gives a height of 1.6 * 150 = 240 and a top margin of 75.
                // itemView.width / 2 is integer division, so odd widths round down before the
                // multiply.
                params.height = (1.6 * (holder.itemView.width / 2)).toInt()
                params.topMargin = holder.itemView.width / 4
                holder.bigImage.layoutParams = params
                holder.bigImage.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
        holder.textContainer.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val params = holder.textContainer.layoutParams as RelativeLayout.LayoutParams
                // A width of 300 px places the text block 1.5 * 100 = 150 px from the top.
                params.topMargin = (1.5 * (holder.itemView.width / 3f)).toInt()
                holder.textContainer.layoutParams = params
                holder.textContainer.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }

        })

        holder.titleView.text = header.title
        // The OR adds underlining and keeps any paint flags already set on the view.
        holder.titleView.paintFlags = holder.titleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // header.count is passed as a drawable resource ID.
        holder.image.setImageResource(header.count)
        holder.subtitleView.text = header.subtitle



        holder.itemView.setOnClickListener {
            holder.bigImage.setImageResource(R.drawable.box_big_selected)
            holder.subtitleView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            holder.titleView.setTextColor(ContextCompat.getColor(context, android.R.color.white))
            // The getDrawable overload that takes a theme exists from API 21 (Lollipop). Older
            // devices use the overload without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.image.background = context.resources
                        .getDrawable(R.drawable.white_circle_selected, context.theme)
            } else {
                holder.image.setBackgroundDrawable(context.resources.
                        getDrawable(R.drawable.white_circle_selected))
            }
            // Handler() attaches to the Looper of the calling thread, which is the main thread
            // because click listeners run there. Each tap posts its own delayed reset.
            Handler().postDelayed({
                holder.bigImage.setImageResource(R.drawable.box_big)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.image.background = context.resources
                            .getDrawable(R.drawable.white_circle, context.theme)
                } else {
                    holder.image.setBackgroundDrawable(context.resources.
                            getDrawable(R.drawable.white_circle))
                }
                holder.subtitleView.setTextColor(ContextCompat.getColor(context, R.color.colorTextPurple))
                holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorTextPurple))

                if (itemListener != null) {
                    // The position comes from this bind, captured in the closure.
                    itemListener!!.onItemClick(position)

                }
            }, 100)

        }
    }

    /**
     * Looks up the row_dashboard child views once per holder, so the pre-draw listeners and click
     * handler can reach them directly.
     */
    class MenuViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById<ImageView>(R.id.ivCircle)
        val bigImage: ImageView = itemView.findViewById<ImageView>(R.id.ivBig)
        val titleView: TextView = itemView.findViewById<TextView>(R.id.tvTitle)
        val textContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llTextContainer)
        val subtitleView: TextView = itemView.findViewById<TextView>(R.id.tvSubtitle)
    }
}
