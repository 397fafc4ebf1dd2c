package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Closes the controller when the composable leaves the composition.
 */
internal class ExposureMeterScreenCamera2PreviewLambdaInlinedOnDisposeClosure7x0x1(
    private val controller: Camera2ExposureController
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
