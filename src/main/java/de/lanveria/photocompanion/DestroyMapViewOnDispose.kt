package de.lanveria.photocompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import java.util.concurrent.atomic.AtomicReference

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/** `onDispose` body from PhotoMapPane: tears down the map view unless already destroyed and clears the held references. */
internal class DestroyMapViewOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val destroyed: AtomicReference<Boolean?>,
    private val view: MapView,
    private val mapState: MutableState<MapLibreMap?>,
    private val mapViewState: MutableState<MapView?>,
    private val flagOverlayState: MutableState<SpotFlagOverlay?>,
    private val cameraPlanOverlayState: MutableState<CameraPlanOverlayView?>,
    private val skyOverlayState: MutableState<CelestialMapOverlayView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops lifecycle events from driving the view while it is
        // being torn down here.
        lifecycle.removeObserver(observer)
        // A null flag counts as not destroyed, so teardown runs unless true was stored, avoiding a
        // second onDestroy.
        if (destroyed.get() != true) {
            // Pause, stop, destroy follow the lifecycle order MapView expects; skipping earlier
            // steps can leave it in an invalid state.
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
        // Cleared after teardown so no later composition or callback reaches a destroyed map, view
        // or overlay.
        mapState.value = null
        mapViewState.value = null
        flagOverlayState.value = null
        cameraPlanOverlayState.value = null
        skyOverlayState.value = null
    }
}
