/*
 * Product type record whose colorTypeId the catalogue fragment puts in its query and stores on
 * each colour; it reaches the fragment through its arguments as a Parcelable.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class ProductType() : Parcelable {
    var id: Int = 0
    var colorTypeId: Int = 0
    var order: Int = 0
    var title: String? = null
    var slug: String? = null

    /**
     * Values are read in the order writeToParcel writes them; title and slug may come back null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        colorTypeId = parcel.readInt()
        order = parcel.readInt()
        title = parcel.readString()
        slug = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(colorTypeId)
        parcel.writeInt(order)
        parcel.writeString(title)
        parcel.writeString(slug)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductType> = object : Parcelable.Creator<ProductType> {
            override fun createFromParcel(parcel: Parcel): ProductType = ProductType(parcel)
            override fun newArray(size: Int): Array<ProductType?> = arrayOfNulls(size)
        }
    }
}
