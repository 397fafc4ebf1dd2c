/*
 * Returned when no network callback was registered, so disposal has nothing to undo.
 */
package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult

class NoNetworkCallbackDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
