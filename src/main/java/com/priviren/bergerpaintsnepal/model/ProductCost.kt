/*
 * One cost entry of a product, holding two integer cost values and a type label; it is parcelable
 * so a Product can carry a list of them.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class ProductCost() : Parcelable {
    var id: Int = 0
    var productId: Int = 0
    var laborCost: Int = 0
    var laborMaterialCost: Int = 0
    var type: String = ""

    /**
     * Read order mirrors writeToParcel: four ints, then the string.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        productId = parcel.readInt()
        laborCost = parcel.readInt()
        laborMaterialCost = parcel.readInt()
        // A null type read from the parcel turns into the empty string, so type is never null.
        type = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(productId)
        parcel.writeInt(laborCost)
        parcel.writeInt(laborMaterialCost)
        parcel.writeString(type)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductCost> = object : Parcelable.Creator<ProductCost> {
            override fun createFromParcel(parcel: Parcel): ProductCost = ProductCost(parcel)
            override fun newArray(size: Int): Array<ProductCost?> = arrayOfNulls(size)
        }
    }
}
