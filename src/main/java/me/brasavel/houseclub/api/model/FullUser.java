/*
 * Plain user record that implements Parcelable by hand, so the protected constructor and
 * writeToParcel must handle the same fields in the same order.
 */
package me.brasavel.houseclub.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person in lists and profiles. Parcelable: it travels in a Bundle as "FULLUSER".
 */
public class FullUser implements Parcelable {
    public int userId;
    public String name;
    public String username;
    public String photoUrl;
    public String bio;
    public int last_active_minutes;

    public FullUser() {
    }

    /**
     * Reads an int, four strings, then an int; changing writeToParcel without keeping this in step
     * would shift every later field.
     */
    protected FullUser(Parcel in) {
        userId = in.readInt();
        name = in.readString();
        username = in.readString();
        photoUrl = in.readString();
        bio = in.readString();
        last_active_minutes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(username);
        dest.writeString(photoUrl);
        dest.writeString(bio);
        dest.writeInt(last_active_minutes);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcel uses this static CREATOR field to rebuild single FullUser objects and arrays of them.
     */
    public static final Parcelable.Creator<FullUser> CREATOR = new Parcelable.Creator<FullUser>() {
        @Override
        public FullUser createFromParcel(Parcel source) {
            return new FullUser(source);
        }

        @Override
        public FullUser[] newArray(int size) {
            return new FullUser[size];
        }
    };
}
