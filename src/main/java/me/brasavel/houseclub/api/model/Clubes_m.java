/*
 * Because it is abstract, it leaves writeToParcel and describeContents from Parcelable to
 * subclasses, along with readFromParcel.
 */
package me.brasavel.houseclub.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of club data such as Rules: a subclass writes and reads its own fields.
 */
public abstract class Clubes_m implements Parcelable {

    public Clubes_m() {
    }

    public abstract void readFromParcel(Parcel source);
}
