/*
 * Coroutine body for a camera profile edit. saveCamera runs on the IO dispatcher, and only once it
 * returns is reloadProjects started with the scope, data state and active project id state given
 * at construction. If saveCamera throws, no reload happens.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the edited camera on the IO dispatcher, then reloads the library. */
internal class SaveCameraAndReload(
    private val store: PhotoProjectStore,
    private val edited: CameraProfile,
    private val scope: CoroutineScope,
    private val dataState: MutableState<ProjectLibraryData>,
    private val activeProjectIdState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) { store.saveCamera(edited) }
        reloadProjects(scope, store, dataState, activeProjectIdState)
    }
}
