/*
 * Disposal result that unregisters the network callback from ConnectivityManager, ignoring any
 * exception, such as one for a callback that is not registered.
 */
package de.lanveria.photocompanion

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class UnregisterNetworkCallbackOnDispose(
    private val scope: DisposableEffectScope,
    private val connectivity: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }
}
