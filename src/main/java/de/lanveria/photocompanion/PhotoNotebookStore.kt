package de.lanveria.photocompanion

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.UUID

/**
 * The notebook's notes live in the photo_notes table of PhotoSpotStore's database, marked with
 * source_tool 'notebook' and no spot.
 */
class PhotoNotebookStore(context: Context) {
    private val database = PhotoSpotStore(context)

    /** Newest first; deleted notes are left out. */
    fun allNotes(): List<NotebookNote> = database.readableDatabase.rawQuery(
        "SELECT id, body, created_at, owner_user_id FROM photo_notes WHERE source_tool = ? AND deleted_at IS NULL ORDER BY created_at DESC",
        arrayOf("notebook"),
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(NotebookNote(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3))) }
    }

    fun saveLocal(body: String): NotebookNote {
        val note = NotebookNote(UUID.randomUUID().toString(), body, System.currentTimeMillis())
        database.writableDatabase.insertOrThrow("photo_notes", null, note.values("local_only"))
        return note
    }

    /** A note from the cloud replaces the local row with the same id. */
    fun importRemote(note: NotebookNote) {
        // REPLACE deletes the conflicting row and inserts a new one. Columns that values() does
        // not write, such as deleted_at, take their column defaults instead of keeping the local
        // row's values.
        database.writableDatabase.insertWithOnConflict("photo_notes", null, note.values("synced"), SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * updated_at is always the time of writing, even for an imported note. created_at keeps the
     * note's own time.
     */
    private fun NotebookNote.values(syncState: String) = ContentValues().apply {
        put("id", id)
        put("owner_user_id", ownerUserId)
        put("source_tool", "notebook")
        put("body", body)
        put("created_at", createdAt)
        put("updated_at", System.currentTimeMillis())
        put("sync_state", syncState)
    }
}
