/*
 * A saved picture's path with its list of PaintedFile entries, one per colour, sendable as a
 * Parcelable; the list travels as a typed list through PaintedFile.CREATOR.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class ColorImage() : Parcelable {
    var id: Int = 0
    var imagePath: String? = null
    var colors: ArrayList<PaintedFile> = ArrayList()
    var isSelected: Boolean = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        imagePath = parcel.readString()
        // A missing list comes back empty rather than null, so colors is never null.
        colors = parcel.createTypedArrayList(PaintedFile.CREATOR) ?: ArrayList()
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(imagePath)
        parcel.writeTypedList(colors)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorImage> = object : Parcelable.Creator<ColorImage> {
            override fun createFromParcel(parcel: Parcel): ColorImage = ColorImage(parcel)
            override fun newArray(size: Int): Array<ColorImage?> = arrayOfNulls(size)
        }
    }
}
