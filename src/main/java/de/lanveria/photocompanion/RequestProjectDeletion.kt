/*
 * Compose callback object that, when invoked, passes its fixed project and the shared deletion
 * state on to setDeletingProject.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

class RequestProjectDeletion(
    private val project: PhotoProject,
    private val deletingProject: MutableState<PhotoProject?>,
) : () -> Unit {
    override fun invoke() = setDeletingProject(deletingProject, project)
}
