package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

/** A screen's own back step (closing a detail) that the app runs before its page navigation. */
typealias NestedBackHandler = () -> Unit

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
