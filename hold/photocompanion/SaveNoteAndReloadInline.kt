/*
 * Saves a note body on the IO dispatcher, then refills the observable notes list from the store
 * and empties the draft field.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveNoteAndReloadInline(
    notes: SnapshotStateList<String>,
    notebookStore: PhotoNotebookStore,
    body: String,
    noteDraft: MutableState<String>
) {
    withContext(Dispatchers.IO) { notebookStore.saveLocal(body) }
    // Clearing before the reload keeps stored notes from appearing twice in the list.
    notes.clear()
    notes.addAll(withContext(Dispatchers.IO) { notebookStore.allNotes() }.map { it.body })
    noteDraft.value = ""
}
