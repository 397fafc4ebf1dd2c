/*
 * Coroutine body for a film profile edit. saveFilm runs on the IO dispatcher first; reloadProjects
 * follows with the scope and shared states held here, but only when the save returned normally.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the edited film on the IO dispatcher, then reloads the library. */
internal class SaveFilmProfileAndReload(
    private val store: PhotoProjectStore,
    private val edited: FilmProfile,
    private val scope: CoroutineScope,
    private val dataState: MutableState<ProjectLibraryData>,
    private val activeProjectIdState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) { store.saveFilm(edited) }
        reloadProjects(scope, store, dataState, activeProjectIdState)
    }
}
