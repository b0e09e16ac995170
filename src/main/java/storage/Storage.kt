/*
 * Stores events in SQLite and reads them back in batches. EventStore creates an events table keyed
 * by _id, an event_metadata table linked by event_id, and a dropped_events table. loadEvents reads
 * one destination and payload kind in id order without metadata; StoredEvent's builder adds
 * metadata afterwards. recordDropped stores reasons by ErrorCode name, and toIdList renders ids
 * for an SQL IN list.
 */
package storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import errors.ErrorCode
import events.EventRecord

/** Works on a database. */
fun interface EventMetadataSink {
    fun apply(database: Any?): Any?
}

/** A stored event with its id and record. */
data class EventRow(val id: Long, val record: EventRecord, val event: StoredEvent)

/** An event's payload and metadata. */
data class StoredEvent(val payload: String, val metadata: Map<String, String>) {
    /**
     * Copies the metadata into a LinkedHashMap, so additions through the builder leave this
     * event's map untouched and keep insertion order.
     */
    fun toBuilder() = Builder(payload, LinkedHashMap(metadata))

    class Builder(private val payload: String, private val metadata: MutableMap<String, String>) {
        // A name given twice keeps its last value.
        fun addMetadata(name: String, value: String) = apply { metadata[name] = value }

        fun build() = StoredEvent(payload, metadata)
    }
}

/** A metadata row of an event. */
data class MetadataEntry(val name: String, val value: String)

/** The SQLite store of events, their metadata and the dropped ones. */
class EventStore(context: Context, val config: Config) : SQLiteOpenHelper(context, "events.db", null, 1) {
    data class Config(val maxBatchSize: Int)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY, destination TEXT, payload_kind TEXT, payload TEXT)")
        db.execSQL("CREATE TABLE event_metadata(event_id INTEGER, name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE dropped_events(event_id INTEGER, reason TEXT, key TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun database(): SQLiteDatabase = writableDatabase

    /** The record's events in id order, at most [limit]. */
    fun loadEvents(db: SQLiteDatabase, record: EventRecord, limit: Int): MutableList<EventRow> =
        db.query("events", arrayOf("_id", "payload"), "destination = ? AND payload_kind = ?",
            arrayOf(record.destination, record.payloadKind.name), null, null, "_id", limit.toString()).use { cursor ->
            val rows = ArrayList<EventRow>()
            // Metadata stays empty here; each row carries the record it was asked for.
            while (cursor.moveToNext()) rows.add(EventRow(cursor.getLong(0), record, StoredEvent(cursor.getString(1), emptyMap())))
            rows
        }

    fun recordDropped(eventId: Long, reason: ErrorCode, key: String) {
        val values = ContentValues()
        values.put("event_id", eventId)
        values.put("reason", reason.name)
        values.put("key", key)
        // Writes through the helper's own writable database, not one passed in.
        database().insert("dropped_events", null, values)
    }

    /**
     * An empty list gives "()".
     */
    companion object {
        /** The events' ids as an SQL list, such as "(4,7)". */
        fun toIdList(events: Iterable<EventRow>) = events.joinToString(",", "(", ")") { it.id.toString() }
    }
}
