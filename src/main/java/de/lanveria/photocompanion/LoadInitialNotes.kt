/*
 * Suspend loader whose result is the list of notes the notebook store returns from allNotes.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class LoadInitialNotes(
    private val notebookStore: PhotoNotebookStore,
) : suspend (CoroutineScope) -> List<NotebookNote> {
    override suspend fun invoke(scope: CoroutineScope): List<NotebookNote> {
        return notebookStore.allNotes()
    }
}
