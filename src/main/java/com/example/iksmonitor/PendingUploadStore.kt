/*
 * Keeps readings waiting for upload in one SQLite table, one row per reading, so they outlast the
 * service and any single store instance. enqueue gives each row a fresh random UUID and an attempt
 * count of zero. oldest returns every row, earliest receive time first. markAttempt and remove
 * take the ids that oldest hands out, and count reports how many rows are left. Every instance
 * opens the same database file, so a new store sees the rows an earlier one left behind.
 */
package com.example.iksmonitor

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Readings waiting for upload, kept in SQLite so they survive a restart of the service.
 */
internal class PendingUploadStore(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * A fixed file name is what lets a store built after a restart find the rows queued before
         * it.
         */
        private const val DATABASE_NAME = "iks_pending_uploads.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE = "pending_uploads"
    }

    /**
     * Runs only when the database file doesn't exist yet. Every column is NOT NULL, so each
     * reading must supply all nine values. hx711 is an INTEGER column and is read back with
     * getLong.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "id TEXT PRIMARY KEY, " +
                "batt INTEGER NOT NULL, " +
                "mval INTEGER NOT NULL, " +
                "hx711 INTEGER NOT NULL, " +
                "ble_number TEXT NOT NULL, " +
                "phone_id TEXT NOT NULL, " +
                "raw_data TEXT NOT NULL, " +
                "received_at_millis INTEGER NOT NULL, " +
                "attempt_count INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun enqueue(data: IksData, receivedAtMs: Long) {
        val values = ContentValues().apply {
            // Each call makes a new UUID. Enqueueing the same reading twice therefore gives two
            // separate rows, each uploaded on its own.
            put("id", UUID.randomUUID().toString())
            put("batt", data.batt)
            put("mval", data.mval)
            put("hx711", data.hx711)
            put("ble_number", data.bleNumber)
            put("phone_id", data.phoneId)
            put("raw_data", data.rawData)
            put("received_at_millis", receivedAtMs)
            put("attempt_count", 0)
        }
        // insertOrThrow throws an SQLException when the insert fails, rather than returning -1, so
        // a reading is never silently lost here.
        writableDatabase.insertOrThrow(TABLE, null, values)
    }

    /**
     * Ties in the receive time keep the order of insertion.
     */
    fun oldest(): List<PendingUpload> {
        // Sorting by receive time and then rowid orders rows enqueued at 2000, 1000 and 2000 ms as
        // the 1000 one first, then the two 2000 ones in insertion order. There is no limit, so
        // every queued row is read. An empty table gives an empty list.
        readableDatabase.query(TABLE, null, null, null, null, null, "received_at_millis, rowid").use { cursor ->
            val uploads = mutableListOf<PendingUpload>()
            while (cursor.moveToNext()) {
                uploads += PendingUpload(
                    id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    batt = cursor.getInt(cursor.getColumnIndexOrThrow("batt")),
                    mval = cursor.getInt(cursor.getColumnIndexOrThrow("mval")),
                    hx711 = cursor.getLong(cursor.getColumnIndexOrThrow("hx711")),
                    bleNumber = cursor.getString(cursor.getColumnIndexOrThrow("ble_number")),
                    phoneId = cursor.getString(cursor.getColumnIndexOrThrow("phone_id")),
                    rawData = cursor.getString(cursor.getColumnIndexOrThrow("raw_data")),
                    receivedAtMillis = cursor.getLong(cursor.getColumnIndexOrThrow("received_at_millis")),
                    attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count"))
                )
            }
            // Returning from inside use still closes the cursor before the list reaches the
            // caller.
            return uploads
        }
    }

    fun markAttempt(id: String) {
        // The increment happens in SQL, so there is no read-then-write. An id with no row changes
        // nothing and raises no error.
        writableDatabase.execSQL("UPDATE $TABLE SET attempt_count = attempt_count + 1 WHERE id = ?", arrayOf(id))
    }

    fun remove(id: String) {
        // Deleting an id that is already gone removes nothing and raises no error.
        writableDatabase.delete(TABLE, "id = ?", arrayOf(id))
    }

    /**
     * queryNumEntries returns a Long, which is narrowed to Int here.
     */
    fun count(): Int = DatabaseUtils.queryNumEntries(readableDatabase, TABLE).toInt()
}
