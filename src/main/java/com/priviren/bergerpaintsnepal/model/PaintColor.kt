/*
 * One paint colour as stored and shown by the catalogue, carried between screens as a Parcelable.
 * colorId is filled from the server's "id" by the catalogue fragment, and identity rests on it.
 * groupId and colorTypeId tie the colour to a group and a product type.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class PaintColor() : Parcelable {
    var id: Int = 0
    var colorId: Int = 0
    var groupId: Int = 0
    var colorTypeId: Int = 0
    var title: String? = null
    var colorCode: String? = null
    var colorHexCode: String? = null
    var selectedForPaint: Boolean = false
    var isSelected: Boolean = false

    // "#RRGGBB" from colorHexCode; white when no code is stored.
    val colorValue: String
        get() {
            val hex = colorHexCode?.trim()
            // Trims first, then adds a missing hash: " a1b2c3 " gives "#a1b2c3", "#a1b2c3" stays
            // as is, and null or blank gives "#FFFFFF".
            return if (hex.isNullOrEmpty()) "#FFFFFF" else if (hex.startsWith("#")) hex else "#$hex"
        }

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        colorId = parcel.readInt()
        groupId = parcel.readInt()
        colorTypeId = parcel.readInt()
        title = parcel.readString()
        colorCode = parcel.readString()
        colorHexCode = parcel.readString()
        selectedForPaint = parcel.readInt() == 1
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(colorId)
        parcel.writeInt(groupId)
        parcel.writeInt(colorTypeId)
        parcel.writeString(title)
        parcel.writeString(colorCode)
        parcel.writeString(colorHexCode)
        parcel.writeInt(if (selectedForPaint) 1 else 0)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Equality and hash use only colorId, so objects with the same colorId but different flags
     * count as one; this is how distinct() in ImageUtil merges repeated paints.
     */
    override fun equals(other: Any?): Boolean = other is PaintColor && other.colorId == colorId

    override fun hashCode(): Int = colorId

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaintColor> = object : Parcelable.Creator<PaintColor> {
            override fun createFromParcel(parcel: Parcel): PaintColor = PaintColor(parcel)
            override fun newArray(size: Int): Array<PaintColor?> = arrayOfNulls(size)
        }
    }
}
