/*
 * Provides a static check on an Alarm's day flags.
 */
package me.brasavel.houseclub.utils;

import android.util.SparseBooleanArray;

import me.brasavel.houseclub.model.Alarm;

public final class AlarmUtils {

    private AlarmUtils() {
    }

    /** An alarm is active while at least one of its days is set. */
    public static boolean isAlarmActive(Alarm alarm) {
        final SparseBooleanArray days = alarm.getDays();
        // Walks the stored values by position, so every key in the array counts, not only 0 to 6.
        for (int i = 0; i < days.size(); i++) {
            if (days.valueAt(i)) return true;
        }
        return false;
    }
}
