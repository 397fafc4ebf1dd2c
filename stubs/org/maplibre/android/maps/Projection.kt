// Stand-in of MapLibre's Projection (org.maplibre.android.maps.Projection), for builds without the
// MapLibre Android SDK: a plain Web-Mercator projection of 512-px tiles around the camera centre
// onto the map view's pixels (no tilt, no rotation).
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng

class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val center = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = worldSize(map.cameraPosition.zoom)
        val x = (mercatorX(latLng.longitude) - mercatorX(center.longitude)) * scale + map.width / 2.0
        val y = (mercatorY(latLng.latitude) - mercatorY(center.latitude)) * scale + map.height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val center = map.cameraPosition.target ?: LatLng(0.0, 0.0)
        val scale = worldSize(map.cameraPosition.zoom)
        val x = mercatorX(center.longitude) + (point.x - map.width / 2.0) / scale
        val y = mercatorY(center.latitude) + (point.y - map.height / 2.0) / scale
        return LatLng(
            Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y)))),
            x * 360.0 - 180.0,
        )
    }

    /**
     * World width in view pixels with no screen-density factor, unlike MapLibre, which scales its
     * 512-unit tiles by the display's pixel ratio, so on dense screens points land closer to the
     * centre here.
     */
    private fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

    private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

    private fun mercatorY(latitude: Double): Double {
        val clamped = latitude.coerceIn(-85.05112878, 85.05112878)
        return (1.0 - ln(tan(PI / 4.0 + Math.toRadians(clamped) / 2.0)) / PI) / 2.0
    }
}
