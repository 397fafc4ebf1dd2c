/*
 * Disposal result for a Compose effect that unregisters the orientation listener from every sensor
 * it was registered on with this SensorManager.
 */
package de.lanveria.photocompanion

import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class StopArOrientationUpdatesOnDispose(
    private val sensorManager: SensorManager,
    private val listener: ArOrientationListener
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
    }
}
