package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op dispose result; it releases nothing.
 */
class AstroArCameraArCameraScreenLambdaInlinedOnDisposeClosure47x0x1 : DisposableEffectResult {
    override fun dispose() = Unit
}
