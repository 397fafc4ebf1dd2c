/*
 * Disposal result for a Compose effect that detaches the location listener from the
 * LocationManager and swallows any exception removeUpdates throws.
 */
package de.lanveria.photocompanion

import android.location.LocationListener
import android.location.LocationManager

import androidx.compose.runtime.DisposableEffectResult

class StopArLocationUpdatesOnDispose(
    private val manager: LocationManager,
    private val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { manager.removeUpdates(listener) }
    }
}
