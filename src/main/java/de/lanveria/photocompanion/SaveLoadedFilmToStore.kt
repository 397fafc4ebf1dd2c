/*
 * Calls saveLoadedFilm for the edited roll directly in whatever context it is run in.
 * SaveLoadedFilmAndReload runs it on IO.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

internal class SaveLoadedFilmToStore(
    private val store: PhotoProjectStore,
    private val edited: LoadedFilm,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        store.saveLoadedFilm(edited)
    }
}
