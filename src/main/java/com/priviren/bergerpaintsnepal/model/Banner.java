/*
 * Holds one banner's id, title, image and position and lets Android copy it between components
 * through a Parcel. The Parcel constructor reads the fields back in the same order that
 * writeToParcel writes them.
 */
package com.priviren.bergerpaintsnepal.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Banner implements Parcelable {
    private int id;
    private String title;
    private String image;
    private int position;

    /**
     * Android finds this static field by the name CREATOR when it rebuilds a Banner from a Parcel.
     * The private Creator constructor makes this the only instance.
     */
    public static final Creator CREATOR = new Creator();

    public final String getTitle() {
        return title;
    }

    public final String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    public Banner(int id, String title, String image, int position) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.position = position;
    }

    public Banner(Parcel parcel) {
        // The read order is int, string, string, int, the same order writeToParcel uses. If one
        // side changes and the other does not, later fields are read from the wrong bytes.
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.image = parcel.readString();
        this.position = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.image);
        parcel.writeInt(this.position);
    }

    public static final class Creator implements android.os.Parcelable.Creator {
        private Creator() {
        }

        public Banner parse(Parcel parcel) {
            return new Banner(parcel);
        }

        public Banner[] createArray(int size) {
            return new Banner[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return this.parse(source);
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    }
}
