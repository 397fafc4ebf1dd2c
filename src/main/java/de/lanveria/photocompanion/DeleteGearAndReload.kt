package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes the item of the given kind on the IO dispatcher, then reloads the library. */
internal class DeleteGearAndReload(
    private val kind: String,
    private val store: PhotoProjectStore,
    private val id: String,
    private val scope: CoroutineScope,
    private val dataState: MutableState<ProjectLibraryData>,
    private val activeProjectIdState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Any kind other than "camera", "lens", "film" or "accessory" falls through to
            // deleting a loaded film, so a misspelled kind deletes by id from loaded films.
            when (kind) {
                "camera" -> store.deleteCamera(id)
                "lens" -> store.deleteLens(id)
                "film" -> store.deleteFilm(id)
                "accessory" -> store.deleteAccessory(id)
                else -> store.deleteLoadedFilm(id)
            }
        }
        // Runs only after the delete returns, so the reload sees the removal; an exception from
        // the delete skips the reload.
        reloadProjects(scope, store, dataState, activeProjectIdState)
    }
}
