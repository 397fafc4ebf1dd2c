package de.lanveria.photocompanion

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the lens list of the project hub.
class PhotoProjectScreensPhotoProjectHubLambdaInlinedItemsDefaultClosure50x9x0x4(
    private val items: List<LensProfile>,
    private val cameraPlanningSelectionMode: Boolean,
    private val dataDelegate: MutableState<ProjectLibraryData>,
    private val selectedPlanningCameraIdDelegate: MutableState<String?>,
    private val onSelectCameraPlanGear: (String, GearType) -> Unit,
    private val lensDraftDelegate: MutableState<LensProfile?>,
    private val deletingGearDelegate: MutableState<Any?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Renders the lens at the given index as a GearRow; the index must be within items, because
     * items[index] throws otherwise.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val lens = items[index]
        // Keyed on the lens so the edit and delete callbacks keep their identity across
        // recompositions of the same row.
        val onEdit = remember(lens) {
            PhotoProjectScreensPhotoProjectHubClosure5x10x1x2x4x1(lens, lensDraftDelegate)
        }
        val onDelete = remember(lens) {
            PhotoProjectScreensPhotoProjectHubClosure5x10x1x2x5x1(lens, deletingGearDelegate)
        }
        // Outside camera planning selection mode this stays null, so GearRow is given no
        // plan-usage callback for the row.
        val onSelectPlanUsage = if (cameraPlanningSelectionMode) remember(
            dataDelegate, selectedPlanningCameraIdDelegate, lens, onSelectCameraPlanGear
        ) {
            PhotoProjectScreensPhotoProjectHubClosure5x10x1x2x6x1(
                lens, onSelectCameraPlanGear, dataDelegate, selectedPlanningCameraIdDelegate
            )
        } else null
        // Mount and filter parts are added only when present, e.g. "24–70 mm · f/2.8 · EF · Filter
        // Ø 82 mm".
        GearRow(
            title = lens.title,
            subtitle = "${lens.focalRangeLabel} · f/${lens.maximumAperture.prettyMm()}${lens.mount.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}${lens.filterDiameterMm?.let { " · Filter Ø ${it.prettyMm()} mm" }.orEmpty()}",
            onEdit = onEdit,
            onDelete = onDelete,
            onSelectPlanUsage = onSelectPlanUsage,
        )
    }
}
