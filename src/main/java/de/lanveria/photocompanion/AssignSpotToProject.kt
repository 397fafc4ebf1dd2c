package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds a just-saved spot to the target project: links it, defaults the primary spot, and seeds
 *  the camera position from the spot when none is set yet. */
internal class AssignSpotToProject(
    private val project: PhotoProject,
    private val spot: PhotoSpot,
    private val store: PhotoProjectStore,
    private val scope: CoroutineScope,
    private val data: MutableState<ProjectLibraryData>,
    private val activeProjectId: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        // distinct() keeps the spot linked only once if it is already in the list. Primary spot
        // and camera position are filled only when null, so existing values are kept.
        val edited = project.copy(
            spotIds = (project.spotIds + spot.id).distinct(),
            primarySpotId = project.primarySpotId ?: spot.id,
            cameraLatitude = project.cameraLatitude ?: spot.latitude,
            cameraLongitude = project.cameraLongitude ?: spot.longitude
        )
        // The save must complete before the reload, or the library would show the project without
        // the new spot.
        withContext(Dispatchers.IO) { store.saveProject(edited) }
        reloadProjects(scope, store, data, activeProjectId)
    }
}
