package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import org.maplibre.android.geometry.LatLng

internal class AutoSavePlanToProject(
    private val store: PhotoProjectStore,
    private val projectId: String?,
    private val minute: MutableState<Int>,
    private val date: MutableState<LocalDate>,
    private val manualSite: MutableState<LatLng?>,
    private val motifPosition: MutableState<LatLng?>,
    private val cameraPlan: MutableState<CameraPlanState?>,
    private val mode: MutableState<CelestialDisplayMode>,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused. All states are read at call time, so the save reflects the latest
     * edits.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // No project for this id means nothing is saved.
        val project = projectId?.let(store::project) ?: return
        // Minute 1440 stands for midnight at the end of the selected day.
        val astronomyDate = if (minute.value >= 1440) date.value.plusDays(1) else date.value
        val astronomyTime = if (minute.value >= 1440) {
            LocalTime.MIDNIGHT
        } else {
            // Minutes below 1440 split into hours and minutes, e.g. 615 gives 10:15.
            LocalTime.of(minute.value / 60, minute.value % 60)
        }
        // Each value is read once, so the null checks and the saved fields see the same value.
        val camera = manualSite.value
        val motif = motifPosition.value
        // A bearing from camera to motif takes precedence over the plan's stored azimuth, and is
        // used only when both points are set.
        val azimuth = if (camera != null && motif != null) {
            bearingBetween(camera, motif)
        } else {
            // Without both points, a null plan or a null plan azimuth leaves the saved azimuth
            // unchanged.
            cameraPlan.value?.azimuthDegrees
        }

        // Null camera, azimuth or tilt values keep the project's saved values rather than clearing
        // them. The motif was read from the project before the first save, so a null one was
        // removed ("Motiv entfernen") and is cleared.
        store.saveProject(
            project.copy(
                plannedDate = astronomyDate.toString(),
                captureStartTime = astronomyTime.toString(),
                cameraLatitude = camera?.latitude ?: project.cameraLatitude,
                cameraLongitude = camera?.longitude ?: project.cameraLongitude,
                motifLatitude = motif?.latitude,
                motifLongitude = motif?.longitude,
                cameraAzimuthDegrees = azimuth ?: project.cameraAzimuthDegrees,
                cameraTiltDegrees = cameraPlan.value?.tiltDegrees ?: project.cameraTiltDegrees,
                astronomyMode = mode.value.storedMode(project.astronomyMode),
                astronomyZoneId = zone.value.id,
            ),
        )
    }
}
