/*
 * Writes an AR camera pose into a project on the IO dispatcher and then marks that project as
 * current. A base project is chosen in a fixed fallback order and copied with the pose's position,
 * date, time and viewing direction, plus the chosen astronomy mode and time zone. Fields not named
 * in the copy keep their stored values.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveArPoseToProject(
    private val astronomyProject: PhotoProject?,
    private val projectStore: PhotoProjectStore,
    private val pose: ArCameraPose,
    private val astronomyMode: MutableState<CelestialDisplayMode>,
    private val astronomyZone: MutableState<ZoneId>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The store reads also run off the main thread. If astronomyProject is null and no current
        // project exists, the new project is named "Astroplanung · Himmelsmotiv".
        withContext(Dispatchers.IO) {
            // Reuse the stored project, else the current one, else start a new astronomy project
            val base = astronomyProject?.id?.let(projectStore::project)
                ?: projectStore.currentProject()
                ?: PhotoProject(name = "Astroplanung · ${astronomyProject?.celestialTargetName ?: "Himmelsmotiv"}")

            // Date and time are stored as ISO strings from toString; for example, a LocalTime of
            // 21:30 becomes "21:30". The mode goes through storedMode, with the base project's
            // previous mode as its argument.
            val project = base.copy(
                cameraLatitude = pose.latitude,
                cameraLongitude = pose.longitude,
                plannedDate = pose.date.toString(),
                captureStartTime = pose.time.toString(),
                cameraAzimuthDegrees = pose.azimuthDegrees,
                cameraTiltDegrees = pose.tiltDegrees,
                astronomyMode = astronomyMode.value.storedMode(base.astronomyMode),
                astronomyZoneId = astronomyZone.value.id
            )
            // The project is saved before setCurrentProjectId, so the current id refers to a
            // stored project. If saveProject throws, the current project is not switched.
            projectStore.saveProject(project)
            projectStore.setCurrentProjectId(project.id)
        }
    }
}
