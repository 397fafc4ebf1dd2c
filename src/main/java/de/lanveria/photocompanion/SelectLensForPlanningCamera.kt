package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

/**
 * Selects this lens together with the currently selected planning camera, but only when that
 * camera exists and the lens lists no compatible cameras or lists this one.
 */
class SelectLensForPlanningCamera(
    private val lens: LensProfile,
    private val onSelectCameraPlanGear: (CameraProfile, LensProfile?) -> Unit,
    private val data: MutableState<ProjectLibraryData>,
    private val selectedPlanningCameraId: MutableState<String?>,
) : () -> Unit {
    /**
     * Nothing happens when no planning camera is selected or its id matches no camera.
     */
    override fun invoke() {
        // Example: with compatibleCameraIds ["c1"], selecting while camera "c1" is chosen passes
        // both on, and with "c2" chosen nothing happens. The lens is always passed non-null.
        val selectedCamera = readProjectLibrary(data).cameras.find { it.id == readSelectedPlanningCameraId(selectedPlanningCameraId) }
        // An empty compatibleCameraIds list means the lens fits any camera.
        if (selectedCamera != null && (lens.compatibleCameraIds.isEmpty() || lens.compatibleCameraIds.contains(selectedCamera.id))) {
            onSelectCameraPlanGear(selectedCamera, lens)
        }
    }
}
