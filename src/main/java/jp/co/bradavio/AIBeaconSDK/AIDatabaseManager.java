/*
 * Stores beacon contacts in a local SQLite table and returns them in _id order, in pages chosen by
 * offset and limit. Callers queue their work with perform, which runs each block on one shared
 * worker thread, so blocks never overlap. Each query first calls database(), which opens the file
 * lazily and creates the table on first open. It reopens the file when
 * AIBeaconApplication.applicationContext has changed. A page read by getContactInfo can be removed
 * with deleteContactInfo using the same offset and limit.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's SQLite database (file AIBeaconSDK.db) with the contact_info table of AIContactInfo.Scheme.
 * Its work runs through perform, one block after another on one worker thread.
 */
final class AIDatabaseManager {
    enum SentResultCode {
        ContinueSending,
        EndOfData,
        Error
    }

    /**
     * A Runnable under its own name; it is the only type perform accepts.
     */
    interface PerformBlock extends Runnable {
    }

    /**
     * One thread runs every block, so each block finishes before the next one starts, in queue
     * order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private AIDatabaseManager() {
    }

    /**
     * Runs the block later on the database thread; blocks run in the order they were given.
     */
    static void perform(PerformBlock block) {
        worker.execute(block);
    }

    private static synchronized SQLiteDatabase database() {
        Context context = AIBeaconApplication.applicationContext;
        // A changed application context closes the old helper and builds a new one on the new
        // context; otherwise the same helper and its open database are reused.
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "AIBeaconSDK.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs only when the file holds no database yet; the AUTOINCREMENT _id keeps
                    // growing, and the reads below use it as insertion order.
                    db.execSQL("CREATE TABLE " + AIContactInfo.Scheme.TABLE_NAME + " ("
                            + AIContactInfo.Scheme._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + AIContactInfo.Scheme.COLUMN_NAME_UNIT_ID + " TEXT NOT NULL,"
                            + AIContactInfo.Scheme.COLUMN_NAME_RANGE + " INTEGER,"
                            + AIContactInfo.Scheme.COLUMN_NAME_RSSI + " INTEGER,"
                            + AIContactInfo.Scheme.COLUMN_NAME_TIME + " INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 when the row could not be stored.
     */
    static long insertContactInfo(AIContactInfo contactInfo) {
        ContentValues values = new ContentValues();
        values.put(AIContactInfo.Scheme.COLUMN_NAME_UNIT_ID, contactInfo.unitId);
        values.put(AIContactInfo.Scheme.COLUMN_NAME_RANGE, contactInfo.proximity);
        values.put(AIContactInfo.Scheme.COLUMN_NAME_RSSI, contactInfo.rssi);
        values.put(AIContactInfo.Scheme.COLUMN_NAME_TIME, contactInfo.time);
        // unit_id is NOT NULL, so a contact whose unitId is null is refused and insert returns -1.
        return database().insert(AIContactInfo.Scheme.TABLE_NAME, null, values);
    }

    /**
     * The rows from offset on, at most limit of them, oldest first.
     */
    static AIContactInfo[] getContactInfo(long offset, long limit) {
        // The placeholders bind in order, limit first and then offset; for example, offset 4 and
        // limit 3 over ten rows give the 5th to 7th oldest.
        try (Cursor cursor = database().rawQuery("SELECT unit_id, range, rssi, time FROM contact_info"
                + " ORDER BY _id LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(offset)})) {
            // The array is sized from the row count before reading, so an empty page gives an
            // empty array, not null.
            AIContactInfo[] results = new AIContactInfo[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                results[i] = new AIContactInfo();
                results[i].unitId = cursor.getString(0);
                results[i].proximity = cursor.getInt(1);
                results[i].rssi = cursor.getInt(2);
                results[i].time = cursor.getLong(3);
            }
            return results;
        }
    }

    /**
     * Deletes the rows that getContactInfo(offset, limit) reads.
     */
    static void deleteContactInfo(long offset, long limit) {
        // It uses the same ORDER BY, LIMIT and OFFSET as getContactInfo, so it hits the rows just
        // read if no row was added or removed between the two calls. Doing both in one perform
        // block keeps other queued blocks out.
        database().execSQL("DELETE FROM contact_info WHERE _id IN"
                + " (SELECT _id FROM contact_info ORDER BY _id LIMIT ? OFFSET ?)", new Object[]{limit, offset});
    }
}
