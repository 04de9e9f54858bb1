/*
 * One helper per application context opens alarms.db, and onCreate builds the table the first
 * time. addAlarm inserts a blank row to get an id, updateAlarm then fills that row from an Alarm
 * carrying the id, and getAlarms reads every row back in id order. A new reminder therefore needs
 * addAlarm followed by updateAlarm.
 */
package me.brasavel.houseclub.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.model.Alarm;

/**
 * Stores the event reminders (Alarm) in the alarms table, one flag column per day (mon ... sun).
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "alarms.db";
    private static final int VERSION = 1;

    private static final String TABLE = "alarms";
    private static final String COL_ID = "_id";
    private static final String COL_TIME = "time";
    private static final String COL_LABEL = "label";
    private static final String COL_EVENT_ID = "event_id";
    /** Column of each day index: 0 = Monday ... 6 = Sunday. */
    private static final String[] COL_DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * Shared by the whole process and guarded by the synchronized getInstance.
     */
    private static DatabaseHelper sInstance;

    private final Context appContext;

    /** One helper per application context: another application context gets a new helper. */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Using the application context, never the caller's own Activity or service, ties the
        // singleton to the application instead of to one screen.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != app) {
            sInstance = new DatabaseHelper(app);
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds _id, time, label and event_id, then mon through sun; every column is INTEGER NOT
        // NULL DEFAULT 0 except label, which is TEXT, and the autoincrement key.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_TIME + " INTEGER NOT NULL DEFAULT 0, "
                + COL_LABEL + " TEXT, "
                + COL_EVENT_ID + " INTEGER NOT NULL DEFAULT 0");
        for (String day : COL_DAYS) {
            sql.append(", ").append(day).append(" INTEGER NOT NULL DEFAULT 0");
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts an empty alarm row and returns its id. */
    public long addAlarm() {
        // An empty ContentValues cannot form an INSERT, so label is named as the null column and
        // every other column takes its default 0; insert returns -1 on failure.
        return getWritableDatabase().insert(TABLE, COL_LABEL, new ContentValues());
    }

    /** Writes the alarm's fields to its row; returns the number of rows changed. */
    public int updateAlarm(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(COL_TIME, alarm.getTime());
        values.put(COL_LABEL, alarm.getLabel());
        values.put(COL_EVENT_ID, alarm.getEvent_id());
        for (int i = 0; i < COL_DAYS.length; i++) {
            // getDays() must hold at least seven entries, with index 0 for Monday, and each
            // boolean is stored as 1 or 0.
            values.put(COL_DAYS[i], alarm.getDays().get(i) ? 1 : 0);
        }
        // Returns 0 when no row has the alarm's id, for example one that was never added.
        return getWritableDatabase().update(TABLE, values, COL_ID + " = ?",
                new String[]{String.valueOf(alarm.getId())});
    }

    public List<Alarm> getAlarms() {
        List<Alarm> alarms = new ArrayList<>();
        // Rows come back ordered by _id, so the oldest alarms come first.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, COL_ID);
        try {
            while (c.moveToNext()) {
                Alarm alarm = new Alarm(c.getLong(c.getColumnIndexOrThrow(COL_ID)));
                alarm.setTime(c.getLong(c.getColumnIndexOrThrow(COL_TIME)));
                alarm.setLabel(c.getString(c.getColumnIndexOrThrow(COL_LABEL)));
                alarm.setEvent_id(c.getInt(c.getColumnIndexOrThrow(COL_EVENT_ID)));
                for (int i = 0; i < COL_DAYS.length; i++) {
                    // Any non-zero day value reads back as true.
                    alarm.setDay(i, c.getInt(c.getColumnIndexOrThrow(COL_DAYS[i])) != 0);
                }
                alarms.add(alarm);
            }
        } finally {
            // Closed in finally, so a column lookup that throws still releases the cursor.
            c.close();
        }
        return alarms;
    }
}
