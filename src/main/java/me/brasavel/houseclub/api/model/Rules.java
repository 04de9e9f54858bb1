/*
 * Carries one text field, desc, through an Android Parcel: writeToParcel writes it, the Parcel
 * constructor and readFromParcel read it back, and CREATOR builds instances and arrays from a
 * Parcel.
 */
package me.brasavel.houseclub.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Rules extends Clubes_m {
    public String desc;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every reader takes exactly one string, so the write and the reads must stay in step or
        // desc gets the wrong data.
        dest.writeString(this.desc);
    }

    @Override
    public void readFromParcel(Parcel source) {
        this.desc = source.readString();
    }

    public Rules() {
    }

    protected Rules(Parcel in) {
        this.desc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Rules> CREATOR = new Parcelable.Creator<Rules>() {
        @Override
        public Rules createFromParcel(Parcel source) {
            return new Rules(source);
        }

        @Override
        public Rules[] newArray(int size) {
            return new Rules[size];
        }
    };
}
