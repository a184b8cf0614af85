/*
 * Colour group record that can be put in a Bundle or Intent; the catalogue fragment reads one from
 * its arguments and uses its groupId in the query.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class ColorFamily() : Parcelable {
    var id: Int = 0
    var groupId: Int = 0
    var order: Int = 0
    var title: String? = null
    var slug: String? = null
    var colorCode: String = "#FFFFFF"
    var colorHexCode: String? = null
    var isSelected: Boolean = false

    /**
     * Fields must be read in exactly the order writeToParcel writes them; isSelected travels as 1
     * or 0.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        groupId = parcel.readInt()
        order = parcel.readInt()
        title = parcel.readString()
        slug = parcel.readString()
        // A null string from the parcel keeps the white default, so colorCode is never null.
        colorCode = parcel.readString() ?: colorCode
        colorHexCode = parcel.readString()
        isSelected = parcel.readInt() == 1
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(groupId)
        parcel.writeInt(order)
        parcel.writeString(title)
        parcel.writeString(slug)
        parcel.writeString(colorCode)
        parcel.writeString(colorHexCode)
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ColorFamily> = object : Parcelable.Creator<ColorFamily> {
            override fun createFromParcel(parcel: Parcel): ColorFamily = ColorFamily(parcel)
            override fun newArray(size: Int): Array<ColorFamily?> = arrayOfNulls(size)
        }
    }
}
