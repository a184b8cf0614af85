package com.priviren.bergerpaintsnepal.adapter

import android.view.ViewTreeObserver
import android.widget.RelativeLayout

// Sizes the overlay to a square as wide as the item, then stops listening
class OverlaySquareListener(private val holder: ImageAdapter.ImageViewHolder) :
        ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The overlay's parent must be a RelativeLayout, or this cast throws.
        val params = holder.overlay.layoutParams as RelativeLayout.LayoutParams
        params.width = holder.itemView.width
        params.height = holder.itemView.width
        holder.overlay.layoutParams = params
        // Setting the params starts another layout, so the listener is removed to stop it running
        // again.
        holder.overlay.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
