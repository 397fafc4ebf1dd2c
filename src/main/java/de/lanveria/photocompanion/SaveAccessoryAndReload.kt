/*
 * Coroutine body for one edited accessory. It shares the library data and active project id states
 * with the other save-and-reload classes, and refreshes them after the write.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves one accessory off the UI thread, then reloads the project data. */
class SaveAccessoryAndReload(
    private val store: PhotoProjectStore,
    private val accessory: PhotoAccessory,
    private val scope: CoroutineScope,
    private val data: MutableState<ProjectLibraryData>,
    private val activeProjectId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) { store.saveAccessory(accessory) }
        // This starts only after saveAccessory has returned, and never if the save throws. It
        // receives the scope given at construction rather than the coroutineScope argument.
        reloadProjects(scope, store, data, activeProjectId)
    }
}
