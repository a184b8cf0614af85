/*
 * Holds one banner's id, title, slug, image and position and lets Android copy it through a
 * Parcel. It works like a plain banner with a slug field added between title and image. The Parcel
 * constructor and writeToParcel must agree on that field order.
 */
package com.priviren.bergerpaintsnepal.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class SlugBanner implements Parcelable {
    private int id;
    private String title;
    private String slug;
    private String image;
    private int position;

    /**
     * Android finds this static field by the name CREATOR when it rebuilds a SlugBanner. The
     * private Creator constructor makes this the only instance.
     */
    public static final Creator CREATOR = new Creator();

    public final String getTitle() {
        return title;
    }

    public final String getSlug() {
        return this.slug;
    }

    public final String getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    public SlugBanner(int id, String title, String slug, String image, int position) {
        this.id = id;
        this.title = title;
        this.slug = slug;
        this.image = image;
        this.position = position;
    }

    public SlugBanner(Parcel parcel) {
        // Reads in the order int, string, string, string, int. The three strings are title, slug
        // and image, exactly as writeToParcel writes them. If slug moves on only one side, slug
        // and image swap values.
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.slug = parcel.readString();
        this.image = parcel.readString();
        this.position = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.slug);
        parcel.writeString(this.image);
        parcel.writeInt(this.position);
    }

    public static final class Creator implements android.os.Parcelable.Creator {
        private Creator() {
        }

        public SlugBanner parse(Parcel parcel) {
            return new SlugBanner(parcel);
        }

        /**
         * Android uses the array that newArray returns when it unparcels several SlugBanners at
         * once.
         */
        public SlugBanner[] createArray(int size) {
            return new SlugBanner[size];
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
