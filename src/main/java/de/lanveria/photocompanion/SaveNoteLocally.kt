/*
 * Passes the note body to saveLocal and returns the resulting NotebookNote. The caller chooses the
 * dispatcher.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class SaveNoteLocally(
    private val notebookStore: PhotoNotebookStore,
    private val body: String,
) : suspend (CoroutineScope) -> NotebookNote {
    override suspend fun invoke(scope: CoroutineScope): NotebookNote = notebookStore.saveLocal(body)
}
