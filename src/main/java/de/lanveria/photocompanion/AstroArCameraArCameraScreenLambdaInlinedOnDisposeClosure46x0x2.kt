package de.lanveria.photocompanion

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops sensor updates for this listener when the effect leaves composition.
 */
class AstroArCameraArCameraScreenLambdaInlinedOnDisposeClosure46x0x2(
    private val sensorManager: SensorManager,
    private val listener: AstroArCameraArCameraScreenListenerClosure2x1x1
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
