/*
 * Click handler that makes this project active, or clears the active project when it already is.
 * The choice is persisted to the store before the shared state is updated.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class ToggleActiveProject(
    private val project: PhotoProject,
    private val store: PhotoProjectStore,
    private val activeProjectId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val targetProjectId = if (readActiveProjectId(activeProjectId) == project.id) null else project.id
        store.setCurrentProjectId(targetProjectId)
        setActiveProjectId(activeProjectId, targetProjectId)
    }
}
