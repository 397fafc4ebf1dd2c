// Stand-in of MapLibre's LatLng (org.maplibre.android.geometry.LatLng), for builds without the
// MapLibre Android SDK: a geographic point in degrees, with the members the app's code uses.
package org.maplibre.android.geometry

/**
 * Unlike MapLibre, no range check: a latitude beyond ±90 is kept instead of throwing.
 */
class LatLng(var latitude: Double, var longitude: Double) {
    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "LatLng [latitude=$latitude, longitude=$longitude]"
}
