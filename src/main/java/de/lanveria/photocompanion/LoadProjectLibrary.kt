/*
 * Gathers six store queries into one ProjectLibraryData value, returned from a suspend
 * (CoroutineScope) function.
 */
package de.lanveria.photocompanion

import kotlinx.coroutines.CoroutineScope

// Loads the complete project library from the store.
internal class LoadProjectLibrary(
    private val store: PhotoProjectStore,
) : suspend (CoroutineScope) -> ProjectLibraryData {

    /**
     * The queries run one after another in the order written, and if any of them throws, no
     * partial library is returned.
     */
    override suspend fun invoke(scope: CoroutineScope): ProjectLibraryData = ProjectLibraryData(
        projects = store.allProjects(),
        cameras = store.allCameras(),
        lenses = store.allLenses(),
        films = store.allFilms(),
        loadedFilms = store.allLoadedFilms(),
        accessories = store.allAccessories(),
    )
}
