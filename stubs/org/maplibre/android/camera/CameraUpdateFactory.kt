// Stand-in of MapLibre's CameraUpdateFactory (org.maplibre.android.camera), for builds without the
// MapLibre Android SDK: a camera update is the position the map moves to, applied at once.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraUpdate internal constructor(internal val position: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }
}
