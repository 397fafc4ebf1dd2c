/*
 * A DisposableEffect cleanup that passes null to onNestedBackChange when disposed, which withdraws
 * the nested back action.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

class MotifDetailNestedBackDisposable(
    private val onNestedBackChange: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onNestedBackChange(null)
    }
}
