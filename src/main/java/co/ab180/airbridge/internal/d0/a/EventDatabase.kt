package co.ab180.airbridge.internal.d0.a

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The SQLite database that buffers events in table "event" until they are sent. */
class EventDatabase(context: Context) : SQLiteOpenHelper(context, "tracking-events.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses an id, so ordering by id gives the order of insertion.
        db.execSQL("CREATE TABLE event (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
