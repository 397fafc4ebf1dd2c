/*
 * Makes the same allNotes call as the other note loaders, shaped as a suspend function value that
 * takes a CoroutineScope.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

/** Loads all notebook notes. */
internal class LoadNotesAfterPeriodicSync(
    private val notebookStore: PhotoNotebookStore
) : suspend (CoroutineScope) -> List<NotebookNote> {
    override suspend fun invoke(scope: CoroutineScope): List<NotebookNote> =
        notebookStore.allNotes()
}
