/*
 * Carries a phone number, an image value and a user name between components as a Parcelable.
 */
package me.brasavel.houseclub.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class dataPoplesPhone implements Parcelable {
    public String phoneNumber;
    public String imgNumber;
    public String UserName;

    public static final Parcelable.Creator<dataPoplesPhone> CREATOR = new Parcelable.Creator<dataPoplesPhone>() {
        public dataPoplesPhone createFromParcel(Parcel in) {
            return new dataPoplesPhone(in);
        }

        public dataPoplesPhone[] newArray(int size) {
            return new dataPoplesPhone[size];
        }
    };

    /**
     * Fields are read in the order writeToParcel writes them; changing one order without the other
     * mixes the values up.
     */
    public dataPoplesPhone(Parcel in) {

        phoneNumber = in.readString();
        imgNumber = in.readString();
        UserName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phoneNumber);
        dest.writeString(imgNumber);
        dest.writeString(UserName);
    }

    /**
     * 0 means the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
