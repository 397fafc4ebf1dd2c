/*
 * Takes a sky target picked in AR, stores it with the camera pose in the current project, then
 * switches the UI to the planner's map section. The store work runs on the IO dispatcher. The
 * Compose state changes run afterwards in the caller's context, so the planner opens only once the
 * project is saved; if the store throws, no UI state changes.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Speichert die AR-Positionsdaten in das zentrale Projekt.
class SaveArTargetAndOpenPlanner(
    private val projectStore: PhotoProjectStore,
    private val target: AstroTarget,
    private val pose: ArCameraPose,
    private val zone: ZoneId,
    private val page: MutableState<String>,
    private val plannerReturnPage: MutableState<String>,
    private val plannerSection: MutableState<PlannerSection>,
    private val atlasPlanningSeed: MutableState<AtlasPlanningSeed?>,
    private val atlasReturnToPlanner: MutableState<Boolean>,
    private val selectedTool: MutableState<String?>,
    private val scope: CoroutineScope,
    private val photoSpots: SnapshotStateList<PhotoSpot>,
    private val spotStore: PhotoSpotStore
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Without a current project, a new one named after the target is started, e.g.
            // "Astroplanung · M42" for a target named M42.
            val current = projectStore.currentProject() ?: PhotoProject(
                name = "Astroplanung · ${target.name}"
            )
            // The mode is always "STARS" here. The target's id, name, right ascension in hours and
            // declination in degrees replace whatever target the project held. Every field not
            // listed keeps its stored value.
            val updated = current.copy(
                plannedDate = pose.date.toString(),
                captureStartTime = pose.time.toString(),
                cameraLatitude = pose.latitude,
                cameraLongitude = pose.longitude,
                cameraAzimuthDegrees = pose.azimuthDegrees,
                cameraTiltDegrees = pose.tiltDegrees,
                astronomyMode = "STARS",
                astronomyZoneId = zone.id,
                celestialTargetId = target.id,
                celestialTargetName = target.name,
                celestialRaHours = target.raHours,
                celestialDecDegrees = target.decDegrees
            )
            // The project is saved first, so the id passed to setCurrentProjectId belongs to a
            // stored project.
            projectStore.saveProject(updated)
            projectStore.setCurrentProjectId(updated.id)
        }
        // page.value is read only after the IO block has finished, and is copied into
        // plannerReturnPage before the section and tool are switched.
        plannerReturnPage.value = page.value
        plannerSection.value = PlannerSection.MAP
        atlasPlanningSeed.value = null
        atlasReturnToPlanner.value = false
        selectedTool.value = "Fotoplanung"
        // Photo spots are refreshed last, using the scope given at construction rather than the
        // coroutineScope argument.
        refreshPhotoSpots(scope, photoSpots, spotStore)
    }

}
