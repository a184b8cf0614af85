/*
 * Store record with contact and address details, all nullable strings apart from three integers,
 * sent between screens as a Parcelable.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class Store() : Parcelable {
    var id: Int = 0
    var storeId: Int = 0
    var wardNo: Int = 0
    var name: String? = null
    var contact: String? = null
    var mobile: String? = null
    var zone: String? = null
    var district: String? = null
    var municipality: String? = null
    var tole: String? = null
    var contactPerson: String? = null
    var email: String? = null
    var location: String? = null

    /**
     * The three ints come first and then ten strings, in exactly the order writeToParcel writes
     * them; a new field must go in the same place in both methods, or every later field shifts by
     * one.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        storeId = parcel.readInt()
        wardNo = parcel.readInt()
        name = parcel.readString()
        contact = parcel.readString()
        mobile = parcel.readString()
        zone = parcel.readString()
        district = parcel.readString()
        municipality = parcel.readString()
        tole = parcel.readString()
        contactPerson = parcel.readString()
        email = parcel.readString()
        location = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(storeId)
        parcel.writeInt(wardNo)
        parcel.writeString(name)
        parcel.writeString(contact)
        parcel.writeString(mobile)
        parcel.writeString(zone)
        parcel.writeString(district)
        parcel.writeString(municipality)
        parcel.writeString(tole)
        parcel.writeString(contactPerson)
        parcel.writeString(email)
        parcel.writeString(location)
    }

    /**
     * Zero: the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Store> = object : Parcelable.Creator<Store> {
            override fun createFromParcel(parcel: Parcel): Store = Store(parcel)
            override fun newArray(size: Int): Array<Store?> = arrayOfNulls(size)
        }
    }
}
