/*
 * Coroutine body for an edited project. saveProject must return before reloadProjects is called
 * with the constructor's scope and the two shared library states, so a failed save skips the
 * reload. The launchScope argument is not handed on.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persists an edited [PhotoProject] off the main thread and refreshes the library state. */
internal class SaveEditedProjectAndReload(
    private val store: PhotoProjectStore,
    private val edited: PhotoProject,
    private val scope: CoroutineScope,
    private val data: MutableState<ProjectLibraryData>,
    private val activeProjectId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        withContext(Dispatchers.IO) { store.saveProject(edited) }
        reloadProjects(scope, store, data, activeProjectId)
    }
}
