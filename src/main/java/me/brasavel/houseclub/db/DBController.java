/*
 * Keeps app state in a local SQLite database: a set of topic ids, one row of notification and
 * invite counters, a table of individual notifications, and a list of seen notification ids. The
 * constructor runs onCreateTables, so all four tables exist before any other method is called.
 * Each data method opens the database through openDb, runs one query or write, then closes it with
 * closeDB, so no handle is kept between calls. The counters are written by insertNotifications,
 * updateNotify and updateNotifyInvite and read back by getNotifications, all of which match the
 * row on ack being 0.
 */
package me.brasavel.houseclub.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.houseclub.api.model.Notification;

/**
 * The helper is built with schema version 1, but the schema comes from onCreateTables, not from
 * onCreate or onUpgrade.
 */
public class DBController extends SQLiteOpenHelper {

    private static final String LOGCAT = "DBController";
    /**
     * The same name is passed to the helper and to every openOrCreateDatabase call, so all methods
     * work on one database file.
     */
    private static final String DB = "CLUB_HOUSE_";
    private String tablen;
    private Context mContext = null;
    /**
     * Topic ids only: insertTopic stores the title columns as empty strings. No column is unique,
     * so the one-row-per-id rule rests on insertTopic checking before it inserts.
     */
    private static final String TABLE_CREATE_topics = "CREATE TABLE IF NOT EXISTS CLUBHOUSE_DB_01(id INT ,title VARCHAR,abbreviated_title VARCHAR)";

    /**
     * Holds the counter row: insertNotifications clears the table and writes one row with ack 0,
     * and every reader and updater selects on ack 0.
     */
    private static final String TABLE_CREATE_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS DB_NOTIFICATIONS_l(id INT ,has_unread_notifications BOOL,actionable_notifications_count INT,num_invites INT, ack INT )";
    /**
     * notification_id is the lookup key in insertTotalNotify; total_notify is only ever written as
     * 0 here, and id is left unset.
     */
    private static final String TABLE_CREATE_TOTAL_NOTIFY = "CREATE TABLE IF NOT EXISTS DB_TOTAL_NOTIFY_1(id INT ,total_notify INT, notification_id LONG)";

    /**
     * One row per notification_id, kept by onUpdateNotifications. Every column except is_unread is
     * NOT NULL. An is_unread of 0 is what getPushNotifications reports as pending, and
     * updatePushNotify turns it into 1.
     */
    private static final String TABLE_NOTIFICATIONS = "CREATE TABLE IF NOT EXISTS notifications (\n" +
            "  type int(10) NOT NULL,\n" +
            "  time_created varchar(255) NOT NULL,\n" +
            "  is_unread BOOL ,\n" +
            "  user_profile int(15) NOT NULL,\n" +
            "  message varchar(255) NOT NULL,\n" +
            "  user_id int(15) NOT NULL,\n" +
            "  notification_id int(11) NOT NULL,\n" +
            "  event_id int(15) NOT NULL,\n" +
            "  channel varchar(255) NOT NULL " +
            ")";

    private boolean isOpen = false;
    private DispatchQueue storageQueue = new DispatchQueue("storageQueue");

    /**
     * Only prints a message; the tables are created by onCreateTables, which the constructor
     * calls.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        System.out.println("SQLiteDatabase h");

    }

    /**
     * Needs a non-null context, since onCreateTables, called at once, opens the database through
     * mContext.
     */
    public DBController(Context context) {
        super(context, DB, null, 1);
        mContext = context;
        storageQueue.setPriority(Thread.MAX_PRIORITY);
        System.out.println("SQLiteDatabase g");
        onCreateTables();
    }

    /**
     * Toggles a topic id. For example, if 5 is absent the lookup returns no row and (5, "", "") is
     * inserted; if 5 is present, removeTopic deletes every row with id 5.
     */
    public void insertTopic(final int id) {
        Cursor c = null;
        ContentValues values = new ContentValues();
        final String query = "SELECT id FROM CLUBHOUSE_DB_01 WHERE id='" + id + "' limit 1";
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
        try {
            c = db.rawQuery(query, null);
            c.moveToFirst();
            System.out.println("UpdateG: c " + c.moveToFirst() + " cbv" + c.getCount());
            // True only when the id is already stored; limit 1 keeps the result to at most one
            // row.
            if (c.moveToFirst()) {

                if (c.getCount() == 0) {

                    values.put("id", id);
                    values.put("title", "");
                    values.put("abbreviated_title", "");
                    db.insert("CLUBHOUSE_DB_01", null, values);
                    closeDB(db, false);

                } else {

                    // An existing topic is toggled off
                    removeTopic(id);
                    closeDB(db, false);

                }

            } else {

                // No row came back, so the topic is added with empty titles.
                values.put("id", id);
                values.put("title", "");
                values.put("abbreviated_title", "");
                db.insert("CLUBHOUSE_DB_01", null, values);
                closeDB(db, false);

            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts or updates the row for result.notificationId; a null result or an id of 0 or less
     * writes nothing. result.userProfile is read on both paths, so it must be non-null. For
     * example, id 42 with channel "x" and eventId 0 is stored as ("x", 0); a later call for 42
     * with channel null and eventId 7 sets event_id to 7 and keeps "x".
     */
    public void onUpdateNotifications(final Notification result) {
        Cursor c = null;
        ContentValues values = new ContentValues();

        if (result != null) {

            if (result.notificationId > 0) {
                final String query = "SELECT notification_id FROM notifications WHERE notification_id='" + result.notificationId + "'" + " limit 1";
                SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
                try {
                    c = db.rawQuery(query, null);
                    c.moveToFirst();
                    System.out.println("onUpdateNotifications:  " + c.moveToFirst() + " -" + c.getCount());
                    if (c.getCount() == 0) {
                        values.put("type", result.type);
                        values.put("time_created", String.valueOf(result.timeCreated));
                        values.put("is_unread", result.inUnread);
                        values.put("user_profile", result.userProfile.userId);
                        values.put("message", String.valueOf(result.message));
                        values.put("user_id", result.UserId);
                        values.put("notification_id", result.notificationId);
                        // channel and event_id are NOT NULL, and a notification carries only one
                        // of them, so the other is stored as "" or 0 (else insert() adds no row).
                        values.put("channel", result.channel != null ? result.channel : "");
                        values.put("event_id", result.eventId);
                        db.insert("notifications", null, values);
                        closeDB(db, false);
                    } else {
                        // The update path never touches notification_id, and keeps the stored
                        // channel and event_id unless the new value is non-null or above zero.
                        values.put("type", result.type);
                        values.put("time_created", String.valueOf(result.timeCreated));
                        values.put("is_unread", result.inUnread);
                        values.put("user_profile", result.userProfile.userId);
                        values.put("message", String.valueOf(result.message));
                        values.put("user_id", result.UserId);
                        if (result.channel != null)
                            values.put("channel", result.channel);
                        if (result.eventId > 0)
                            values.put("event_id", result.eventId);
                        db.update("notifications", values, "notification_id=" + result.notificationId, null);
                        closeDB(db, false);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

        }
    }

    /**
     * Sets num_invites on the counter row. If insertNotifications has not written a row yet, no
     * row matches and nothing changes.
     */
    public void updateNotifyInvite(final int num) {
        Log.i("DB6tt", " updateNotifyInvite " + num);
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
        final String query = "UPDATE  " + "DB_NOTIFICATIONS_l" + " set num_invites='" + num + "' "
                + " where ack=?  ";
        Log.d("query", query);
        // The single placeholder in the statement is bound to 0, matching the ack value
        // insertNotifications writes.
        db.execSQL(query, new Object[]{0});
        closeDB(db, false);

    }

    /**
     * Same as updateNotifyInvite but for actionable_notifications_count; no row is added when none
     * matches.
     */
    public void updateNotify(final int num) {
        Log.i("DB6tt", " updateNotify " + num);
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
        final String query = "UPDATE  " + "DB_NOTIFICATIONS_l" + " set actionable_notifications_count='" + num + "' "
                + " where ack=?  ";
        Log.d("query", query);
        db.execSQL(query, new Object[]{0});
        closeDB(db, false);

    }

    /**
     * Marks every pending notification (is_unread 0) as 1, so getPushNotifications returns false
     * until a row with is_unread 0 is stored again.
     */
    public void updatePushNotify() {
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
        final String query = "UPDATE  " + "notifications" + " set is_unread=1 "
                + " where is_unread=0  ";
        Log.d("query", query);
        db.execSQL(query);
        closeDB(db, false);

    }

    /**
     * Deletes every row with this id, so duplicate rows for one id all go.
     */
    public void removeTopic(final int id) {

        Log.d(LOGCAT, "delete");
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);

        final String query = "DELETE FROM " + "CLUBHOUSE_DB_01" + "  where id='" + id + "'";
        Log.d("query", query);
        db.execSQL(query);
        closeDB(db, false);


    }


    /**
     * Returns the topic count as text, or "0" when there is no context. For example, with topics 3
     * and 9 stored it returns "2".
     */
    public String getCounterTopics(final int id) {
        String counter = "0";
        if (mContext != null) {

            Cursor c = null;
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
            try {
                c = db.rawQuery("SELECT count(*) FROM " + "CLUBHOUSE_DB_01" + " where id<>''  ", null);

                if (c.moveToFirst()) {
                    Log.d(LOGCAT, "getCounterTopics" + c.getString(0));
                    counter = c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            } closeDB(db, false);
        }
        return counter;
    }

    /**
     * Returns [actionable count, invites] from the first row with ack 0, or an empty list when
     * there is no such row, so callers must check the size. After insertNotifications(false, 4, 2)
     * it returns [4, 2].
     */
    public List<Integer> getNotifications() {
        List<Integer> counts = new ArrayList<>();
        if (mContext != null) {
            Log.i("DB6tt", " getNotifi");
            Cursor c = null;
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
            try {
                c = db.rawQuery("SELECT actionable_notifications_count,num_invites" + " FROM " + "DB_NOTIFICATIONS_l" + " where ack='0'  ", null);
                if (c.moveToFirst()) {
                    Log.i("DB6tt", "getNotifications " + c.getString(0));
                    // On the empty list these two adds simply append, giving index 0 the count and
                    // index 1 the invites.
                    counts.add(0, c.getInt(0));
                    counts.add(1, c.getInt(1));
                    Log.i("DB6tt", " getNotifi actionable_notifications_count " + counts.get(0) + " num_invites " + counts.get(1));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            closeDB(db, false);
        }
        return counts;
    }

    /**
     * True when at least one notification row still has is_unread 0; false when there is none or
     * no context.
     */
    public Boolean getPushNotifications() {
        Boolean b = false;
        if (mContext != null) {
            Log.i("DB6tt", " getNotifi");
            Cursor c = null;
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
            try {
                c = db.rawQuery("SELECT notification_id" + " FROM " + "notifications" + " where is_unread=0  ", null);
                if (c.moveToFirst()) {
                    b = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            closeDB(db, false);
        }
        return b;
    }

    /**
     * Writes only when has_unread is false, replacing the stored row. ack is set to 0 so that
     * getNotifications can select the row.
     */
    public void insertNotifications(boolean has_unread, int num_notific, int num_invites) {
        ContentValues values = new ContentValues();
        Log.i("DB6tt", " insertNotifications");

        if (!has_unread) {
            Log.i("DB6tt", " insertNotifications insert");
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);

            // The guard above means has_unread_notifications is always stored as false.
            values.put("has_unread_notifications", has_unread);
            values.put("actionable_notifications_count", num_notific);
            values.put("num_invites", num_invites);
            values.put("ack", 0);
            // No column is unique, so replace() only adds: the row stored before is removed first.
            db.delete("DB_NOTIFICATIONS_l", null, null);
            db.replace("DB_NOTIFICATIONS_l", null, values);
            closeDB(db, false);
        }
    }

    /**
     * Records num as a notification_id once. For example, insertTotalNotify(12) twice leaves a
     * single row with notification_id 12 and total_notify 0.
     */
    public void insertTotalNotify(int num) {
        ContentValues values = new ContentValues();
        Log.i("DB6tt", " insertNotifications");

        Log.i("DB6tt", " insertNotifications insert");
        if (mContext != null) {
            Log.i("DB6tt", " getNotifi");
            Cursor c = null;
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
            String query = "SELECT " +
                    "notification_id" + " FROM " +
                    "DB_TOTAL_NOTIFY_1" + " where notification_id='" +
                    num + "' limit 1 ";
            try {

                c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    // Already stored: the handle is closed before returning, and the finally block
                    // still closes the cursor.
                    closeDB(db, false);
                    return;
                } else {
                    values.put("notification_id", num);
                    values.put("total_notify", 0);
                    db.insert("DB_TOTAL_NOTIFY_1", null, values);
                    closeDB(db, false);
                }
            } finally {

                if (c != null) {
                    c.close();
                }
            }
            closeDB(db, false);
        }
    }

    /**
     * count(*) always yields exactly one row, so reading column 0 is valid even when the id is
     * absent; the result is true when that count is above 0.
     */
    public Boolean checkItopic(final int id) {
        Boolean ok = false;
        final String query = "SELECT count(*) FROM " + "CLUBHOUSE_DB_01" + " where id='" +
                id + "' ";
        if (mContext != null) {
            Cursor c = null;
            SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
            try {
                c = db.rawQuery(query, null);
                c.moveToFirst();
                if (c.getLong(0) > 0) {
                    Log.d(LOGCAT, "Statuswwwww" + c.getString(0) + "id" + id);
                    ok = true;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            closeDB(db, false);
        }
        return ok;
    }


    /**
     * Returns the handle it was given, or a fresh one opened under DB when the given one is
     * already closed. It returns null when context is null.
     */
    public static SQLiteDatabase openDb(SQLiteDatabase dbase, Context context) {

        dbase.beginTransaction();
        try {
            dbase.setTransactionSuccessful();
            if (context == null) {
                return null;
            } else {

                boolean open = dbase.isOpen();
                System.out.println("MainDB.openDb Estado do banco: " + (open == true ? "aberto" : "fechado"));

                // Reopen the database if the passed handle is already closed
                if (dbase.isOpen() == false) {
                    dbase = context.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null);
                    open = dbase.isOpen();
                    System.out.println("MainDB.openDb Novo estado do banco: " + (open == true ? "aberto" : "fechado"));
                }

            }
        } finally {
            dbase.endTransaction();
        }
        return dbase;

    }

    /**
     * Closes the handle and logs an SQLiteException instead of throwing it. save only prints a
     * message, and every caller in this class passes false.
     */
    public static void closeDB(SQLiteDatabase dbase, boolean save) {
        System.out.println("closeDB ...");
        try {
            dbase.close();
        } catch (SQLiteException e) {
            Log.e("closeDB", "Error  " + e.toString());
        }
        if (save) {
            System.out.println("backuping...");
        }
    }

    /**
     * Each statement uses IF NOT EXISTS, so running this on every construction leaves existing
     * tables and rows unchanged.
     */
    public void onCreateTables() {
        SQLiteDatabase db = openDb(mContext.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null), mContext);
        db.execSQL(TABLE_CREATE_topics);
        db.execSQL(TABLE_CREATE_NOTIFICATIONS);
        db.execSQL(TABLE_CREATE_TOTAL_NOTIFY);
        db.execSQL(TABLE_NOTIFICATIONS);
        closeDB(db, false);
    }

    /**
     * The version stays at 1 in the constructor, so this is not reached by the code here; new
     * tables are added through onCreateTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
