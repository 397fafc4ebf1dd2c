package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal always passes null rather than restoring any earlier handler.
 */
class NestedBackDisposable(
    private val onNestedBackChange: (NestedBackHandler?) -> Unit,
) : DisposableEffectResult {
    // Clears the nested back handler when the effect leaves the composition.
    override fun dispose() {
        onNestedBackChange(null)
    }
}
