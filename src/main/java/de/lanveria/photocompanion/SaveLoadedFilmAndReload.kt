package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the work for the edited roll on the IO dispatcher, then reloads the project data. */
class SaveLoadedFilmAndReload(
    private val store: PhotoProjectStore,
    private val edited: LoadedFilm,
    private val scope: CoroutineScope,
    private val data: MutableState<ProjectLibraryData>,
    private val activeProjectId: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The reload runs only after withContext returns, so it sees the roll work already finished;
     * an exception there skips the reload entirely.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // SaveLoadedFilmToStore does not switch dispatcher itself, so this withContext is what
        // moves the roll save onto IO.
        withContext(Dispatchers.IO, SaveLoadedFilmToStore(store, edited))
        // The reload uses the captured scope, not the coroutineScope argument.
        reloadProjects(scope, store, data, activeProjectId)
    }
}
