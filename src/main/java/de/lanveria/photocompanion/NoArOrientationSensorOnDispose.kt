/*
 * Returned from a DisposableEffect that holds nothing; its dispose does nothing.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

class NoArOrientationSensorOnDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
