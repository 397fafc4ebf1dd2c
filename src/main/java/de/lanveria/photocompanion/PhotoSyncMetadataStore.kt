/*
 * Keeps per-user sync bookkeeping in SQLite: each record, keyed by user, type and id, holds the
 * last server version and baseline payload, any queued change with its mutation id, and any remote
 * copy kept as a conflict. Every writer goes through write, which replaces the whole row, so
 * mutationId and setConflict must be given the SyncBase read earlier with get to carry other
 * fields over. Payloads are compared as canonical JSON text, and a second table flags per user
 * whether a first sync finished.
 */
package de.lanveria.photocompanion

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import java.util.UUID
import org.json.JSONObject

/**
 * Built on the application context, so holding the store does not keep a caller's Activity alive;
 * the schema version stays at 1.
 */
class PhotoSyncMetadataStore(context: Context, databaseName: String = "untamed_photo_sync.db") : SQLiteOpenHelper(context.applicationContext, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The composite primary key lets CONFLICT_REPLACE in write swap exactly one row per user,
        // type and id; a NULL conflict_remote means no conflict.
        db.execSQL("""CREATE TABLE sync_records (
            user_id TEXT NOT NULL, record_type TEXT NOT NULL, record_id TEXT NOT NULL,
            server_version INTEGER NOT NULL DEFAULT 0, base_payload TEXT NOT NULL DEFAULT '{}',
            pending_mutation_id TEXT, pending_payload TEXT, conflict_remote TEXT,
            PRIMARY KEY(user_id, record_type, record_id)
        )""".trimIndent())
        db.execSQL("CREATE TABLE sync_accounts (user_id TEXT PRIMARY KEY NOT NULL, first_sync_complete INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Returns null when no row exists; cursor indexes 0 to 4 follow the projection order, so both
     * lists must change together.
     */
    fun get(userId: String, type: String, id: String): SyncBase? = readableDatabase.query("sync_records", arrayOf("server_version", "base_payload", "pending_mutation_id", "pending_payload", "conflict_remote"), "user_id = ? AND record_type = ? AND record_id = ?", arrayOf(userId, type, id), null, null, null).use { cursor ->
        if (!cursor.moveToFirst()) null else SyncBase(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4))
    }

    /**
     * Drops any pending change and conflict, because write replaces the row with nulls in those
     * columns.
     */
    fun setBaseline(userId: String, type: String, id: String, version: Int, payload: JSONObject) = write(userId, type, id, version, payload.canonical(), null, null, null)

    fun mutationId(userId: String, type: String, id: String, payload: JSONObject, state: SyncBase?): String {
        val serialized = payload.canonical()
        // Reuse the pending mutation id when the same payload is already queued.
        if (state?.pendingPayload == serialized && !state.pendingMutationId.isNullOrBlank()) return state.pendingMutationId
        // Stores the new id with the canonical payload and keeps the earlier baseline and
        // conflict; with no earlier row, version starts at 0 and base at {}.
        return UUID.randomUUID().toString().also { write(userId, type, id, state?.version ?: 0, state?.payload ?: "{}", it, serialized, state?.conflictRemote) }
    }

    /**
     * A null remote is stored as the text null, not SQL NULL, so the row still counts in
     * conflictCount; any pending change is dropped.
     */
    fun setConflict(userId: String, type: String, id: String, state: SyncBase?, remote: JSONObject?) = write(userId, type, id, state?.version ?: 0, state?.payload ?: "{}", null, null, remote?.toString() ?: "null")

    fun conflictCount(userId: String): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM sync_records WHERE user_id = ? AND conflict_remote IS NOT NULL", arrayOf(userId)).use { cursor ->
        if (cursor.moveToFirst()) cursor.getInt(0) else 0
    }

    /**
     * False both when the user has no row and when the flag is 0.
     */
    fun firstSyncComplete(userId: String): Boolean = readableDatabase.rawQuery("SELECT first_sync_complete FROM sync_accounts WHERE user_id = ?", arrayOf(userId)).use { c -> c.moveToFirst() && c.getInt(0) == 1 }
    fun markFirstSyncComplete(userId: String) {
        writableDatabase.insertWithOnConflict("sync_accounts", null, ContentValues().apply { put("user_id", userId); put("first_sync_complete", 1) }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun write(user: String, type: String, id: String, version: Int, base: String, pendingId: String?, pending: String?, conflict: String?) {
        val values = ContentValues().apply { put("user_id", user); put("record_type", type); put("record_id", id); put("server_version", version); put("base_payload", base); put("pending_mutation_id", pendingId); put("pending_payload", pending); put("conflict_remote", conflict) }
        writableDatabase.insertWithOnConflict("sync_records", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}

/**
 * Keys sorted at every level, so two payloads with the same content give the same text whatever
 * their key order.
 */
internal fun JSONObject.canonical(): String = canonicalJson(this)

/**
 * Only object keys are sorted, array order is kept, and JSON null or booleans fall through to
 * toString.
 */
private fun canonicalJson(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
    is String -> JSONObject.quote(value)
    is Number -> JSONObject.numberToString(value)
    else -> value.toString()
}
