package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

internal class PhotoPlanningScreenAstronomyPlannerPaneClosure3x1x1(
    private val projectStore: PhotoProjectStore,
    private val projectId: String,
    private val minuteOfDay: MutableState<Int>,
    private val selectedDate: MutableState<LocalDate>,
    private val mode: MutableState<CelestialDisplayMode>,
    private val zone: MutableState<ZoneId>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a stored project nothing is saved.
        val project = projectStore.project(projectId) ?: return
        // Minute 1440 stands for midnight at the end of the selected day.
        val date = if (minuteOfDay.value >= 1440) {
            selectedDate.value.plusDays(1)
        } else {
            selectedDate.value
        }
        val time = if (minuteOfDay.value >= 1440) {
            LocalTime.MIDNIGHT
        } else {
            // Example: minute 615 gives 10:15; values below 0 make LocalTime.of throw.
            LocalTime.of(
                minuteOfDay.value / 60,
                minuteOfDay.value % 60,
            )
        }
        // Date and time are stored in ISO text form, and the mode by its enum name.
        projectStore.saveProject(
            project.copy(
                planDate = date.toString(),
                planTime = time.toString(),
                celestialDisplayMode = mode.value.name,
                celestialTimeZoneId = zone.value.id,
            ),
        )
    }
}
