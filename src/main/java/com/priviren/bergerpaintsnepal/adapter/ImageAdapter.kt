/*
 * Shows a grid of saved images, decoding each file into a bitmap through a content URI built by
 * AppUtil. After layout, each image and its dark overlay are resized to a square as wide as the
 * row. The overlay covers unselected images and is hidden on selected ones, so selection shows as
 * the image being uncovered. Taps report the adapter position to an optional listener.
 */
package com.priviren.bergerpaintsnepal.adapter

import android.content.Context
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.priviren.bergerpaintsnepal.R
import com.priviren.bergerpaintsnepal.model.ColorImage
import com.priviren.bergerpaintsnepal.util.AppUtil
import com.priviren.bergerpaintsnepal.util.hide
import com.priviren.bergerpaintsnepal.util.show
import java.io.File

class ImageAdapter(private val context: Context, private val paintedFileList: ArrayList<ColorImage>)
    : RecyclerView.Adapter<ImageAdapter.ImageViewHolder>() {

    var listener: OnItemClickListener? = null

    override fun getItemCount(): Int {
        return paintedFileList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(
                LayoutInflater.from(context).inflate(
                        R.layout.row_images, parent, false
                )
        )
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = paintedFileList[position]
        // The image path must not be null. The full bitmap is decoded from the file during the
        // bind, on the calling thread.
        holder.image.setImageBitmap(MediaStore.Images.Media.getBitmap(context.contentResolver, AppUtil.getUriForFile(context, File(image.imagePath!!))))
        // Layout listeners are added on every bind. Each one removes itself after its first run,
        // once it has set the width and height to the row width.
        holder.image.viewTreeObserver.addOnGlobalLayoutListener(ImageSquareListener(holder))
        holder.overlay.viewTreeObserver.addOnGlobalLayoutListener(OverlaySquareListener(holder))
        // Visibility is set on both branches because rows are recycled and may still show the
        // state of a previous image.
        if (image.isSelected) holder.overlay.hide() else holder.overlay.show()
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position)
        }
    }

    class ImageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(R.id.ivImage)

        val overlay: FrameLayout = itemView.findViewById(R.id.llBlack)
    }
}
