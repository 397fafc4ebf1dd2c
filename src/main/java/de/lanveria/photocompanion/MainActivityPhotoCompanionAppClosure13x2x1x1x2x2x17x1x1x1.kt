package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class MainActivityPhotoCompanionAppClosure13x2x1x1x2x2x17x1x1x1(
    private val notebookStore: PhotoNotebookStore,
    private val body: String,
) : suspend (CoroutineScope) -> NotebookNote {
    /**
     * Returns the note as saved by the store, not the raw body text.
     */
    override suspend fun invoke(scope: CoroutineScope): NotebookNote = notebookStore.saveLocal(body)
}
