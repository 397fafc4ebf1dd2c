package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes a project off the main thread and refreshes which project is active plus the library
 *  state. */
internal class DeleteProjectAndReload(
    private val store: PhotoProjectStore,
    private val project: PhotoProject,
    private val activeProjectId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val data: MutableState<ProjectLibraryData>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        // The delete finishes before the active id is read, so the store can no longer return the
        // deleted project's id.
        withContext(Dispatchers.IO) { store.deleteProject(project.id) }
        // The active id comes from the store, which may be null or another project after the
        // delete.
        activeProjectId.value = store.currentProjectId()
        reloadProjects(scope, store, data, activeProjectId)
    }
}
