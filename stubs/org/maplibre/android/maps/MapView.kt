// Stand-in of MapLibre's MapView (org.maplibre.android.maps.MapView), for builds without the
// MapLibre Android SDK: a plain FrameLayout with a neutral background that owns one MapLibreMap.
// Dragging pans the camera, a long-press and a tap go to the map's listeners; no tiles are drawn.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.graphics.PointF

class MapView(context: Context) : FrameLayout(context) {
    fun interface OnMapReadyCallback {
        fun onMapReady(map: MapLibreMap)
    }

    private val map = MapLibreMap(this)
    internal var destroyed = false
        private set

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onLongPress(e: MotionEvent) = map.longPressAt(PointF(e.x, e.y))

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            map.clickAt(PointF(e.x, e.y))
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            map.panBy(distanceX, distanceY)
            return true
        }
    })

    init {
        setBackgroundColor(Color.rgb(38, 42, 40))
    }

    /**
     * These lifecycle calls do nothing here; in MapLibre they start, pause and release the map's
     * renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit

    fun onDestroy() {
        destroyed = true
    }

    /** Hands the map over once the view runs its queued work (at once when it is attached). */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = gestures.onTouchEvent(event)
}
