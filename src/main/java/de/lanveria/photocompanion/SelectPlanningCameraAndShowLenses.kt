package de.lanveria.photocompanion

import androidx.compose.runtime.MutableState

/** Selects [camera] for planning and switches the gear page to the lenses list. */
internal class SelectPlanningCameraAndShowLenses(
    private val camera: CameraProfile,
    private val selectedPlanningCameraId: MutableState<String?>,
    private val gearPage: MutableState<GearPage>
) : () -> Unit {
    /**
     * Both values are overwritten regardless of the previous selection or page. The call does not
     * check that this camera is still in any list.
     */
    override fun invoke() {
        // The planning camera id is set before the page switch, so the lenses page already sees
        // this camera when it is shown.
        selectedPlanningCameraId.value = camera.id
        gearPage.value = GearPage.LENSES
    }
}
