/*
 * Reads and writes the event table of EventDatabase: insert adds one body and returns its new row
 * id, pending lists the rows, and delete removes one row by id.
 */
package co.ab180.airbridge.internal.d0.a

import android.content.ContentValues

/** The rows of the event table: each event's body, by id. */
interface EventStore {
    fun insert(body: String): Long

    fun pending(): List<Pair<Long, String>>

    fun delete(id: Long)
}

class EventStoreImpl(private val database: EventDatabase) : EventStore {
    /**
     * SQLiteDatabase.insert returns -1 when the row cannot be written.
     */
    override fun insert(body: String): Long =
        database.writableDatabase.insert("event", null, ContentValues().apply { put("body", body) })

    /**
     * Rows are sorted by id, and AUTOINCREMENT makes ids rise, so the list is in insertion order;
     * an empty table gives an empty list.
     */
    override fun pending(): List<Pair<Long, String>> =
        database.readableDatabase.query("event", arrayOf("id", "body"), null, null, null, null, "id").use { cursor ->
            val rows = ArrayList<Pair<Long, String>>()
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) to cursor.getString(1))
            }
            rows
        }

    override fun delete(id: Long) {
        database.writableDatabase.delete("event", "id = ?", arrayOf(id.toString()))
    }
}
