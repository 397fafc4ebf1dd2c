/*
 * On disposal, reports a null nested back handler through the given callback.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

class AtlasNestedBackDisposable(
    private val onNestedBackChange: ((() -> Unit)?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onNestedBackChange(null)
    }
}
