package com.priviren.bergerpaintsnepal.adapter

import android.view.ViewTreeObserver
import android.widget.RelativeLayout

// Sizes the image to a square as wide as the item, then stops listening
class ImageSquareListener(private val holder: ImageAdapter.ImageViewHolder) :
        ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The image's parent must be a RelativeLayout, or this cast throws.
        val params = holder.image.layoutParams as RelativeLayout.LayoutParams
        params.width = holder.itemView.width
        params.height = holder.itemView.width
        holder.image.layoutParams = params
        // Setting the params starts another layout, so the listener is removed to stop it running
        // again.
        holder.image.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
