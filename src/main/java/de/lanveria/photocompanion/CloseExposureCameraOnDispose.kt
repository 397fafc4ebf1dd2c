package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the controller when the composable leaves the composition.
 */
internal class CloseExposureCameraOnDispose(
    private val controller: Camera2ExposureController
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
