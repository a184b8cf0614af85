/*
 * Product record with its costs, carried between screens as a Parcelable; productCosts goes into
 * the same parcel as a typed list of ProductCost.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class Product() : Parcelable {
    var id: Int = 0
    var productId: Int = 0
    var categoryId: Int = 0
    var title: String? = null
    var slug: String? = null
    var image: String? = null
    var description: String? = null
    var benefit: String? = null
    var productCosts: ArrayList<ProductCost> = ArrayList()

    /**
     * Reads must follow writeToParcel's order field for field, with the cost list last.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        productId = parcel.readInt()
        categoryId = parcel.readInt()
        title = parcel.readString()
        slug = parcel.readString()
        image = parcel.readString()
        description = parcel.readString()
        benefit = parcel.readString()
        // A missing list becomes empty, so productCosts is never null.
        productCosts = parcel.createTypedArrayList(ProductCost.CREATOR) ?: ArrayList()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(productId)
        parcel.writeInt(categoryId)
        parcel.writeString(title)
        parcel.writeString(slug)
        parcel.writeString(image)
        parcel.writeString(description)
        parcel.writeString(benefit)
        parcel.writeTypedList(productCosts)
    }

    override fun describeContents(): Int = 0

    /**
     * Identity is productId alone, so copies with different titles or costs still compare equal
     * and hash alike in sets and maps.
     */
    override fun equals(other: Any?): Boolean = other is Product && other.productId == productId

    override fun hashCode(): Int = productId

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Product> = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel): Product = Product(parcel)
            override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
        }
    }
}
