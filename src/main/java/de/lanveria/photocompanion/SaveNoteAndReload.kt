/*
 * Runs the same save-then-reload sequence as a callable object that takes a CoroutineScope. The
 * note query runs on the IO dispatcher, while the list and draft updates stay on the caller's
 * context.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveNoteAndReload(
    private val notes: SnapshotStateList<String>,
    private val notebookStore: PhotoNotebookStore,
    private val body: String,
    private val noteDraft: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // SaveNoteLocally is the withContext block, so it runs on IO and completes before the list
        // is cleared.
        withContext(Dispatchers.IO, SaveNoteLocally(notebookStore, body))
        notes.clear()
        notes.addAll(withContext(Dispatchers.IO) { notebookStore.allNotes() }.map { it.body })
        noteDraft.value = ""
    }
}
