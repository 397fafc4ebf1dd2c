// Stand-in of MapLibre's CameraPosition (org.maplibre.android.camera.CameraPosition), for builds
// without the MapLibre Android SDK: where the map looks (centre and zoom), no tilt or bearing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
