// Stand-in of MapLibre's MapLibreMap (org.maplibre.android.maps.MapLibreMap), for builds without
// the MapLibre Android SDK: holds the camera position and the style, projects with a plain
// Web-Mercator projection and hands long-presses, clicks and camera moves to the listeners.
// No tiles are fetched or drawn.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val cameraMoveListeners = mutableListOf<OnCameraMoveListener>()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0)
        private set

    val projection = Projection(this)

    /** The style last set; null until the first setStyle has loaded. */
    var style: Style? = null
        private set

    internal val width: Int get() = view.width
    internal val height: Int get() = view.height

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position(cameraPosition)
        cameraMoveListeners.toList().forEach { it.onCameraMove() }
    }

    /** Moves at once: the stand-in does not animate. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /** The style "loads" on the next frame of the map view, as a style without remote parts would. */
    fun setStyle(builder: Style.Builder, onLoaded: Style.OnStyleLoaded) {
        val built = builder.build()
        style = null
        view.post {
            if (view.destroyed) return@post
            style = built
            onLoaded.onStyleLoaded(built)
        }
    }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { cameraMoveListeners += listener }

    internal fun longPressAt(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        longClickListeners.toList().any { it.onMapLongClick(latLng) }
    }

    internal fun clickAt(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().any { it.onMapClick(latLng) }
    }

    /** Pans by a finger movement of (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        val centre = PointF(width / 2f + dx, height / 2f + dy)
        cameraPosition = CameraPosition(projection.fromScreenLocation(centre), cameraPosition.zoom)
        cameraMoveListeners.toList().forEach { it.onCameraMove() }
    }
}
