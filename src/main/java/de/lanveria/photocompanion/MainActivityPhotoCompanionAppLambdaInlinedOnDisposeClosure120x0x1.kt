package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for the case where nothing was registered, so there is nothing to release.
 */
class MainActivityPhotoCompanionAppLambdaInlinedOnDisposeClosure120x0x1 : DisposableEffectResult {
    override fun dispose() = Unit
}
