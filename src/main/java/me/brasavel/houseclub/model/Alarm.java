/*
 * Holds one event reminder: a fixed id, a time, a label, the event id and per-day flags. It
 * implements Parcelable so it can travel in intents and bundles, writing and reading its fields in
 * one fixed order.
 */
package me.brasavel.houseclub.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * An event reminder stored by DatabaseHelper. days holds seven flags keyed 0 (Monday) to 6 (Sunday).
 */
public final class Alarm implements Parcelable {

    /**
     * Fixed for the alarm's whole life; notificationId is derived from it.
     */
    private final long id;
    private long time;
    private String label;
    private int event_id;
    private SparseBooleanArray days;

    public Alarm(long id) {
        this.id = id;
        // All seven keys are put up front, so days.size() is 7 and each day reads false until
        // setDay changes it.
        days = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i++) {
            days.put(i, false);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other mixes up the fields.
     */
    private Alarm(Parcel in) {
        id = in.readLong();
        time = in.readLong();
        label = in.readString();
        event_id = in.readInt();
        days = in.readSparseBooleanArray();
    }

    public long getId() {
        return id;
    }

    /** Request code of the alarm's PendingIntents and id of its notification. */
    public int notificationId() {
        // The narrowing cast keeps the low 32 bits, so ids up to Integer.MAX_VALUE map to
        // themselves.
        return (int) id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getEvent_id() {
        return event_id;
    }

    public void setEvent_id(int event_id) {
        this.event_id = event_id;
    }

    public SparseBooleanArray getDays() {
        return days;
    }

    public void setDay(int dayIndex, boolean enabled) {
        // Keys run from 0 to 6; any other index adds an extra entry, which
        // AlarmUtils.isAlarmActive also counts.
        days.put(dayIndex, enabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(time);
        dest.writeString(label);
        dest.writeInt(event_id);
        dest.writeSparseBooleanArray(days);
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
