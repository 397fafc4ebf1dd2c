/*
 * Projects sky coordinates given in degrees onto a tangent plane (gnomonic projection) around a
 * fixed center, giving view-relative x/y or null.
 */
package de.lanveria.photocompanion

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

internal data class SkyProjection(
    val centerRa: Double,
    val centerDec: Double,
    val fieldOfView: Float,
) {
    fun project(
        ra: Double,
        dec: Double,
    ): Pair<Float, Float>? {
        val centerDecRadians = Math.toRadians(centerDec)
        val decRadians = Math.toRadians(dec)
        // Wraps the RA difference into -180..180; for example, with ra 10 and center 350,
        // (10-350+540)%360-180 gives 20.
        val deltaRa = Math.toRadians(((ra - centerRa + 540.0) % 360.0) - 180.0)
        val sinDec = sin(decRadians)
        val cosDec = cos(decRadians)
        val sinCenterDec = sin(centerDecRadians)
        val cosCenterDec = cos(centerDecRadians)
        val cosAngularSeparation =
            sinCenterDec * sinDec + cosCenterDec * cosDec * cos(deltaRa)
        // Points near or beyond 90° from the center return null, which keeps the divisors below
        // away from zero.
        if (cosAngularSeparation <= 0.04) return null

        val x = cosDec * sin(deltaRa) / cosAngularSeparation
        val y =
            (
                cosCenterDec * sinDec -
                    sinCenterDec * cosDec * cos(deltaRa)
            ) / cosAngularSeparation
        // A point half the field of view away along an axis lands at ±1; at 82°, the scale is
        // about 1.15.
        val scale = 1.0 / tan(Math.toRadians(fieldOfView / 2.0))
        return (x * scale).toFloat() to (y * scale).toFloat()
    }
}
