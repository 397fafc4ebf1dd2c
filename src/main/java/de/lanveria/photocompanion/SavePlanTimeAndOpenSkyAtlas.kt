/*
 * The store work runs on the IO dispatcher. selectedTool is switched only after saveProject and
 * setCurrentProjectId have returned, so a store failure leaves the tool unchanged.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores date, time, location and zone in the current project (creating one if needed), then opens the sky atlas.
internal class SavePlanTimeAndOpenSkyAtlas(
    private val projectStore: PhotoProjectStore,
    private val date: LocalDate,
    private val time: LocalTime,
    private val latitude: Double,
    private val longitude: Double,
    private val zone: ZoneId,
    private val selectedTool: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // With no current project, a new one named "Fotoplanung" is used.
            val project = projectStore.currentProject() ?: PhotoProject(name = "Fotoplanung")
            // Date and time are kept as ISO strings, e.g. a LocalTime of 5:07 becomes "05:07".
            // Fields not listed, such as the direction and the target, keep their stored values.
            val updated = project.copy(
                plannedDate = date.toString(),
                captureStartTime = time.toString(),
                cameraLatitude = latitude,
                cameraLongitude = longitude,
                astronomyZoneId = zone.id
            )
            projectStore.saveProject(updated)
            projectStore.setCurrentProjectId(updated.id)
        }
        selectedTool.value = "Himmelsatlas"
    }
}
