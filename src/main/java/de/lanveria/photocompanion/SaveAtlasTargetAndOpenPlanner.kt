/*
 * Hands an atlas plan to the working project on the IO dispatcher, then moves the UI to the
 * planner's map section. The return page, planner section, atlas hand-off states and selected tool
 * are set only after saveProject and setCurrentProjectId have returned. The photo spots are
 * refreshed after that. If the store throws, none of this UI state changes.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Übergibt einen Atlas-Plan an das zentrale Arbeitsprojekt. Bestehende Angaben
// bleiben erhalten; der Plan ergänzt Ziel, Zeit, Standort und Blickrichtung.
class SaveAtlasTargetAndOpenPlanner(
    private val projectStore: PhotoProjectStore,
    private val target: AstroTarget,
    private val date: LocalDate,
    private val time: LocalTime,
    private val latitude: Double,
    private val longitude: Double,
    private val position: CelestialPosition,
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
            // A missing current project yields a new one named after the target, and the name
            // check below then keeps that name.
            val current = projectStore.currentProject() ?: PhotoProject(
                name = "Astroplanung · ${target.name}"
            )
            // Only blank names are replaced. A project named "   " becomes "Astroplanung · Orion"
            // for a target named Orion, while any non-blank name is left as it is.
            val startName = current.name.ifBlank { "Astroplanung · ${target.name}" }
            // Only the azimuth is taken from the celestial position, so the camera tilt and every
            // other unlisted field keep their stored values. Date and time become ISO strings,
            // e.g. a LocalTime of 22:15 becomes "22:15".
            val updated = current.copy(
                name = startName,
                plannedDate = date.toString(),
                captureStartTime = time.toString(),
                cameraLatitude = latitude,
                cameraLongitude = longitude,
                cameraAzimuthDegrees = position.azimuth,
                astronomyMode = "STARS",
                astronomyZoneId = zone.id,
                celestialTargetId = target.id,
                celestialTargetName = target.name,
                celestialRaHours = target.raHours,
                celestialDecDegrees = target.decDegrees
            )
            // The project is saved before it is made current, so the current id always names a
            // stored project.
            projectStore.saveProject(updated)
            projectStore.setCurrentProjectId(updated.id)
        }
        // This runs in the caller's context after the IO block. The page being left is copied into
        // plannerReturnPage before the planner section and tool are set.
        plannerReturnPage.value = page.value
        plannerSection.value = PlannerSection.MAP
        atlasPlanningSeed.value = null
        atlasReturnToPlanner.value = false
        selectedTool.value = "Fotoplanung"
        refreshPhotoSpots(scope, photoSpots, spotStore)
    }

}
