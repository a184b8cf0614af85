/*
 * Links one PaintColor to a saved painted image through paintedFileId, and travels as a Parcelable
 * inside ColorImage.
 */
package com.priviren.bergerpaintsnepal.model

import android.os.Parcel
import android.os.Parcelable

class PaintedFile() : Parcelable {
    var id: Int = 0
    var paintedFileId: Int = 0
    var paintedColor: PaintColor? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        paintedFileId = parcel.readInt()
        // The nested colour needs PaintColor's class loader to be rebuilt, and a null written by
        // writeParcelable reads back as null.
        paintedColor = parcel.readParcelable(PaintColor::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(paintedFileId)
        parcel.writeParcelable(paintedColor, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PaintedFile> = object : Parcelable.Creator<PaintedFile> {
            override fun createFromParcel(parcel: Parcel): PaintedFile = PaintedFile(parcel)
            override fun newArray(size: Int): Array<PaintedFile?> = arrayOfNulls(size)
        }
    }
}
