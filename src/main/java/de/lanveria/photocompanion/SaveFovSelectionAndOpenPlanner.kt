/*
 * Stores a field-of-view choice, meaning the camera, lens, focal length and orientation, in the
 * current project, then opens the planner's camera section. The store work runs on the IO
 * dispatcher. The Compose state is changed only after it returns, so a failed save leaves the
 * screen as it was.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveFovSelectionAndOpenPlanner(
    private val projectStore: PhotoProjectStore,
    private val selection: FovSelection,
    private val page: MutableState<String>,
    private val plannerReturnPage: MutableState<String>,
    private val plannerSection: MutableState<PlannerSection>,
    private val fovReturnToPlanner: MutableState<Boolean>,
    private val fovPlanSeed: MutableState<CameraPlanState?>,
    private val selectedTool: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Without a current project, a new one named "Fotoplanung" is started. Fields not set
            // below keep their stored or default values.
            val current = projectStore.currentProject() ?: PhotoProject(name = "Fotoplanung")
            val updated = current.copy(
                cameraId = selection.cameraId,
                lensId = selection.lensId,
                plannedFocalLengthMm = selection.focalLengthMm,
                orientation = selection.orientation,
            )
            // The project is saved before setCurrentProjectId, so the current id always refers to
            // a stored project.
            projectStore.saveProject(updated)
            projectStore.setCurrentProjectId(updated.id)
        }
        // page.value is read after the save and copied into plannerReturnPage. The field-of-view
        // hand-off states are then reset before the tool switches to the planner.
        plannerReturnPage.value = page.value
        plannerSection.value = PlannerSection.CAMERA
        fovReturnToPlanner.value = false
        fovPlanSeed.value = null
        selectedTool.value = "Fotoplanung"
    }
}
